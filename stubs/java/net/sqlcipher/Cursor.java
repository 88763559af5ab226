// Stand-in for SQLCipher's cursor type (net.sqlcipher), whose native library cannot load on a
// JVM: the cursor of android.database.sqlite, under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
