// Stand-in for net.zetetic:android-database-sqlcipher (net.sqlcipher.database.SQLiteDatabase).
// SQLCipher's native library does not load under Robolectric, so this hands every call on to
// android.database.sqlite.SQLiteDatabase. Passwords are accepted and ignored: the files are plain
// SQLite. SQLCipher-only SQL (ATTACH ... KEY, sqlcipher_export) is handed on too and fails there
// with an SQLiteException, as it would on a database SQLCipher cannot open.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

	/** Stands in for SQLCipher's cursor factory; the platform's default cursors are used. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; the platform SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		// The factory is dropped as well as the password, and null goes to the platform, so a
		// CursorFactory passed here never builds cursors as it would in SQLCipher.
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	/** SQLCipher runs this SQL without preparing it; here it goes to execSQL. */
	public void rawExecSQL(String sql) {
		db.execSQL(sql);
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
	}

	public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return new SQLiteCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public void close() {
		db.close();
	}
}
