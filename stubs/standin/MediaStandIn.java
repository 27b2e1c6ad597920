// Stand-in for the phone's media provider (MediaStore, authority "media"): for the volumes
// "external" and "internal", audio/media, audio/albums, audio/playlists,
// audio/playlists/#/members (playlist_id from the path) and video/media, each with /#. getType of
// an audio or video item is its mime_type. Deleting a playlist or an audio row removes the
// playlist members that point at it, as on a device.
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class MediaStandIn extends SqliteStandIn {

    @Override
    protected void createTables(SQLiteDatabase db) {
        for (String v : new String[] {"external", "internal"}) {
            db.execSQL("CREATE TABLE " + v + "_audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT, _display_name TEXT, _size INTEGER, title TEXT,"
                    + " mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " duration INTEGER, artist TEXT, composer TEXT, album TEXT,"
                    + " album_id INTEGER, track INTEGER, year INTEGER,"
                    + " is_ringtone INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0,"
                    + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " is_podcast INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + v + "_albums (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " album TEXT, artist TEXT, album_art TEXT)");
            db.execSQL("CREATE TABLE " + v + "_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT, name TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE " + v + "_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE TABLE " + v + "_video (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT, _display_name TEXT, _size INTEGER, title TEXT,"
                    + " mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " datetaken INTEGER, duration INTEGER, artist TEXT, album TEXT,"
                    + " resolution TEXT, description TEXT, isprivate INTEGER, tags TEXT,"
                    + " category TEXT, language TEXT)");
            db.execSQL("CREATE TRIGGER " + v + "_playlist_deleted AFTER DELETE ON " + v
                    + "_playlists BEGIN DELETE FROM " + v + "_members"
                    + " WHERE playlist_id = OLD._id; END");
            db.execSQL("CREATE TRIGGER " + v + "_audio_deleted AFTER DELETE ON " + v
                    + "_audio BEGIN DELETE FROM " + v + "_members"
                    + " WHERE audio_id = OLD._id; END");
        }
    }

    @Override
    protected Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3) return null;
        String volume = s.get(0);
        if (!volume.equals("external") && !volume.equals("internal")) return null;
        String kind = s.get(1) + "/" + s.get(2);
        String table;
        if (kind.equals("audio/media")) table = "_audio";
        else if (kind.equals("audio/albums")) table = "_albums";
        else if (kind.equals("audio/playlists")) table = "_playlists";
        else if (kind.equals("video/media")) table = "_video";
        else return null;
        table = volume + table;
        if (s.size() == 3) return new Target(table);
        if (!isId(s.get(3))) return null;
        if (s.size() == 4) return new Target(table).with("_id", s.get(3));
        if (!table.endsWith("_playlists") || !s.get(4).equals("members")) return null;
        Target members = new Target(volume + "_members").with("playlist_id", s.get(3));
        if (s.size() == 5) return members;
        if (s.size() == 6 && isId(s.get(5))) return members.with("_id", s.get(5));
        return null;
    }

    @Override
    protected void beforeInsert(Target target, ContentValues values) {
        if (target.table.endsWith("_playlists")) {
            long now = System.currentTimeMillis() / 1000;
            if (!values.containsKey("date_added")) values.put("date_added", now);
            if (!values.containsKey("date_modified")) values.put("date_modified", now);
        }
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (t == null || !t.isItem()
                || !(t.table.endsWith("_audio") || t.table.endsWith("_video"))) {
            return null;
        }
        Cursor c = db.query(t.table, new String[] {"mime_type"}, t.where(null), t.args(null),
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
