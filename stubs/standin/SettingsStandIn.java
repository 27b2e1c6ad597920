// Stand-in for the phone's settings provider (authority "settings"), the part the code uses:
// content://settings/system lists the rows (_id, name, value), content://settings/system/NAME is
// the row of NAME (none when it has no value). An insert stores a row (replacing one of the same
// name); delete removes rows. SettingsSystemStandIn makes Settings.System read and write them.
package standin;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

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
}
