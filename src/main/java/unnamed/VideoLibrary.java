/*
 * Answers video requests from the platform MediaStore. Each method reads its arguments from an
 * ApiRequest in a fixed order and, where it takes an external flag, uses the external table when
 * the flag is above 0 and the internal table otherwise. It then queries or updates through the
 * ContentResolver and returns byte-array items with a status tag. Ids from listVideoIds or
 * listVideosAfter feed getVideoDetails, getThumbnailById, deleteVideo and updateVideoInfo, while
 * the path-based calls first check that the file exists on disk. getVideoDetails and
 * listVideosAfter emit the same 18-field record built with ByteUtils encoders.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoLibrary
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static VideoLibrary instance = null;
    private String path = null;

    private VideoLibrary() {}

    public static VideoLibrary getInstance()
    {
        if (instance == null)
        {
            instance = new VideoLibrary();
            return instance;
        }
        return instance;
    }

    // * <li>[0 int] id - not returned if not found</li>
    public void findVideoIdByPath(Context context, ApiRequest request)
    {
        // ==> [0 bytearray path]
        // <== [0 int id]
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        // The path must be non-empty and must exist on disk before the store is searched.
        // Otherwise the result is INVALID_ARGUMENT.
        String path = request.readString();

        if (ByteUtils.isNullOrEmpty(path))
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        File file = new File(path);
        if (!file.exists())
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        // Matches the DATA column against the absolute form of the path, passed as a bound
        // argument. Only the external table is searched.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[] { file.getAbsolutePath() }, null);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        List<byte[]> items = new ArrayList<byte[]>();

        // Only the first matching row is used. An unindexed file gives NOT_FOUND with an empty
        // item list.
        if (cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            items.add(ByteUtils.intToBytes(id));
            request.setTag(IApiCode.SUCCESS);
        }
        else
        {
            // file not found in media store
            request.setTag(IApiCode.NOT_FOUND);
        }

        cursor.close();

        request.setItems(items);
    }

    // * <li>[0 int64] - Reported total size in bytes</li>
    public void getTotalSize(Context context, ApiRequest request)
    {
        // ==> [0 int external]
        // <== [0 int64 total]
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        int external = request.readInt();
        Uri uri = null;
        if (external > 0)
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else
            uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        // The projection is a SQL aggregate, so the cursor holds a single row with the sum of
        // _size over the whole chosen table.
        String[] projection = {"sum(_size)"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        // size stays 0 if the cursor has no row. The value goes back as an int64 item.
        long size = 0;

        if (cursor.moveToFirst())
            size = cursor.getLong(0);
        cursor.close();

        List<byte[]> items = new ArrayList<byte[]>();
        items.add(ByteUtils.longToBytes(size));
        request.setTag(IApiCode.SUCCESS);
        request.setItems(items);
    }

    // * <li>[0 bytearray] path of newly created file</li>
    public void scanVideoFile(Context context, ApiRequest request)
    {
        // ==> [0 bytearray path]
        // <== [void]
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        String path = request.readString();
        if (ByteUtils.isNullOrEmpty(path))
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        // Unlike findVideoIdByPath, a missing file here reports FILE_NOT_FOUND.
        File file = new File(path);
        if (!file.exists())
        {
            request.setTag(IApiCode.FILE_NOT_FOUND);
            return;
        }

        MediaScanner scanner = new MediaScanner(context);
        // SUCCESS is set as soon as scanFile returns. No store lookup confirms that the file has
        // been indexed.
        scanner.scanFile(path);

        request.setTag(IApiCode.SUCCESS);
    }

    // * <li>[0 int] - item count</li>
    public void countVideos(Context context, ApiRequest request)
    {
        // ==> [0 int external]
        // <== [0 int count]
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }


        int count = 0;
        int external = request.readInt();

        // if external store is requested, make sure it is mounted
        if (external > 0 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            request.setTag(IApiCode.STORAGE_UNAVAILABLE);
            return;
        }

        Uri uri = null;
        if (external > 0)
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else
            uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        ContentResolver resolver = context.getContentResolver();
        // All columns are fetched only so getCount can be read. The count covers every row of the
        // chosen table.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        count = cursor.getCount();
        cursor.close();
        List<byte[]> items = new ArrayList<byte[]>();
        items.add(ByteUtils.intToBytes(count));
        request.setTag(IApiCode.SUCCESS);
        request.setItems(items);
    }

    // <li>[0 bytearray] thumbnail</li>
    public void getThumbnailByPath(Context context, ApiRequest request)
    {
        // ==> [0 bytearray path]
        // <== [0 bytearray]
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        String path = request.readString();
        if (ByteUtils.isNullOrEmpty(path))
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        File file = new File(path);
        if (!file.exists())
        {
            request.setTag(IApiCode.FILE_NOT_FOUND);
            return;
        }

        Bitmap thumbnail = null;
        try
        {
            // MINI_KIND asks for the smaller thumbnail size. Throwable is caught so that Errors as
            // well as exceptions leave thumbnail null and fall through to QUERY_FAILED.
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        catch (Throwable thr) {thr.printStackTrace(); /* out of memory or other bitmap error */ }

        if (thumbnail == null)

        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The frame is encoded as PNG, which is lossless, and the whole image is returned as one
        // bytearray item.
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] b = bytes.toByteArray();
        try
        {
            bytes.close();
        }
        catch (IOException ex)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        List<byte[]> items = new ArrayList<byte[]>();
        items.add(b);
        request.setItems(items);
        request.setTag(IApiCode.SUCCESS);
    }

    // <li>[0 bytearray] thumbnail</li>
    public void getThumbnailById(Context context, ApiRequest request)
    {
        // ==> [0 int id] [1 int external]
        // <== [0 bytearray]
        if (request.getCount() < 2)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        // The id is looked up in the chosen table to get its file path. The thumbnail is then
        // built from that file the same way getThumbnailByPath does it.
        int id = request.readInt();
        int external = request.readInt();

        Uri video = null;
        if (external > 0)
            video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        else
            video = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "" + id);

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(video, null, null, null, null);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        // An id with no row is reported as INVALID_ARGUMENT. A row whose path is null, or whose
        // file is gone, is reported as NOT_FOUND further down.
        if (!cursor.moveToFirst())
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            cursor.close();
            return;
        }

        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        // The cursor is closed as soon as the path is read, before the thumbnail is decoded.
        cursor.close();

        if (path == null)
        {
            request.setTag(IApiCode.NOT_FOUND);
            return;
        }

        File file = new File(path);
        if (!file.exists())
        {
            request.setTag(IApiCode.NOT_FOUND);
            return;

        }

        Bitmap thumbnail = null;
        try
        {
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        catch (Throwable thr) {thr.printStackTrace(); /* out of memory or other bitmap error */ }

        if (thumbnail == null)

        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] b = bytes.toByteArray();
        try
        {
            bytes.close();
        }
        catch (IOException ex)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        List<byte[]> items = new ArrayList<byte[]>();
        items.add(b);
        request.setItems(items);
        request.setTag(IApiCode.SUCCESS);
    }

    // * <li>[0 int] - Total number of items in the cursor.</li>
    // * <li>[1 int] - Video item ID</li>
    // * <li>[... 1 int] - More video item IDs</li>
    public void listVideoIds(Context context, ApiRequest request)
    {
        // ==> [0 int external]
        // <== [0 int count] [1 int id] [... 1 int id]
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        int external = request.readInt();

        Uri uri = null;
        if (external > 0)
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else
            uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        ContentResolver resolver = context.getContentResolver();
        // Sorted by _ID, so ids come back in ascending order.
        Cursor cursor = resolver.query(uri, null, null, null, MediaStore.Video.Media._ID);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        int count = cursor.getCount();

        List<byte[]> items = new ArrayList<byte[]>();
        // The header is the cursor's row count, which matches the number of ids that follow. For
        // example, 3 rows give 4 items: the count 3, then three ids.
        items.add(ByteUtils.intToBytes(count));

        boolean next = cursor.moveToFirst();

        while (next)
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            items.add(ByteUtils.intToBytes(id));
            next = cursor.moveToNext();
        }

        cursor.close();

        request.setTag(IApiCode.SUCCESS);
        request.setItems(items);
    }

    // * <ol>
    // * <li> [0 int] - id</li>
    // * <li> [1 bytearray] - file path</li>
    // * <li> [2 bytearray] - filename</li>
    // * <li> [3 int64] - size in bytes</li>
    // * <li> [4 bytearray] - title</li>
    // * <li> [5 bytearray] - mime type</li>
    // * <li> [6 bytearray] - date added</li>
    // * <li> [7 bytearray] - date modified</li>
    // * <li> [8 bytearray] - date taken</li>
    // * <li> [9 int64] - duration in milliseconds</li>
    // * <li> [10 bytearray] - artist</li>
    // * <li> [11 bytearray] album</li>
    // * <li> [12 bytearray] - resolution</li>
    // * <li> [13 bytearray] - description</li>
    // * <li> [14 int] - isprivate</li>
    // * <li> [15 bytearray] - tags</li>
    // * <li> [16 bytearray] - category</li>
    // * <li> [17 bytearray] - language</li>
    // * </ol>
    public void getVideoDetails(Context context, ApiRequest request)
    {
        // ==> [0 int id] [1 int external]
        // <== [list of video column values]
        if (request.getCount() < 2)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        int id = request.readInt();
        int external = request.readInt();

        Uri video = null;
        if (external > 0)
            video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        else
            video = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "" + id);

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(video, null, null, null, null);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        if (!cursor.moveToFirst())
        {
            cursor.close();
            request.setTag(IApiCode.NOT_FOUND);
            return;
        }

        List<byte[]> items = new ArrayList<byte[]>();
        // Items follow the fixed 18-field order listed above, and clients read them by position.
        // Reordering these lines changes the reply layout, which updateVideoInfo also relies on.
        items.add(ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME))));
        items.add(ByteUtils.longToBytes(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE))));
        // DATE_ADDED and DATE_MODIFIED are multiplied by 1000 before formatting, but DATE_TAKEN is
        // not. The store keeps the first two in seconds and DATE_TAKEN in milliseconds.
        items.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED)) * 1000L)));
        items.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000L)));
        items.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN)))));
        items.add(ByteUtils.longToBytes(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ALBUM))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION))));
        items.add(ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.IS_PRIVATE))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TAGS))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.CATEGORY))));
        items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LANGUAGE))));

        cursor.close();

        request.setTag(IApiCode.SUCCESS);
        request.setItems(items);
    }

    // * <li>[0 int] Total number of video files returned</li>
    // * <li> [ 1 int] - id</li>
    // * <li> [ 2 bytearray] - file path</li>
    // * <li> [ 3 bytearray] - filename</li>
    // * <li> [ 4 int64] - size in bytes</li>
    // * <li> [ 5 bytearray] - title</li>
    // * <li> [ 6 bytearray] - mime type</li>
    // * <li> [ 7 bytearray] - date added</li>
    // * <li> [ 8 bytearray] - date modified</li>
    // * <li> [ 9 bytearray] - date taken</li>
    // * <li> [ 10 int64] - duration in milliseconds</li>
    // * <li> [ 11 bytearray] - artist</li>
    // * <li> [ 12 bytearray] album</li>
    // * <li> [ 13 bytearray] - resolution</li>
    // * <li> [ 14 bytearray] - description</li>
    // * <li> [ 15 int] - isprivate</li>
    // * <li> [ 16 bytearray] - tags</li>
    // * <li> [ 17 bytearray] - category</li>
    // * <li> [ 18 bytearray] - language</li>
    // * <li> [... 18 ] - More sets of results following the pattern above</li>
    public void listVideosAfter(Context context, ApiRequest request)
    {
        // ==> [0 int after] [1 int limit] [2 int external]
        // <== [0 int count] [...]
        if (request.getCount() < 3)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        int after = request.readInt();
        int limit = request.readInt();
        int external = request.readInt();

        if (limit <= 0)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        Uri uri = null;

        if (external > 0)
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else
            uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        ContentResolver resolver = context.getContentResolver();
        // Pages by id: only ids greater than after are returned, in ascending order. For example,
        // with ids 5, 9 and 12, after = 0 and limit = 2 return 5 and 9; a next call with after = 9
        // returns 12.
        Cursor cursor = resolver.query(uri, null, MediaStore.Video.Media._ID + " > " + after, null, MediaStore.Video.Media._ID);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        boolean next = cursor.moveToFirst();

        // rows is the smaller of the cursor count and limit, and is written as the header. The
        // reply therefore has 1 + 18*rows items.
        int rows = cursor.getCount();
        if (rows > limit)
            rows = limit;

        List<byte[]> items = new ArrayList<byte[]>();

        items.add(ByteUtils.intToBytes(rows));

        for (int i = 0; i < rows; i++)
        {
            if (!next)
                break;

            items.add(ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME))));
            items.add(ByteUtils.longToBytes(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE))));
            items.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED)) * 1000L)));
            items.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000L)));
            items.add(ByteUtils.stringToBytes(ByteUtils.formatTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN)))));
            items.add(ByteUtils.longToBytes(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ALBUM))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION))));
            items.add(ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.IS_PRIVATE))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TAGS))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.CATEGORY))));
            items.add(ByteUtils.stringToBytes(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LANGUAGE))));

            next = cursor.moveToNext();
        }

        cursor.close();

        request.setTag(IApiCode.SUCCESS);
        request.setItems(items);
    }

    public void deleteVideo(Context context, ApiRequest request)
    {
        // ==> [0 int id]
        // <== null
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        int id = request.readInt();

        // Only the external table is searched. The row is read first to learn the file path,
        // because the path is gone once the row is deleted.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, MediaStore.Video.Media._ID + " = " + id, null, null);
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        if (!cursor.moveToFirst())
        {
            cursor.close();
            request.setTag(IApiCode.NOT_FOUND);
            return;
        }

        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));

        cursor.close();

        Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);

        // The row is deleted through its item URI. The file on disk is removed only when the store
        // reports that a row was deleted.
        int deletes = resolver.delete(video, null, null);

        if (deletes > 0) // file deleted from database, now delete from storage
        {
            File file = new File(path);
            try
            {
                file.delete();
            }
            catch (Exception ex) {}
        }
        else
        {
            request.setTag(IApiCode.QUERY_FAILED);
        }
    }

    // <li>[0 int] id</li>
    // <li>[2 bytearray] display name</li>
    // <li>[4 bytearray] title</li>
    // <li>[12 bytearray] description</li>
    public void updateVideoInfo(Context context, ApiRequest request)
    {
        // ==> [ 0 int id] [ 2 bytearray display name] [ 4 bytearray title] [ 12 bytearray description], the other items are skipped
        // <== null
        if (request.getCount() < 18)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        // Requires all 18 detail fields, the same layout getVideoDetails returns, so a record can
        // be sent back after editing. Only id, display name, title and description are read; the
        // rest are skipped.
        int id = request.readInt();

        // Each skip moves past one field, so the reads land on indices 2, 4 and 12. The sequence
        // is: skip 1, read 2, skip 3, read 4, seven skips for 5 to 11, read 12.
        request.skip();
        String displayName = request.readString();

        request.skip();
        String title = request.readString();

        request.skip();

        request.skip();

        request.skip();

        request.skip();

        request.skip();

        request.skip();

        request.skip();
        String description = request.readString();

        // Always targets the external table, whatever table the id came from.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);

        ContentValues values = new ContentValues();

        // An empty or missing value sets the column to NULL instead of keeping the old one, so all
        // three columns are always overwritten.
        if (!ByteUtils.isNullOrEmpty(title))
            values.put(MediaStore.Video.VideoColumns.TITLE, title);
        else
            values.putNull(MediaStore.Video.VideoColumns.TITLE);

        if (ByteUtils.isNullOrEmpty(displayName))
            values.putNull(MediaStore.Video.VideoColumns.DISPLAY_NAME);
        else
            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, displayName);

        if (ByteUtils.isNullOrEmpty(description))
            values.putNull(MediaStore.Video.VideoColumns.DESCRIPTION);
        else
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, description);

        ContentResolver resolver = context.getContentResolver();

        int changes = resolver.update(uri, values, null, null);

        // No changed row means the id is unknown, which is reported as INVALID_ARGUMENT.
        if (changes > 0)
        {
            request.setTag(IApiCode.SUCCESS);
        }
        else
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
        }
    }
}
