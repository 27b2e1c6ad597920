// Stand-in for the phone's legacy Contacts provider (android.provider.Contacts, authority
// "contacts"): people, phones, contact_methods, organizations, photos, groups and groupmembership,
// each with /#, plus people/#/phones, people/#/contact_methods and people/#/photo. As on a device,
// every person has a photos row (data null until People.setPhotoData stores one), deleting a
// person removes its rows in the other tables, and groups start with the system group
// "My Contacts" (system_id "Contacts").
package standin;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class ContactsStandIn extends SqliteStandIn {

    private static final List<String> TABLES = Arrays.asList("people", "phones",
            "contact_methods", "organizations", "photos", "groups", "groupmembership");

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " notes TEXT, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                + " last_time_contacted INTEGER, custom_ringtone TEXT, primary_phone INTEGER,"
                + " primary_email INTEGER, primary_organization INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
                + " type INTEGER, label TEXT, number TEXT, isprimary INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " person INTEGER, kind INTEGER, type INTEGER, label TEXT, data TEXT,"
                + " aux_data TEXT, isprimary INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE organizations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " person INTEGER, type INTEGER, label TEXT, company TEXT, title TEXT,"
                + " isprimary INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
                + " data BLOB)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " notes TEXT, should_sync INTEGER DEFAULT 0, system_id TEXT)");
        db.execSQL("CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " person INTEGER, group_id INTEGER)");
        db.execSQL("CREATE TRIGGER people_inserted AFTER INSERT ON people BEGIN"
                + " INSERT INTO photos (person) VALUES (NEW._id); END");
        db.execSQL("CREATE TRIGGER people_deleted AFTER DELETE ON people BEGIN"
                + " DELETE FROM phones WHERE person = OLD._id;"
                + " DELETE FROM contact_methods WHERE person = OLD._id;"
                + " DELETE FROM organizations WHERE person = OLD._id;"
                + " DELETE FROM photos WHERE person = OLD._id;"
                + " DELETE FROM groupmembership WHERE person = OLD._id; END");
        db.execSQL("CREATE TRIGGER groups_deleted AFTER DELETE ON groups BEGIN"
                + " DELETE FROM groupmembership WHERE group_id = OLD._id; END");
        db.execSQL("INSERT INTO groups (name, should_sync, system_id)"
                + " VALUES ('My Contacts', 1, 'Contacts')");
    }

    @Override
    protected Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.isEmpty() || !TABLES.contains(s.get(0))) return null;
        String table = s.get(0);
        if (s.size() == 1) return new Target(table);
        if (!isId(s.get(1))) return null;
        if (s.size() == 2) return new Target(table).with("_id", s.get(1));
        if (s.size() == 3 && table.equals("people")) {
            String sub = s.get(2);
            if (sub.equals("phones") || sub.equals("contact_methods")) {
                return new Target(sub).with("person", s.get(1));
            }
            if (sub.equals("photo")) return new Target("photos").with("person", s.get(1));
        }
        return null;
    }

    /** people/#/photo (People.setPhotoData): stores or clears the person's photo. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = super.update(uri, values, selection, selectionArgs);
        Target t = target(uri);
        if (count == 0 && t != null && t.conditions.containsKey("person")
                && t.table.equals("photos") && selection == null) {
            String person = t.conditions.get("person");
            if (DatabaseUtils.queryNumEntries(db, "people", "_id=?", new String[] {person}) > 0) {
                ContentValues row = new ContentValues(values);
                row.put("person", person);
                if (db.insert("photos", "_id", row) >= 0) count = 1;
            }
        }
        return count;
    }
}
