// Stand-in for net.zetetic:android-database-sqlcipher (net.sqlcipher.Cursor). SQLCipher's native
// library does not load under Robolectric, so this stand-in hands every call on to
// android.database.sqlite, without encryption.
package net.sqlcipher;

/**
 * A cursor over a query result; the same as android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
