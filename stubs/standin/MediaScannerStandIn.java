// Stand-in for the phone's media scanner: receives Intent.ACTION_MEDIA_SCANNER_SCAN_FILE (data: the
// file's file:// Uri) and adds the file to the media stand-in's external audio/media or
// video/media table, chosen by its extension, with what can be read without decoding it: _data,
// _display_name, title (the name without extension), _size, mime_type (by extension), date_added
// and date_modified (seconds). A new audio row also gets the flags the old scanner gave by folder
// (ringtones, notifications, alarms, podcasts; music otherwise). An mp3's ID3v1 tag (its last 128
// bytes, "TAG", then title, artist and album of 30 bytes each) gives the row's title, artist and
// album; an album gets a row of external audio/albums (album, artist, and as album_art the folder's
// albumart.jpg or folder.jpg, any case, if there is one) once per album and artist, and the audio
// row its album_id. A file already in the table (same _data) has its row updated instead. Nothing
// is decoded.
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaScannerStandIn extends BroadcastReceiver {

    private static final Map<String, String> AUDIO = new HashMap<String, String>();
    private static final Map<String, String> VIDEO = new HashMap<String, String>();

    static {
        AUDIO.put("mp3", "audio/mpeg");
        AUDIO.put("wav", "audio/x-wav");
        AUDIO.put("ogg", "audio/ogg");
        AUDIO.put("m4a", "audio/mp4");
        AUDIO.put("aac", "audio/aac");
        AUDIO.put("amr", "audio/amr");
        AUDIO.put("mid", "audio/midi");
        AUDIO.put("flac", "audio/flac");
        AUDIO.put("wma", "audio/x-ms-wma");
        VIDEO.put("mp4", "video/mp4");
        VIDEO.put("3gp", "video/3gpp");
        VIDEO.put("avi", "video/avi");
        VIDEO.put("mkv", "video/x-matroska");
        VIDEO.put("wmv", "video/x-ms-wmv");
        VIDEO.put("mov", "video/quicktime");
        VIDEO.put("webm", "video/webm");
        VIDEO.put("rmvb", "application/vnd.rn-realmedia-vbr");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null || data.getPath() == null) return;
        File file = new File(data.getPath());
        if (!file.isFile()) return;

        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        boolean audio = AUDIO.containsKey(ext);
        String mime = audio ? AUDIO.get(ext) : VIDEO.get(ext);
        if (mime == null) return;
        Uri table = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, dot < 0 ? name : name.substring(0, dot));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);

        ContentResolver resolver = context.getContentResolver();
        if (ext.equals("mp3")) readTag(resolver, file, values);
        if (resolver.update(table, values, MediaStore.MediaColumns.DATA + " = ?",
                new String[] {path}) > 0) {
            return;
        }
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (audio) putFolderFlags(path.toLowerCase(Locale.ROOT), values);
        resolver.insert(table, values);
    }

    /** Puts an ID3v1 tag's title, artist and album, and the album's id, into the audio row's values. */
    private static void readTag(ContentResolver resolver, File file, ContentValues values) {
        byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < tag.length) return;
            in.seek(in.length() - tag.length);
            in.readFully(tag);
        } catch (IOException e) {
            return;
        }
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return;
        String title = field(tag, 3);
        String artist = field(tag, 33);
        String album = field(tag, 63);
        if (title != null) values.put(MediaStore.Audio.AudioColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        if (album == null) return;

        Uri albums = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String where = artist == null ? "album = ? AND artist IS NULL" : "album = ? AND artist = ?";
        String[] args = artist == null ? new String[] {album} : new String[] {album, artist};
        long albumId = -1;
        Cursor c = resolver.query(albums, new String[] {"_id"}, where, args, null);
        if (c != null) {
            if (c.moveToFirst()) albumId = c.getLong(0);
            c.close();
        }
        if (albumId < 0) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.AlbumColumns.ALBUM, album);
            row.put(MediaStore.Audio.AlbumColumns.ARTIST, artist);
            row.put(MediaStore.Audio.AlbumColumns.ALBUM_ART, albumArt(file.getParentFile()));
            Uri added = resolver.insert(albums, row);
            if (added == null) return;
            albumId = ContentUris.parseId(added);
        }
        values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
    }

    /** A 30-byte tag field up to its first NUL, trimmed; null when empty. */
    private static String field(byte[] tag, int offset) {
        int end = offset;
        while (end < offset + 30 && tag[end] != 0) end++;
        String value = new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
        return value.isEmpty() ? null : value;
    }

    /** The folder's albumart.jpg or folder.jpg (any case), or null. */
    private static String albumArt(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return null;
        for (String name : new String[] {"albumart.jpg", "folder.jpg"}) {
            for (File f : files) {
                if (f.isFile() && f.getName().equalsIgnoreCase(name)) return f.getAbsolutePath();
            }
        }
        return null;
    }

    private static void putFolderFlags(String path, ContentValues values) {
        boolean ringtone = path.contains("/ringtones/");
        boolean notification = path.contains("/notifications/");
        boolean alarm = path.contains("/alarms/");
        boolean podcast = path.contains("/podcasts/");
        boolean music = !(ringtone || notification || alarm || podcast);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone ? 1 : 0);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification ? 1 : 0);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm ? 1 : 0);
        values.put(MediaStore.Audio.AudioColumns.IS_PODCAST, podcast ? 1 : 0);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, music ? 1 : 0);
    }
}
