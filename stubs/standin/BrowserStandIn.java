// Stand-in for the phone's browser bookmarks provider (android.provider.Browser.BOOKMARKS_URI,
// authority "browser"): bookmarks and bookmarks/#, with the columns of Browser.HISTORY_PROJECTION
// (history rows are the ones with bookmark 0).
package standin;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class BrowserStandIn extends SqliteStandIn {

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " url TEXT, visits INTEGER DEFAULT 0, date INTEGER, created INTEGER,"
                + " bookmark INTEGER DEFAULT 0, favicon BLOB, thumbnail BLOB, touch_icon BLOB,"
                + " user_entered INTEGER)");
    }

    @Override
    protected Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.isEmpty() || !s.get(0).equals("bookmarks")) return null;
        if (s.size() == 1) return new Target("bookmarks");
        if (s.size() == 2 && isId(s.get(1))) return new Target("bookmarks").with("_id", s.get(1));
        return null;
    }
}
