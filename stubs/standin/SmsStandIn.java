// Stand-in for the phone's SMS provider (content://sms, authority "sms"): sms, sms/#, sms/inbox
// and sms/inbox/#. The inbox holds the rows of type 1 (an insert there sets type 1). As on a
// device, a new row gets the current time as date when it has none, and the thread_id of the
// other messages with its address (a new thread for a new address).
package standin;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class SmsStandIn extends SqliteStandIn {

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT)");
    }

    @Override
    protected Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target("sms");
        int i = 0;
        if (s.size() > 0 && s.get(0).equals("inbox")) {
            t.with("type", "1");
            i = 1;
        }
        if (s.size() == i) return t;
        if (s.size() == i + 1 && isId(s.get(i))) return t.with("_id", s.get(i));
        return null;
    }

    @Override
    protected void beforeInsert(Target target, ContentValues values) {
        if (values.get("date") == null) values.put("date", System.currentTimeMillis());
        if (values.get("thread_id") == null) {
            String address = values.getAsString("address");
            long thread = 0;
            if (address != null) {
                thread = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(thread_id), 0) FROM sms"
                        + " WHERE address = ?", new String[] {address});
            }
            if (thread == 0) {
                thread = DatabaseUtils.longForQuery(db,
                        "SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
            }
            values.put("thread_id", thread);
        }
    }
}
