// Stand-in for SQLCipher's SQLiteDatabase (net.sqlcipher.database), whose native library cannot
// load on a JVM: the SQL is handed on to android.database.sqlite. The password is taken and not
// used, so the file is not encrypted.
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;

public class SQLiteDatabase {
    public interface CursorFactory {
    }

    private static class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        SQLiteCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Does nothing here, whereas SQLCipher's loadLibs loads its native libraries and must run
     * before any database opens.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The cursor factory is ignored along with the password.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new SQLiteCursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
