// Stand-in for net.zetetic:android-database-sqlcipher (net.sqlcipher.database.SQLiteOpenHelper).
// Hands on to android.database.sqlite.SQLiteOpenHelper, which creates, upgrades and opens the
// (plain, unencrypted) file; the subclass's callbacks get the stand-in SQLiteDatabase.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private android.database.sqlite.SQLiteDatabase openedDb;
	private SQLiteDatabase wrapper;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The factory is dropped and null is passed to the platform helper, so a CursorFactory
		// given here never takes part, unlike in SQLCipher.
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}

			@Override
			public void onOpen(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onOpen(wrap(db));
			}
		};
	}

	/** The password is ignored: the file is plain SQLite here. */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(helper.getWritableDatabase());
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabase db) {
	}

	// One stand-in object per platform database, so the callbacks and the callers share it
	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (db != openedDb || wrapper == null) {
			openedDb = db;
			wrapper = new SQLiteDatabase(db);
		}
		return wrapper;
	}
}
