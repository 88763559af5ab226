// Stand-in for SQLCipher's SQLiteException (net.sqlcipher.database): what the stand-in database
// throws when a statement fails.
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
