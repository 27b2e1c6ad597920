/*
 * Serves media requests that arrive as item lists in a PacketReader, reading the MediaStore audio,
 * video and playlist tables and changing them through the context's ContentResolver. Each public
 * method first checks the item count. It then reads its arguments in a fixed order and reports the
 * outcome by setting a ResultCode tag on the same reader; queries also set a list of byte arrays
 * as the reply items. Audio records go out as fifteen items in one order ending with a flags value
 * (1 ringtone, 2 music, 4 alarm, 8 notification, 16 podcast), and the flag setters decode that
 * same layout. Methods share no mutable state; the instance fields are constants, and an external
 * argument above zero selects the external table, otherwise the internal one.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

// 1、获取音频文件列表
// 2、删除音频文件
// 3、设置音频文件为铃声
// 4、设置音频文件属性
// 5、获取专辑列表
// 6、获取音频文件的最后一个ID号
// 7、获取默认管理器路径(并不是实际的路径，而是获得ID号，通过ID号查询路径)
// 8、获取播放列表
// 9、获取播放列表成员
// 10、创建播放列表
// 11、删除播放列表
// 12、添加播放列表成员
// 13、替换播放列表成员
// 14、清空播放列表
// 15、重命名播放列表

public class MediaCommands {
    /**
     * Exact playlist names that listSystemPlaylists puts as quoted literals into its SQL
     * selection. Changing a value changes which stored playlists it reports.
     */
    public final String favoriteListName = "Favorite List";
    public final String defaultListName = "Default List";
    public final String recentAddName = "Recent Add";
    /**
     * Projection for playlist member queries. listPlaylists and listPlaylistMembers read audio_id
     * and play_order from it by column name.
     */
    public final String[] memberProjection = new String[]{"_id", "audio_id", "playlist_id", "play_order"};
    /**
     * Parsed once when the class loads, from the string form of the SDK level. It decides whether
     * the podcast column is projected, filtered or written.
     */
    private static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Instances come only from create.
     */
    private MediaCommands() {
    }

    /**
     * Returns a new instance on each call. The fields are constants, so any instance behaves the
     * same.
     */
    public static MediaCommands create() {
        return new MediaCommands();
    }

    /**
     * Expects one item: the playlist id. The id is looked up in the external playlist table only.
     */
    public void deletePlaylist(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, "" + id);

        // A count of zero means no playlist row had that id. The member table is left untouched in
        // that case and the reply is queryFailed.
        if (context.getContentResolver().delete(uri, null, null) <= 0) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        // Members are removed only after the playlist row itself is gone. This delete's count is
        // not checked, so a playlist with no members still reports success.
        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        context.getContentResolver().delete(uri, null, null);

        reader.setTag(ResultCode.success);
    }

    /**
     * Expects two items: the playlist id, then the new name.
     */
    public void renamePlaylist(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();
        String name = reader.readString();

        // An empty name is refused before any update is made, so a playlist can't be given a blank
        // name here.
        if (ByteUtils.isNullOrEmpty(name)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, "" + id);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);

        // The update touches only the row at the id-suffixed uri, so a count of zero means the id
        // does not exist and gives queryFailed.
        if (context.getContentResolver().update(uri, values, null, null) > 0) {
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.queryFailed);
        }
    }

    /**
     * Expects the playlist id, a member count, then one pair per member: audio id followed by play
     * order. The members are added to the existing ones; nothing is removed.
     */
    public void addPlaylistMembers(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int playlistId = reader.readInt();
        int memberCount = reader.readInt();

        // Every member takes two items after the two header items. For example, 3 members need 2 +
        // 3 * 2 = 8 items, and any other total fails before the database is touched. A negative
        // count also fails.
        if (memberCount < 0 || reader.getCount() != (memberCount * 2) + 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        // Queries the member table first. A null cursor stops the call with queryFailed before any
        // insert.
        Cursor cursor = context.getContentResolver().query(uri, memberProjection, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        int existingCount = cursor.getCount();
        cursor.close();

        if (memberCount > 0) {
            // One ContentValues is reused for every insert. Clearing it after each insert keeps
            // values from one member from carrying into the next.
            ContentValues values = new ContentValues();

            for (int i = 0; i < memberCount; i++) {
                int audioId = reader.readInt();
                int playOrder = reader.readInt();

                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);

                context.getContentResolver().insert(uri, values);
                values.clear();
            }
        }

        reader.setTag(ResultCode.success);
    }

    /**
     * Expects one item: the playlist id. Removes all of its members but keeps the playlist row.
     */
    public void clearPlaylist(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int playlistId = reader.readInt();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        // A playlist that is already empty deletes zero rows, so it reports queryFailed rather
        // than success.
        int result = context.getContentResolver().delete(uri, null, null);
        if (result > 0) {
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.queryFailed);
        }
    }

    /**
     * Expects the playlist id, a member count, then one audio id per member. Unlike
     * addPlaylistMembers, each member takes one item, not a pair.
     */
    public void replacePlaylistMembers(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int playlistId = reader.readInt();
        int memberCount = reader.readInt();

        // With 3 members the request must hold exactly 3 + 2 = 5 items. A negative count or any
        // other total fails before anything is deleted.
        if (memberCount < 0 || reader.getCount() != (memberCount + 2)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        // All current members are removed first and the count is not checked. A member count of 0
        // therefore just empties the playlist and reports success.
        context.getContentResolver().delete(uri, null, null);

        if (memberCount > 0) {
            ContentValues values = new ContentValues();

            for (int i = 0; i < memberCount; i++) {
                int audioId = reader.readInt();
                // Cleared at the start of each pass. Only playlist id and audio id are put, so no
                // play order is supplied here.
                values.clear();
                values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                context.getContentResolver().insert(uri, values);
            }
        }

        reader.setTag(ResultCode.success);
    }

    /**
     * Expects startId, external and type. Sends every matching audio row whose id is above
     * startId, in ascending id order, as fifteen items per record after a leading count.
     */
    public void queryAudio(Context context, PacketReader reader) {
        if (reader.getCount() < 3) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int startId = reader.readInt();
        int external = reader.readInt();
        int type = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        // Placeholder at index 0. It is overwritten with the real record count once the cursor has
        // been walked.
        datas.add(ByteUtils.intToBytes(0));

        // Each type value is a sum of flag bits, and rows match if any listed flag is set. For
        // example 9 = 1 + 8 means ringtone or notification. A type that matches no branch leaves
        // the selection null, so every row is returned and startId is ignored.
        String selection = null;
        // 9 = 1 + 8.
        if (type == 9) {// 通知、铃声
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0 ) ";
        } else if (type == 1) {// 铃声
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and " +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0";
        } else if (type == 2) {// 音乐
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0";
        } else if (type == 3) {// 铃声、音乐
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0 ) ";
        } else if (type == 4) {// 闹铃
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and " +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0";
        } else if (type == 5) {// 闹铃、铃声
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0 ) ";
        } else if (type == 6) {// 闹铃、音乐
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0 ) ";
        } else if (type == 7) {// 闹铃、音乐、铃声
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0 ) ";
        } else if (type == 10) {// 音乐、通知
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0 ) ";
        } else if (type == 11) {
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0) ";
        } else if (type == 12) {
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0 ) ";
        } else if (type == 13) {
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + ") ";
        } else if (type == 14) {
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0) ";
        } else if (type == 15) {
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and (" +
                    android.provider.MediaStore.Audio.Media.IS_ALARM + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0  or " +
                    android.provider.MediaStore.Audio.Media.IS_MUSIC + " > 0 or " +
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE + " > 0) ";
        } else if (type == 8) {// 通知
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and " +
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION + " > 0";
        } else if (type == 16 && ResultCode.apiLevel >= 8) {
            selection = android.provider.MediaStore.Audio.Media._ID + " > " + startId + " and " +
                    Episode.podcastColumn + " > 0";
        }

        // Sorting by _id makes the last record of a reply carry the largest id sent. A later call
        // can pass that id as startId to get only newer rows.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null,
                android.provider.MediaStore.Audio.Media._ID);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        int recordCount = 0;

        boolean hasRow = cursor.moveToFirst();
        // Null column values are replaced by this shared array. Every record therefore keeps
        // exactly fifteen items, and item positions stay aligned for the reader.
        byte[] emptyBytes = ByteUtils.emptyBytes;

        while (hasRow) {
            int _id = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
            // Text columns are read with getBlob, so their stored bytes are passed on as they are,
            // without building Java strings.
            byte[] _data = cursor.getBlob(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
            byte[] _display_name = cursor.getBlob(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
            long _size = cursor.getLong(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.SIZE));
            byte[] title = cursor.getBlob(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
            byte[] mime_type = cursor
                    .getBlob(cursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.MIME_TYPE));
            // MediaStore keeps DATE_ADDED in seconds; multiplying by 1000 sends milliseconds, so 1
            // second becomes 1000.
            long date_added = cursor
                    .getLong(cursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED)) * 1000L;
            long date_modified = cursor
                    .getLong(cursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L;
            long duration = cursor.getLong(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
            byte[] artist = cursor.getBlob(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
            byte[] composer = cursor.getBlob(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.COMPOSER));
            byte[] album = cursor.getBlob(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
            int track = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.TRACK));
            int year = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.YEAR));
            int is_ringtone = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
            int is_music = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_MUSIC));
            int is_alarm = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM));
            int is_notification = cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
            int isPodcast = 0;
            // The podcast column is read only on API level 8 or later. Otherwise bit 16 of flags
            // stays 0.
            if (ResultCode.apiLevel >= 8) {
                isPodcast = cursor.getInt(cursor.getColumnIndex(Episode.podcastColumn));
            }
            // Packs the boolean columns into one int. For example, a row marked as music and alarm
            // gives 2 + 4 = 6, and ringtone plus notification gives 1 + 8 = 9.
            int flags = is_ringtone * 1 + is_music * 2 + is_alarm * 4 + is_notification * 8
                    + isPodcast * 16;
            // Record order: id, path, display name, size, title, mime type, date added, date
            // modified, duration, artist, composer, album, track, year, flags. getAudioByPath,
            // getAudioById and updateAudioInfo use the same positions.
            datas.add(ByteUtils.intToBytes(_id));
            datas.add(_data == null ? emptyBytes : _data);
            datas.add(_display_name == null ? emptyBytes : _display_name);
            datas.add(ByteUtils.longToBytes(_size));
            datas.add(title == null ? emptyBytes : title);
            datas.add(mime_type == null ? emptyBytes : mime_type);
            datas.add(ByteUtils.longToBytes(date_added));
            datas.add(ByteUtils.longToBytes(date_modified));
            datas.add(ByteUtils.longToBytes(duration));
            datas.add(artist == null ? emptyBytes : artist);
            datas.add(composer == null ? emptyBytes : composer);
            datas.add(album == null ? emptyBytes : album);
            datas.add(ByteUtils.intToBytes(track));
            datas.add(ByteUtils.intToBytes(year));
            datas.add(ByteUtils.intToBytes(flags));
            recordCount += 1;
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        // An empty result still sends one item, the count 0.
        datas.set(0, ByteUtils.intToBytes(recordCount));
        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects one item: a file path. A missing or empty path, or one that does not exist on disk,
     * fails before any scan.
     */
    public void scanMediaFile(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        String pathname = reader.readString();

        if (ByteUtils.isNullOrEmpty(pathname) || (!new File(pathname).exists())) {
            reader.setTag(ResultCode.failed);
            return;
        }

        MediaScanner mediaScanner = new MediaScanner(context);

        // The tag is set once scanFile returns. The reply carries no items.
        mediaScanner.scanFile(pathname);

        reader.setTag(ResultCode.success);
    }

    /**
     * Expects external, album title and artist. Replies with the album art path of the first album
     * matching both.
     */
    public void getAlbumArt(Context context, PacketReader reader) {
        if (reader.getCount() < 3) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int external = reader.readInt();
        String title = reader.readString();
        String artist = reader.readString();

        // Empty strings become null here. String.valueOf then turns null into the literal text
        // "null", so an empty title only matches an album stored with that name.
        if (ByteUtils.isNullOrEmpty(title)) {
            title = null;
        }

        if (ByteUtils.isNullOrEmpty(artist)) {
            artist = null;
        }

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Albums.INTERNAL_CONTENT_URI;
        }

        Cursor cursor = context.getContentResolver().query(uri, null,
                "album = ? and artist = ?", new String[]{String.valueOf(title), String.valueOf(artist)}, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        // No album with that title and artist gives notFound, which is kept apart from a query
        // that could not run.
        if (!cursor.moveToFirst()) {
            cursor.close();
            reader.setTag(ResultCode.notFound);
            return;
        }

        // Only the first matching row is used, even if several albums share title and artist.
        String albumArt = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM_ART));

        cursor.close();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.stringToBytes(albumArt));

        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects one item, external. Replies with a count, then three items per album.
     */
    public void listAlbums(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        int albumCount = 0;
        int external = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Albums.INTERNAL_CONTENT_URI;
        }

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        boolean hasRow = cursor.moveToFirst();
        // Placeholder at index 0. It is replaced with albumCount after the loop, since the count
        // is only known once all rows are walked.
        datas.add(ByteUtils.intToBytes(albumCount));

        String album = null;
        String album_art = null;
        String artist = null;
        while (hasRow) {
            album = cursor.getString(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM));
            album_art = cursor.getString(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Albums.ALBUM_ART));
            artist = cursor.getString(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Albums.ARTIST));
            // The item order is album, artist, album art, which differs from the order the columns
            // are read in.
            datas.add(ByteUtils.stringToBytes(album));
            datas.add(ByteUtils.stringToBytes(artist));
            datas.add(ByteUtils.stringToBytes(album_art));
            hasRow = cursor.moveToNext();
            albumCount += 1;
        }

        cursor.close();

        datas.set(0, ByteUtils.intToBytes(albumCount));
        reader.setItems(datas);
        reader.setTag(ResultCode.success);
    }

    /**
     * Expects external and type. Replies with one long: the summed SIZE of the selected rows.
     */
    public void getTotalSize(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int external = reader.readInt();

        int type = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        String[] projection = null;
        // The podcast column is projected only on SDK 4 or later, matching the guard on the type
        // 16 branch below.
        if (sdkVersion >= 4) {
            projection = new String[]{
                    android.provider.MediaStore.Audio.Media.SIZE,
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE,
                    android.provider.MediaStore.Audio.Media.IS_MUSIC,
                    android.provider.MediaStore.Audio.Media.IS_ALARM,
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, Episode.podcastColumn};
        } else {
            projection = new String[]{
                    android.provider.MediaStore.Audio.Media.SIZE,
                    android.provider.MediaStore.Audio.Media.IS_RINGTONE,
                    android.provider.MediaStore.Audio.Media.IS_MUSIC,
                    android.provider.MediaStore.Audio.Media.IS_ALARM,
                    android.provider.MediaStore.Audio.Media.IS_NOTIFICATION};
        }

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // Here a null cursor reports failed, not queryFailed as in most other methods.
        if (cursor == null) {
            reader.setTag(ResultCode.failed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();

        long _size = 0;
        long totalSize = 0;
        while (hasRow) {
            _size = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.SIZE));
            // Unlike queryAudio, type must be a single flag here (1, 2, 4, 8 or 16). Any other
            // value, including a combination such as 3, adds the size of every row. So type 3
            // gives the size of all audio.
            if (type == 1) {
                int is_ringtone = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
                if (is_ringtone > 0) {
                    totalSize += _size;
                }
            } else if (type == 2) {
                int is_music = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_MUSIC));
                if (is_music > 0) {
                    totalSize += _size;
                }
            } else if (type == 4) {
                int is_alarm = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM));
                if (is_alarm > 0) {
                    totalSize += _size;
                }
            } else if (type == 8) {
                int is_notification = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
                if (is_notification > 0) {
                    totalSize += _size;
                }
            } else if (type == 16 && sdkVersion >= 4) {
                int is_podcast = cursor.getInt(cursor.getColumnIndex(Episode.podcastColumn));
                if (is_podcast > 0) {
                    totalSize += _size;
                }
            } else {
                totalSize += _size;
            }
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.longToBytes(totalSize));
        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects one item: the audio id, always looked up in the external table. Removes the media
     * row and then the file it points to.
     */
    public void deleteAudio(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int _id = reader.readInt();

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, "" + _id);

        // The row is read before deleting it, because its DATA path can no longer be read once the
        // row is gone.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();
        if (!hasRow) {
            reader.setTag(ResultCode.failed);
            cursor.close();
            return;
        }
        String file = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
        cursor.close();

        // The file is removed only when the provider reports a deleted row. Any exception from
        // File.delete is swallowed, and its boolean result is not read.
        if (context.getContentResolver().delete(uri, null, null) > 0) {
            File f = new File(file);
            try {
                f.delete();
            } catch (Exception e) {
            }
        } else {
            reader.setTag(ResultCode.queryFailed);
        }
    }

    /**
     * Expects one item, external. Replies with the row count, then each _id in the order the
     * cursor returns them; no sort order is requested.
     */
    public void listAudioIds(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int external = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        Cursor cursor = context.getContentResolver().query(uri, ResultCode.idProjection, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        int count = cursor.getCount();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.intToBytes(count));
        boolean hasRow = cursor.moveToFirst();
        while (hasRow) {
            datas.add(ByteUtils.intToBytes(cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media._ID))));
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects beforeId, limit, external and type, with type values as in queryAudio. Replies with
     * a count and up to limit records, newest first, whose ids lie below beforeId; records use the
     * same fifteen-item layout.
     */
    public void queryAudioPage(Context context, PacketReader reader) {
        if (reader.getCount() < 4) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int beforeId = reader.readInt();
        int limit = reader.readInt();
        int external = reader.readInt();
        int type = reader.readInt();
        // limit must be positive. It caps the rows of the page and sizes the search window.
        if (limit <= 0) {
            reader.setTag(ResultCode.failed);
            return;
        }

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.intToBytes(0));
        byte[] emptyBytes = ByteUtils.emptyBytes;
        // beforeId is an exclusive upper bound. A caller asks for the next older page by sending
        // the smallest id it has already received. A value of 0 or less means start from the
        // newest matching row.
        if (beforeId <= 0) {
            // This first query only finds the newest matching id, so it asks for the id and flag
            // columns rather than every column.
            String[] projection = null;
            if (sdkVersion >= 4) {
                projection = new String[]{android.provider.MediaStore.Audio.Media._ID,
                        android.provider.MediaStore.Audio.Media.IS_RINGTONE,
                        android.provider.MediaStore.Audio.Media.IS_MUSIC,
                        android.provider.MediaStore.Audio.Media.IS_ALARM,
                        android.provider.MediaStore.Audio.Media.IS_NOTIFICATION,
                        Episode.podcastColumn};
            } else {
                projection = new String[]{android.provider.MediaStore.Audio.Media._ID,
                        android.provider.MediaStore.Audio.Media.IS_RINGTONE,
                        android.provider.MediaStore.Audio.Media.IS_MUSIC,
                        android.provider.MediaStore.Audio.Media.IS_ALARM,
                        android.provider.MediaStore.Audio.Media.IS_NOTIFICATION};
            }

            // Starting from "_id > 0" lets every type branch simply append " and ...". A type with
            // no branch keeps only this clause and matches every row.
            String selection = android.provider.MediaStore.Audio.Media._ID + " > 0";
            if (type == 9) {
                selection += " and (is_ringtone > 0  or is_notification > 0 ) ";
            } else if (type == 1) {// ringtones
                selection += " and is_ringtone > 0";
            } else if (type == 2) {// music
                selection += " and is_music > 0";
            } else if (type == 3) {
                selection += " and (is_ringtone > 0  or is_music > 0 ) ";
            } else if (type == 4) {// alarms
                selection += " and is_alarm > 0";
            } else if (type == 5) {
                selection += " and (is_alarm > 0  or is_ringtone > 0 ) ";
            } else if (type == 6) {
                selection += " and (is_alarm > 0  or is_music > 0 ) ";
            } else if (type == 7) {
                selection += " and (is_alarm > 0  or is_music > 0  or is_ringtone > 0 ) ";
            } else if (type == 10) {
                selection += " and (is_music > 0  or is_notification > 0 ) ";
            } else if (type == 11) {
                selection += " and (is_ringtone > 0  or is_notification > 0  or is_music > 0) ";
            } else if (type == 12) {
                selection += " and (is_alarm > 0  or is_notification > 0 ) ";
            } else if (type == 13) {
                selection += " and (is_ringtone > 0  or is_notification > 0  or is_alarm) ";
            } else if (type == 14) {
                selection += " and (is_alarm > 0  or is_notification > 0  or is_music > 0) ";
            } else if (type == 15) {
                selection += " and (is_alarm > 0  or is_notification > 0  or is_music > 0 or is_ringtone > 0) ";
            } else if (type == 8) {// notifications
                selection += " and is_notification > 0";
            } else if (type == 16 && sdkVersion >= 4) {
                selection += " and " + Episode.podcastColumn + " > 0";
            }

            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null,
                    "_id");
            if (cursor == null) {
                reader.setTag(ResultCode.queryFailed);
                return;
            }
            // The cursor is sorted by ascending _id, so the last row holds the largest matching
            // id.
            boolean hasRow = cursor.moveToLast();

            // No matching row at all gives success with the count 0 still in the placeholder.
            if (!hasRow) {
                cursor.close();
                reader.setItems(datas);
                reader.setTag(ResultCode.success);

                return;
            }

            // Adding 1 keeps the newest row inside the page, because the bound is exclusive: if
            // the newest id is 57, beforeId becomes 58 and row 57 qualifies.
            beforeId = cursor.getInt(0) + 1;
            cursor.close();
        }

        // the exclusive upper bound of this page
        int maxId = beforeId;
        // 下一页的起始下限，初始为正数以保证至少查询一页
        int nextMinId = 100;

        // Id of the latest record written in the current pass. It is reset at the start of each
        // pass.
        int savedId = 0;
        int count = 0;
        // 如果返回的项目数小于请求的项目数且还有更早的记录，则继续向前查询
        while (count < limit && nextMinId > 0) {
            // Each pass searches a window of limit + 100 ids below maxId. For example, maxId 500
            // and limit 20 give minId 380, covering ids 381 to 499. The window is clamped at 0 so
            // it never goes below the first possible id.
            int minId = maxId - limit - 100;
            if (minId < 0) {
                minId = 0;
            }

            // 从数据库中获得最新一页的媒体信息
            String selection = android.provider.MediaStore.Audio.Media._ID + "<" + maxId;

            // The type branches repeat the ones used for the first query, so both queries select
            // the same set of rows.
            if (type == 9) {
                selection += " and (is_ringtone > 0  or is_notification > 0 ) ";
            } else if (type == 1) {// ringtones
                selection += " and is_ringtone > 0";
            } else if (type == 2) {// music
                selection += " and is_music > 0";
            } else if (type == 3) {
                selection += " and (is_ringtone > 0  or is_music > 0 ) ";
            } else if (type == 4) {// alarms
                selection += " and is_alarm > 0";
            } else if (type == 5) {
                selection += " and (is_alarm > 0  or is_ringtone > 0 ) ";
            } else if (type == 6) {
                selection += " and (is_alarm > 0  or is_music > 0 ) ";
            } else if (type == 7) {
                selection += " and (is_alarm > 0  or is_music > 0  or is_ringtone > 0 ) ";
            } else if (type == 10) {
                selection += " and (is_music > 0  or is_notification > 0 ) ";
            } else if (type == 11) {
                selection += " and (is_ringtone > 0  or is_notification > 0  or is_music > 0) ";
            } else if (type == 12) {
                selection += " and (is_alarm > 0  or is_notification > 0 ) ";
            } else if (type == 13) {
                selection += " and (is_ringtone > 0  or is_notification > 0  or is_alarm) ";
            } else if (type == 14) {
                selection += " and (is_alarm > 0  or is_notification > 0  or is_music > 0) ";
            } else if (type == 15) {
                selection += " and (is_alarm > 0  or is_notification > 0  or is_music > 0 or is_ringtone > 0) ";
            } else if (type == 8) {// notifications
                selection += " and is_notification > 0";
            } else if (type == 16 && sdkVersion >= 4) {
                selection += " and " + Episode.podcastColumn + " > 0";
            }

            // Exclusive lower bound. Together with "_id < maxId" this keeps each pass inside its
            // own window.
            selection += " and _id>" + minId;

            // A null projection asks for every column, since each record needs all fifteen fields.
            Cursor cursor = context.getContentResolver().query(uri, null, selection, null, "_id");
            if (cursor == null) {
                reader.setTag(ResultCode.queryFailed);
                return;
            }

            // At most the limit rows not yet sent are taken from one window. The cursor is sorted
            // by ascending _id and walked backwards from its last row, so records come out newest
            // first.
            int cursorCount = cursor.getCount();
            // Takes only what is still missing from the page. For example, with limit 20, count 15
            // and a window holding 30 rows, only 5 rows are taken, the newest 5 of the window.
            int expectedCount = cursorCount;
            if (cursorCount > limit - count) {
                expectedCount = limit - count;
            }

            boolean hasRow = cursor.moveToLast();
            savedId = 0;

            int i = 0;
            while (i < expectedCount && hasRow) {
                savedId = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                byte[] _data = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                byte[] _display_name = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
                long _size = cursor.getLong(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.SIZE));
                byte[] title = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                byte[] mime_type = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.MIME_TYPE));
                long date_added = cursor
                        .getLong(cursor
                                .getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED)) * 1000L;
                long date_modified = cursor
                        .getLong(cursor
                                .getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L;
                long duration = cursor.getLong(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
                byte[] artist = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                byte[] composer = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.COMPOSER));
                byte[] album = cursor.getBlob(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
                int track = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.TRACK));
                int year = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.YEAR));
                int is_ringtone = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
                int is_music = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_MUSIC));
                int is_alarm = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM));
                int is_notification = cursor.getInt(cursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
                int isPodcast = 0;
                // getColumnIndex returns -1 when the podcast column is absent from the full-column
                // cursor. Bit 16 then stays 0 instead of the read failing.
                int columnIndex = cursor.getColumnIndex(Episode.podcastColumn);
                if (columnIndex >= 0) {
                    isPodcast = cursor.getInt(columnIndex);
                }
                int flags = is_ringtone * 1 + is_music * 2 + is_alarm * 4 + is_notification * 8
                        + isPodcast * 16;

                datas.add(ByteUtils.intToBytes(savedId));
                datas.add(_data == null ? emptyBytes : _data);
                datas.add(_display_name == null ? emptyBytes : _display_name);
                datas.add(ByteUtils.longToBytes(_size));
                datas.add(title == null ? emptyBytes : title);
                datas.add(mime_type == null ? emptyBytes : mime_type);
                datas.add(ByteUtils.longToBytes(date_added));
                datas.add(ByteUtils.longToBytes(date_modified));
                datas.add(ByteUtils.longToBytes(duration));
                datas.add(artist == null ? emptyBytes : artist);
                datas.add(composer == null ? emptyBytes : composer);
                datas.add(album == null ? emptyBytes : album);
                datas.add(ByteUtils.intToBytes(track));
                datas.add(ByteUtils.intToBytes(year));
                datas.add(ByteUtils.intToBytes(flags));

                hasRow = cursor.moveToPrevious();
                i += 1;
                count += 1;
            }

            // A pass that does not fill the page has sent every row of its window, so the next
            // pass searches the ids from minId down, and none is sent twice. The loop ends once a
            // window has reached id 0.
            maxId = minId + 1;
            nextMinId = minId;

            cursor.close();
        }

        // The placeholder becomes the number of records actually written, which may be less than
        // limit once the ids run out.
        datas.set(0, ByteUtils.intToBytes(count));
        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects a path and external. Replies with the fifteen-item record of the audio row whose
     * DATA equals that path.
     */
    public void getAudioByPath(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        String pathname = reader.readString();
        int external = reader.readInt();

        if (ByteUtils.isNullOrEmpty(pathname)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        File file = new File(pathname);
        // A file missing on disk gives fileNotFound. A file that exists but has no media row gives
        // notFound further down.
        if (!file.exists()) {
            reader.setTag(ResultCode.fileNotFound);
            return;
        }

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        // The path is matched exactly as sent, without turning it into an absolute path, unlike
        // getVideoIdByPath.
        Cursor cursor = context.getContentResolver().query(uri, null,
                android.provider.MediaStore.Audio.Media.DATA + " = ?", new String[]{pathname}, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        boolean hasRow = cursor.moveToFirst();
        if (!hasRow) {
            reader.setTag(ResultCode.notFound);
            cursor.close();
            return;
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();

        int _id = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
        String _display_name = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
        long _size = cursor.getLong(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.SIZE));
        String title = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
        String mime_type = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.MIME_TYPE));
        // Dates go out as strings from formatTimestamp of milliseconds, where queryAudio sends
        // them as raw long milliseconds.
        String date_added = ByteUtils.formatTimestamp(cursor
                .getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED)) * 1000L);
        String date_modified = ByteUtils.formatTimestamp(cursor
                .getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L);
        long duration = cursor.getLong(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
        String artist = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
        String composer = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.COMPOSER));
        String album = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
        int track = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.TRACK));
        int year = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.YEAR));
        int is_ringtone = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
        int is_music = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_MUSIC));
        int is_alarm = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM));
        int is_notification = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
        int isPodcast = 0;
        int columnIndex = cursor.getColumnIndex(Episode.podcastColumn);
        if (columnIndex >= 0) {
            isPodcast = cursor.getInt(columnIndex);
        }
        int flags = is_ringtone * 1 + is_music * 2 + is_alarm * 4 + is_notification * 8 + isPodcast
                * 16;

        datas.add(ByteUtils.intToBytes(_id));
        // The requested path is sent in place of the DATA column, which equals it under the
        // selection used.
        datas.add(ByteUtils.stringToBytes(pathname));
        datas.add(ByteUtils.stringToBytes(_display_name));
        datas.add(ByteUtils.longToBytes(_size));
        datas.add(ByteUtils.stringToBytes(title));
        datas.add(ByteUtils.stringToBytes(mime_type));
        datas.add(ByteUtils.stringToBytes(date_added));
        datas.add(ByteUtils.stringToBytes(date_modified));
        datas.add(ByteUtils.longToBytes(duration));
        datas.add(ByteUtils.stringToBytes(artist));
        datas.add(ByteUtils.stringToBytes(composer));
        datas.add(ByteUtils.stringToBytes(album));
        datas.add(ByteUtils.intToBytes(track));
        datas.add(ByteUtils.intToBytes(year));
        datas.add(ByteUtils.intToBytes(flags));

        // Every value was copied out of the cursor above, so closing it after the items are set
        // loses nothing.
        reader.setItems(datas);
        reader.setTag(ResultCode.success);
        cursor.close();
    }

    /**
     * Expects the audio id and external. The id is appended to the table uri, so at most one row
     * can match.
     */
    public void getAudioById(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int _id = reader.readInt();
        int external = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + _id);
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + _id);
        }

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        boolean hasRow = cursor.moveToFirst();
        // An unknown id reports failed here, while getAudioByPath reports notFound for a path with
        // no row.
        if (!hasRow) {
            reader.setTag(ResultCode.failed);
            cursor.close();
            return;
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();

        String pathname = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
        String _display_name = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
        long _size = cursor.getLong(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.SIZE));
        String title = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
        String mime_type = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.MIME_TYPE));
        String date_added = ByteUtils.formatTimestamp(cursor
                .getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED)) * 1000L);
        String date_modified = ByteUtils.formatTimestamp(cursor
                .getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L);
        long duration = cursor.getLong(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
        String artist = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
        String composer = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.COMPOSER));
        String album = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
        int track = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.TRACK));
        int year = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.YEAR));
        int is_ringtone = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
        int is_music = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_MUSIC));
        int is_alarm = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_ALARM));
        int is_notification = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION));
        int isPodcast = 0;

        int columnIndex = cursor.getColumnIndex(Episode.podcastColumn);
        if (columnIndex >= 0) {
            isPodcast = cursor.getInt(columnIndex);
        }
        int flags = is_ringtone * 1 + is_music * 2 + is_alarm * 4 + is_notification * 8 + isPodcast
                * 16;

        // The requested id is sent back; the string fields are converted with stringToBytes, as in
        // getAudioByPath.
        datas.add(ByteUtils.intToBytes(_id));
        datas.add(ByteUtils.stringToBytes(pathname));
        datas.add(ByteUtils.stringToBytes(_display_name));
        datas.add(ByteUtils.longToBytes(_size));
        datas.add(ByteUtils.stringToBytes(title));
        datas.add(ByteUtils.stringToBytes(mime_type));
        datas.add(ByteUtils.stringToBytes(date_added));
        datas.add(ByteUtils.stringToBytes(date_modified));
        datas.add(ByteUtils.longToBytes(duration));
        datas.add(ByteUtils.stringToBytes(artist));
        datas.add(ByteUtils.stringToBytes(composer));
        datas.add(ByteUtils.stringToBytes(album));
        datas.add(ByteUtils.intToBytes(track));
        datas.add(ByteUtils.intToBytes(year));
        datas.add(ByteUtils.intToBytes(flags));

        reader.setItems(datas);
        reader.setTag(ResultCode.success);
        cursor.close();
    }

    /**
     * Expects one item: a file path. Looks up the video row for it in the external table and
     * replies with its id.
     */
    public void getVideoIdByPath(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        String filepath = reader.readString();

        if (ByteUtils.isNullOrEmpty(filepath)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        File file = new File(filepath);
        if (!file.exists()) {
            reader.setTag(ResultCode.failed);
            return;
        }

        // The absolute path is used for the match, so a relative path that resolves to the same
        // file still finds the row.
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                android.provider.MediaStore.Video.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();

        boolean hasRow = cursor.moveToFirst();
        if (hasRow) {
            datas.add(ByteUtils.intToBytes(cursor.getInt(cursor
                    .getColumnIndex(android.provider.MediaStore.Video.Media._ID))));

            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.notFound);
        }

        cursor.close();
        // Items are set in both branches, so a notFound reply carries an empty list.
        reader.setItems(datas);
    }

    /**
     * Expects a path and a flags value. Writes each flag column of the external audio rows for
     * that path, with every bit set to 1 or 0.
     */
    public void setAudioFlagsByPath(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        String filepath = reader.readString();
        int flags = reader.readInt();

        if (ByteUtils.isNullOrEmpty(filepath)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        File file = new File(filepath);
        if (!file.exists()) {
            reader.setTag(ResultCode.failed);
            return;
        }

        ContentValues values = new ContentValues();

        if (sdkVersion >= 4) {
            // Any flags value of 16 or more sets podcast, since only the range is tested. This is
            // written only on SDK 4 or later.
            if (flags >= 16) {
                values.put(Episode.podcastColumn, 1);
            } else {
                values.put(Episode.podcastColumn, 0);
            }
        }

        // Bits are peeled from the highest down with successive remainders. For example, flags 13:
        // 13 % 16 = 13 is at least 8, so notification; 13 % 8 = 5 is at least 4, so alarm; 5 % 4 =
        // 1 is below 2, so not music; 1 % 2 = 1, so ringtone.
        int flag = flags % 16;
        if (flag >= 8) {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        }

        flag %= 8;
        if (flag >= 4) {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 0);
        }

        flag %= 4;
        if (flag >= 2) {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 0);
        }

        flag %= 2;
        if (flag == 1) {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 0);
        }

        // Video.Media.DATA names the same _data column as the audio table. Every external audio
        // row with that absolute path is updated, and zero rows give failed.
        int result = context.getContentResolver().update(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                android.provider.MediaStore.Video.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()});

        if (result > 0) {
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.failed);
        }
    }

    /**
     * Expects one item, external. Replies with the number of audio rows in the chosen table.
     */
    public void getAudioCount(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int external = reader.readInt();

        // For the external table, unmounted storage gives storageUnavailable before any query,
        // keeping it apart from a failed query.
        if (external > 0 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            reader.setTag(ResultCode.storageUnavailable);
            return;
        }

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        Cursor cursor = context.getContentResolver().query(uri, ResultCode.idProjection, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        int count = cursor.getCount();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.intToBytes(count));
        cursor.close();

        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects type, then external, which is the reverse of the argument order used by most other
     * methods here.
     */
    public void countAudioByType(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int type = reader.readInt();

        // Podcast counts are refused on SDK below 4, before external is even read.
        if (type >= 16 && sdkVersion < 4) {
            reader.setTag(ResultCode.unsupported);
            return;
        }

        int external = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        String condition = null;
        // Only the highest bit of type is counted. For example, type 6 counts alarms only and type
        // 3 counts music only. Type 0 or below leaves the condition null and counts every row. The
        // bare column names match rows whose value is non-zero.
        if (type >= 16) {
            condition = Episode.podcastColumn + " = 1";
        } else if (type >= 8) {
            condition = android.provider.MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type >= 4) {
            condition = android.provider.MediaStore.Audio.Media.IS_ALARM;
        } else if (type >= 2) {
            condition = android.provider.MediaStore.Audio.Media.IS_MUSIC;
        } else if (type >= 1) {
            condition = android.provider.MediaStore.Audio.Media.IS_RINGTONE;
        }

        Cursor cursor = context.getContentResolver().query(uri, null, condition, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        int count = cursor.getCount();
        cursor.close();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.intToBytes(count));
        reader.setItems(datas);
        reader.setTag(ResultCode.success);
    }

    /**
     * Expects the audio id and external. Replies with one item: the DATA path of that row. An
     * unknown id gives failed.
     */
    public void getAudioPath(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int _id = reader.readInt();
        int external = reader.readInt();

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + _id);
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + _id);
        }

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();

        if (!hasRow) {
            cursor.close();
            reader.setTag(ResultCode.failed);
            return;
        }

        String pathname = cursor.getString(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));

        cursor.close();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.stringToBytes(pathname));
        reader.setItems(datas);
        reader.setTag(ResultCode.success);
    }

    /**
     * Expects id, external and flags. Writes all flag columns of one row, using the same bit
     * decoding as setAudioFlagsByPath. Zero updated rows give failed.
     */
    public void setAudioFlags(Context context, PacketReader reader) {
        if (reader.getCount() < 3) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();
        int isExternal = reader.readInt();
        int flags = reader.readInt();

        Uri uri = null;
        if (isExternal > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + id);
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + id);
        }

        ContentValues values = new ContentValues();

        if (sdkVersion >= 4) {
            if (flags >= 16) {
                values.put(Episode.podcastColumn, 1);
            } else {
                values.put(Episode.podcastColumn, 0);
            }
        }

        int flag = flags % 16;
        if (flag >= 8) {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        }

        flag %= 8;
        if (flag >= 4) {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 0);
        }

        flag %= 4;
        if (flag >= 2) {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 0);
        }

        flag %= 2;
        if (flag == 1) {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 0);
        }

        int result = context.getContentResolver().update(uri, values, null, null);

        if (result > 0) {
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.failed);
        }
    }

    /**
     * Same as setAudioFlags, but takes only id and flags and always targets the external table.
     */
    public void setExternalAudioFlags(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();
        int flags = reader.readInt();

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, "" + id);

        ContentValues values = new ContentValues();

        if (sdkVersion >= 4) {
            if (flags >= 16) {
                values.put(Episode.podcastColumn, 1);
            } else {
                values.put(Episode.podcastColumn, 0);
            }
        }

        int flag = flags % 16;
        if (flag >= 8) {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        }

        flag %= 8;
        if (flag >= 4) {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 0);
        }

        flag %= 4;
        if (flag >= 2) {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 0);
        }

        flag %= 2;
        if (flag == 1) {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 0);
        }

        int result = context.getContentResolver().update(uri, values, null, null);

        if (result > 0) {
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.failed);
        }
    }

    /**
     * Expects a full record laid out like a queryAudio record. Items 1, 3, 5, 6 and 15 (id,
     * display name, title, mime type, flags) are used and the rest are skipped. Changes go to the
     * external table only.
     */
    public void updateAudioInfo(Context context, PacketReader reader) {
        if (reader.getCount() < Episode.audioInfoItemCount) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int _id = reader.readInt();
        // Skips the path item.
        reader.skip();

        String _display_name = reader.readString();
        // Skips the size item.
        reader.skip();

        String title = reader.readString();
        String mime_type = reader.readString();

        // These eight skips pass items 7 to 14: date added, date modified, duration, artist,
        // composer, album, track and year.
        reader.skip();
        reader.skip();
        reader.skip();
        reader.skip();
        reader.skip();
        reader.skip();
        reader.skip();
        reader.skip();

        // flags is the 15th item, with the same bit layout as the flags value sent by
        // queryAudio.
        int flags = reader.readInt();

        ContentValues values = new ContentValues();

        // The id is checked only after every item has been read, so the read position has already
        // reached the end of the record.
        if (_id <= 0) {
            reader.setTag(ResultCode.failed);
            return;
        }

        // An empty display name clears the column with putNull rather than leaving the stored
        // value unchanged. The same applies to title and mime type below.
        if (ByteUtils.isNullOrEmpty(_display_name)) {
            values.putNull(android.provider.MediaStore.Audio.Media.DISPLAY_NAME);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.DISPLAY_NAME, _display_name);
        }

        if (ByteUtils.isNullOrEmpty(title)) {
            values.putNull(android.provider.MediaStore.Audio.Media.TITLE);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.TITLE, title);
        }

        if (ByteUtils.isNullOrEmpty(mime_type)) {
            values.putNull(android.provider.MediaStore.Audio.Media.MIME_TYPE);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.MIME_TYPE, mime_type);
        }

        // Flags are decoded bit by bit exactly as in setAudioFlagsByPath, so flags 6 set music and
        // alarm and clear the others.
        if (sdkVersion >= 4) {
            if (flags >= 16) {
                values.put(Episode.podcastColumn, 1);
            } else {
                values.put(Episode.podcastColumn, 0);
            }
        }

        int flag = flags % 16;
        if (flag >= 8) {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        }

        flag %= 8;
        if (flag >= 4) {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, 0);
        }

        flag %= 4;
        if (flag >= 2) {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, 0);
        }

        flag %= 2;
        if (flag == 1) {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 1);
        } else {
            values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 0);
        }

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, "" + _id);

        if (context.getContentResolver().update(uri, values, null, null) > 0) {
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.failed);
        }
        // The reply carries no data items, whatever the outcome.
        reader.setItems(null);
    }

    /**
     * Expects id, type and external. Makes that audio row the system default sound for the given
     * RingtoneManager type.
     */
    public void setDefaultRingtone(Context context, PacketReader reader) {
        if (reader.getCount() < 3) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();
        int type = reader.readInt();
        int external = reader.readInt();

        // Only the ringtone, notification, alarm and all types pass; any other value fails before
        // any lookup.
        if (type == RingtoneManager.TYPE_RINGTONE || type == RingtoneManager.TYPE_NOTIFICATION
                || type == RingtoneManager.TYPE_ALARM || type == RingtoneManager.TYPE_ALL) {
            ;
        } else {
            reader.setTag(ResultCode.failed);
            return;
        }

        Uri uri = null;
        if (external > 0) {
            uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + id);
        } else {
            uri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(uri, "" + id);
        }

        // Checks that the row exists, so the default is never pointed at an id the media table
        // lacks.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();

        if (!hasRow) {
            reader.setTag(ResultCode.failed);
            cursor.close();
            return;
        }
        cursor.close();

        // The same uri that was just checked becomes the default, so internal and external rows
        // are both supported here.
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);

        reader.setTag(ResultCode.success);
    }

    /**
     * Expects a path and a type. The path must exist on disk and be indexed in the external audio
     * table.
     */
    public void setDefaultRingtoneByPath(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        String pathname = reader.readString();

        int type = reader.readInt();

        if (ByteUtils.isNullOrEmpty(pathname)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        File file = new File(pathname);
        if (!file.exists()) {
            reader.setTag(ResultCode.failed);
            return;
        }

        if (type == RingtoneManager.TYPE_RINGTONE || type == RingtoneManager.TYPE_NOTIFICATION
                || type == RingtoneManager.TYPE_ALARM || type == RingtoneManager.TYPE_ALL) {
            ;
        } else {
            reader.setTag(ResultCode.failed);
            return;
        }

        // Looks up the row id by absolute path, then builds the external uri from that id for the
        // system setting.
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                android.provider.MediaStore.Audio.Media.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null);
        // A null cursor and a missing row both report failed here, not queryFailed or notFound.
        if (cursor == null) {
            reader.setTag(ResultCode.failed);
            return;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            reader.setTag(ResultCode.failed);
            return;
        }
        int _id = cursor.getInt(cursor
                .getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
        cursor.close();

        RingtoneManager.setActualDefaultRingtoneUri(context, type, Uri
                .withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        "" + _id));

        reader.setTag(ResultCode.success);
    }

    /**
     * Expects one item: the sound type. Replies with the media id of the current default sound and
     * whether it is in the external table.
     */
    public void getDefaultRingtone(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int type = reader.readInt();
        // TYPE_ALL is refused here, since a single default is looked up, while the setters accept
        // it.
        if (type == RingtoneManager.TYPE_ALARM || type == RingtoneManager.TYPE_RINGTONE
                || type == RingtoneManager.TYPE_NOTIFICATION) {
            ;
        } else {
            reader.setTag(ResultCode.failed);
            return;
        }

        // The default uri points at a system settings entry. Its value column, read below, holds
        // the uri or path of the chosen sound.
        Uri uri = RingtoneManager.getDefaultUri(type);
        if (uri == null) {
            reader.setTag(ResultCode.notFound);
            return;
        }

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        boolean hasRow = cursor.moveToFirst();
        if (!hasRow) {
            cursor.close();
            reader.setTag(ResultCode.notFound);
            return;
        }

        String value = cursor.getString(cursor.getColumnIndex("value"));
        // An unset default has a null value and ends with notFound.
        Uri ringUri = value == null ? null : Uri.parse(value);
        cursor.close();
        int isExternal = 0;
        int id = 0;
        if (ringUri == null) {
            reader.setTag(ResultCode.notFound);
            return;
        }
        // A content uri is expected to end in a numeric media id; Integer.parseInt throws if it
        // does not. isExternal becomes 1 only when the uri equals the external audio uri for that
        // id. Any other content uri keeps isExternal at 0.
        if (ringUri.toString().startsWith("content")) {
            id = Integer.parseInt(ringUri.getLastPathSegment());
            Uri mediaUri = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
            if (ringUri.equals(mediaUri)) {
                isExternal = 1;
            }

        } else if (ringUri.toString().startsWith("/")) {
            // A plain path is looked up in the internal table first, then in the external one.
            // isExternal is 1 only for an external match. If neither table matches, the reply is
            // id 0 and isExternal 0 with success.
            boolean found = false;
            if (!found) {
                cursor = context
                        .getContentResolver()
                        .query(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                null,
                                android.provider.MediaStore.Audio.Media.DATA + " = ?",
                                new String[]{ringUri.toString()}, null);
                found = cursor.moveToFirst();
                if (found) {
                    id = cursor.getInt(cursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                }
                cursor.close();
            }
            if (!found) {
                cursor = context
                        .getContentResolver()
                        .query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                null,
                                android.provider.MediaStore.Audio.Media.DATA + " = ?",
                                new String[]{ringUri.toString()}, null);
                found = cursor.moveToFirst();
                if (found) {
                    id = cursor.getInt(cursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                    isExternal = 1;
                }
                cursor.close();
            }
        }

        // A value that is neither a content uri nor a path starting with "/" reaches this reply
        // with id 0 and isExternal 0, still tagged success.
        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteUtils.intToBytes(id));
        datas.add(ByteUtils.intToBytes(isExternal));
        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Needs no request items. Lists every external playlist with its members in one reply.
     */
    public void listPlaylists(Context context, PacketReader reader) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        boolean hasRow = cursor.moveToFirst();

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        // The playlist count comes from the cursor up front. Per playlist follow id, path, name,
        // formatted added and modified dates, a member count, then one audio id and play order
        // pair per member.
        datas.add(ByteUtils.intToBytes(cursor.getCount()));

        int _id = 0;
        String _data = null;
        String name = null;
        long date_added = 0;
        long date_modified = 0;

        while (hasRow) {
            _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            _data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATA));
            name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED));
            date_modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED));

            datas.add(ByteUtils.intToBytes(_id));
            datas.add(ByteUtils.stringToBytes(_data));
            datas.add(ByteUtils.stringToBytes(name));
            datas.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(date_added * 1000L)));
            datas.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(date_modified * 1000L)));

            Uri memberUri = MediaStore.Audio.Playlists.Members.getContentUri("external", _id);
            Cursor memberCursor = context.getContentResolver().query(memberUri, memberProjection, null, null, null);
            // A failed member query abandons the whole reply. The outer cursor is closed before
            // returning so it is not left open.
            if (memberCursor == null) {
                cursor.close();
                reader.setTag(ResultCode.queryFailed);
                return;
            }

            datas.add(ByteUtils.intToBytes(memberCursor.getCount()));

            boolean hasMember = memberCursor.moveToFirst();
            while (hasMember) {
                int audioId = memberCursor.getInt(memberCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                int playOrder = memberCursor.getInt(memberCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));

                datas.add(ByteUtils.intToBytes(audioId));
                datas.add(ByteUtils.intToBytes(playOrder));

                hasMember = memberCursor.moveToNext();
            }
            memberCursor.close();
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    /**
     * Expects one item: the playlist id. Replies with five items (id, path, name and two formatted
     * dates), or notFound with an empty item list.
     */
    public void getPlaylist(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, "" + id);

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();

        int _id = 0;
        String _data = null;
        String name = null;
        long date_added = 0;
        long date_modified = 0;

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        if (hasRow) {
            _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            _data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATA));
            name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED));
            date_modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED));

            datas.add(ByteUtils.intToBytes(_id));
            datas.add(ByteUtils.stringToBytes(_data));
            datas.add(ByteUtils.stringToBytes(name));
            datas.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(date_added * 1000L)));
            datas.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(date_modified * 1000L)));

            cursor.moveToNext();
            reader.setTag(ResultCode.success);
        } else {
            reader.setTag(ResultCode.notFound);
        }
        cursor.close();
        reader.setItems(datas);
    }

    /**
     * Expects one selector: 0 for all three named playlists, 1, 2 or 3 for the favorite, default
     * or recent-add name alone. Any other value fails.
     */
    public void listSystemPlaylists(Context context, PacketReader reader) {
        if (reader.getCount() < 1) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int flags = reader.readInt();

        String selection = null;

        if (flags == 0) {
            // The names are constants of this class, so the quoted literals come from no request
            // data.
            selection = MediaStore.Audio.Playlists.NAME + " = '" + this.favoriteListName + "'";
            selection += " or " + MediaStore.Audio.Playlists.NAME + " = '" + this.defaultListName + "'";
            selection += " or " + MediaStore.Audio.Playlists.NAME + " = '" + this.recentAddName + "'";
        } else if (flags == 1) {
            selection = MediaStore.Audio.Playlists.NAME + " = '" + this.favoriteListName + "'";
        } else if (flags == 2) {
            selection = MediaStore.Audio.Playlists.NAME + " = '" + this.defaultListName + "'";
        } else if (flags == 3) {
            selection = MediaStore.Audio.Playlists.NAME + " = '" + this.recentAddName + "'";
        } else {
            reader.setTag(ResultCode.failed);
            return;
        }

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();

        int _id = 0;
        String _data = null;
        String name = null;
        long date_added = 0;
        long date_modified = 0;

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        // Count first, then five items per playlist with the same layout as getPlaylist; members
        // are not included.
        datas.add(ByteUtils.intToBytes(cursor.getCount()));

        while (hasRow) {
            _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            _data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATA));
            name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED));
            date_modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED));

            datas.add(ByteUtils.intToBytes(_id));
            datas.add(ByteUtils.stringToBytes(_data));
            datas.add(ByteUtils.stringToBytes(name));
            datas.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(date_added * 1000L)));
            datas.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(date_modified * 1000L)));

            hasRow = cursor.moveToNext();
        }
        cursor.close();

        reader.setItems(datas);
        reader.setTag(ResultCode.success);
    }

    /**
     * Expects the playlist id and isExternal. Unlike the other playlist methods, the internal
     * table can also be chosen here.
     */
    public void listPlaylistMembers(Context context, PacketReader reader) {
        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int id = reader.readInt();
        int isExternal = reader.readInt();

        Uri uri = null;
        if (isExternal > 0) {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("internal", id);
        }

        Cursor cursor = context.getContentResolver().query(uri, memberProjection, null, null, null);
        if (cursor == null) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }
        boolean hasRow = cursor.moveToFirst();

        int audioId = 0;
        int playOrder = 0;

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        // Count first, then an audio id and play order pair per member, in cursor order.
        datas.add(ByteUtils.intToBytes(cursor.getCount()));

        while (hasRow) {
            audioId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
            playOrder = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));

            datas.add(ByteUtils.intToBytes(audioId));
            datas.add(ByteUtils.intToBytes(playOrder));

            hasRow = cursor.moveToNext();
        }
        cursor.close();

        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

    public void createPlaylist(Context context, PacketReader reader) {
        // get playlist name
        // create the playlist
        // get playlist members according to the members received
        // create the playlistMember
        // send the new listId by parameter

        if (reader.getCount() < 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        String name = reader.readString();
        if (ByteUtils.isNullOrEmpty(name)) {
            reader.setTag(ResultCode.failed);
            return;
        }

        int count = reader.readInt();
        // The request holds the name, the count, then one audio id per member. For example, 4
        // members need 4 + 2 = 6 items. Any other total, or a negative count, fails before the
        // playlist is created.
        if (count < 0 || reader.getCount() != count + 2) {
            reader.setTag(ResultCode.failed);
            return;
        }

        // now it's time to create a new playlist
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);

        Uri newPlaylistUri = context.getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // Observers of the new playlist uri are told about the insert.
        context.getContentResolver().notifyChange(newPlaylistUri, null, false);

        int newPlaylistId = 0;
        try {
            // The new id is the last path segment of the uri the insert returned. If it can't be
            // parsed, the reply is queryFailed, though the playlist row may already exist.
            newPlaylistId = Integer.parseInt(newPlaylistUri.getLastPathSegment());
        } catch (Exception e) {
            e.printStackTrace();
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        if (newPlaylistId <= 0) {
            reader.setTag(ResultCode.queryFailed);
            return;
        }

        if (count > 0) {
            // now it's time to handle playlist's members
            Uri memberUri = MediaStore.Audio.Playlists.Members.getContentUri("external", newPlaylistId);

            for (int i = 0; i < count; i++) {
                int audioId = reader.readInt();
                // Ids of 0 or below are skipped, but play order still follows the position in the
                // request. So ids 5, 0, 7 get play orders 1 and 3, leaving a gap.
                if (audioId <= 0) {
                    continue;
                }
                values.clear();
                values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, newPlaylistId);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
                context.getContentResolver().insert(memberUri, values);
            }

            // One change notice covers all member inserts and is sent only when members were
            // given.
            context.getContentResolver().notifyChange(memberUri, null, false);
        }

        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        // The reply is the new playlist id. A later call can pass it to addPlaylistMembers,
        // renamePlaylist or deletePlaylist.
        datas.add(ByteUtils.intToBytes(newPlaylistId));

        reader.setTag(ResultCode.success);
        reader.setItems(datas);
    }

}
