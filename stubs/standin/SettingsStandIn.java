// Stand-in for the phone's settings provider (authority "settings"), the part the code uses:
// content://settings/system/NAME gives the current Settings.System value of NAME (columns name,
// value; no row when it has none), content://settings/system lists the stand-in's own rows
// (_id, name, value). An insert stores a row (replacing one of the same name) and also puts the
// value with Settings.System.putString; delete removes rows.
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

public class SettingsStandIn extends SqliteStandIn {

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)");
    }

    @Override
    protected Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.isEmpty() || !s.get(0).equals("system")) return null;
        if (s.size() == 1) return new Target("system");
        if (s.size() == 2) return new Target("system").with("name", s.get(1));
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        if (t == null || !t.conditions.containsKey("name")) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        String name = t.conditions.get("name");
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value"});
        String value = Settings.System.getString(getContext().getContentResolver(), name);
        if (value != null) cursor.addRow(new Object[] {name, value});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        String name = values == null ? null : values.getAsString("name");
        if (row == null || name == null) return row;
        Settings.System.putString(getContext().getContentResolver(), name,
                values.getAsString("value"));
        return Uri.withAppendedPath(Settings.System.CONTENT_URI, name);
    }
}
