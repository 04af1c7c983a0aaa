// Stand-in for net.zetetic:android-database-sqlcipher (net.sqlcipher.database.SQLiteCursor). Hands
// on to android.database.sqlite: it wraps the platform cursor so it can be returned as a
// net.sqlcipher.Cursor.
package net.sqlcipher.database;

import android.database.CursorWrapper;

public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

	SQLiteCursor(android.database.Cursor cursor) {
		super(cursor);
	}
}
