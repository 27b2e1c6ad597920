// Stand-in for the phone's media scanner: receives Intent.ACTION_MEDIA_SCANNER_SCAN_FILE (data: the
// file's file:// Uri) and adds the file to the media stand-in's external audio/media or
// video/media table, chosen by its extension, with what can be read without decoding it: _data,
// _display_name, title (the name without extension), _size, mime_type (by extension), date_added
// and date_modified (seconds). A new audio row also gets the flags the old scanner gave by folder
// (ringtones, notifications, alarms, podcasts; music otherwise). A file already in the table
// (same _data) has its row updated instead. Nothing is decoded.
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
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
        if (resolver.update(table, values, MediaStore.MediaColumns.DATA + " = ?",
                new String[] {path}) > 0) {
            return;
        }
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (audio) putFolderFlags(path.toLowerCase(Locale.ROOT), values);
        resolver.insert(table, values);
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
