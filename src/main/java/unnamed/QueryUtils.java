package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class QueryUtils {

    /**
     * Holds static helpers only.
     */
    private QueryUtils() {

    }

    /**
     * query content according uri.
     * Then handle sql exception and logging.
     *
     * @see ContentResolver#query(Uri, String[], String, String[], String)
     * @param context Context
     * @param contentResolver ContentResolver
     * @param uri Uri
     * @param projection String[]
     * @param selection String
     * @param selectionArgs String[]
     * @param sortOrder String
     * @return Cursor
     */
    public static Cursor queryContent(Context context, final ContentResolver contentResolver, Uri uri,
                                      String[] projection, String selection, String[] selectionArgs,
                                      String sortOrder) {
        Cursor cursor = null;
        // Returns null when the provider returns null or the database file cannot be opened. Any
        // other SQLiteException propagates to the caller.
        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
            handleSqliteError(context, e);
        }
        return cursor;
    }

    public static void handleSqliteError(Context context, SQLiteException e) {
        // Only that one message is swallowed; every other SQLiteException is rethrown unchanged.
        if (!isUnableToOpenDatabase(e)) {
            throw e;
        }
    }

    private static boolean isUnableToOpenDatabase(SQLiteException e) {
        // Exact, case-sensitive match; a message with any extra text does not count.
        return e.getMessage().equals("unable to open database file");
    }
}
