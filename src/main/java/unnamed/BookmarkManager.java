/*
 * Serves bookmark requests against the platform browser's bookmark content provider. Each public
 * method reads its arguments from an ApiRequest in a fixed order, queries or changes rows of
 * Browser.BOOKMARKS_URI through the ContentResolver, then writes results back with setItems and a
 * status with setTag. Returned items are byte arrays: ints are packed by ByteUtils.intToBytes, and
 * titles, urls and icons are passed as blobs. The class keeps no fields, so any instance from
 * newInstance can serve any request.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Browser;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager
{
    private BookmarkManager() { }

    /**
     * The constructor is private, so instances come only from here. Each call builds a fresh
     * object, which costs nothing because the class holds no state.
     */
    public static BookmarkManager newInstance()
    {
        return new BookmarkManager();
    }

    // <li>[0 int] - number of bookmarks</li>
    // <li>[... 1] - bookmark data per bookmark</li>
    // ((<id>) (<title>) (<url>) (<visits>) (<favicon>))
    public void listBookmarks(Context context, ApiRequest request)
    {
        ContentResolver resolver = context.getContentResolver();

        Uri bookmarks = Browser.BOOKMARKS_URI;

        // Rows are sorted by _ID, so bookmarks come out in ascending id order. The loop below
        // reads the bookmark flag, title, url, visits and favicon columns by name from this
        // projection.
        Cursor cursor = resolver.query(bookmarks, Browser.HISTORY_PROJECTION, null, null, BaseColumns._ID);

        // A null cursor means the provider query failed. The request gets QUERY_FAILED and no
        // items.
        if (cursor == null)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        List<byte[]> results = new ArrayList<byte[]>();

        // total counts every row, history entries included. It only bounds the loop; the real
        // bookmark count is kept separately in bookmarkCount.
        int total = cursor.getCount();

        boolean next = cursor.moveToFirst();

        // Slot 0 reserves the count header. It holds the row total for now and is overwritten at
        // the end, once the history rows have been skipped.
        results.add(ByteUtils.intToBytes(total));

        int bookmarkCount = 0;
        // The loop stops after total rows or when the cursor runs out, whichever comes first. Each
        // bookmark appends five items in order (id, title, url, visits, favicon), so the reply has
        // 1 + 5*n items. For example, 3 bookmarks among 10 rows give 16 items, with header 3.
        for (int i = 0; i < total && next; ++i)
        {

            int flag = cursor.getInt(cursor.getColumnIndex(Browser.BookmarkColumns.BOOKMARK));

            if (flag == 0) // dont count normal history items
            {
                // The cursor must be advanced before continue. Otherwise the next iteration would
                // read the same row again.
                next = cursor.moveToNext();
                continue;
            }

            results.add(ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))));

            // Null title, url or favicon blobs become ByteUtils.EMPTY_BYTES. Every bookmark
            // therefore always adds exactly five items, and the client's fixed stride stays
            // aligned.
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
            if (bytes == null)
                bytes = ByteUtils.EMPTY_BYTES;
            results.add(bytes);

            bytes = cursor.getBlob(cursor.getColumnIndex(Browser.BookmarkColumns.URL));
            if (bytes == null)
                bytes = ByteUtils.EMPTY_BYTES;
            results.add(bytes);

            results.add(ByteUtils.intToBytes(cursor.getInt(cursor.getColumnIndex(Browser.BookmarkColumns.VISITS))));

            bytes = cursor.getBlob(cursor.getColumnIndex(Browser.BookmarkColumns.FAVICON));
            if (bytes == null)
                bytes = ByteUtils.EMPTY_BYTES;
            results.add(bytes);

            next = cursor.moveToNext();

            bookmarkCount++;
        }

        cursor.close();

        // Replaces the provisional row total in slot 0 with the number of bookmark records
        // actually emitted.
        results.set(0, ByteUtils.intToBytes(bookmarkCount));
        request.setItems(results);
    }

    // ==> [0 int id] [1 bytearray title] [2 bytearray url] [3 int visits]
    public void updateBookmark(Context context, ApiRequest request)
    {
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        // Arguments are read by position: id, title, url, visits. A null title or url clears that
        // column instead of leaving it unchanged.
        int id = request.readInt();
        String title = request.readString();
        String url = request.readString();
        int visits = request.readInt();

        ContentValues values = new ContentValues();
        
        if (title == null)
            values.putNull(Browser.BookmarkColumns.TITLE);
        else
            values.put(Browser.BookmarkColumns.TITLE, title);
        
        if (url == null)
            values.putNull(Browser.BookmarkColumns.URL);
        else
            values.put(Browser.BookmarkColumns.URL, url);
        
        // Visits is always written, so every update overwrites the visit count along with the
        // title and url.
        values.put(Browser.BookmarkColumns.VISITS, visits);

        // Targets one row by appending the id to the bookmarks URI, so no selection is needed. For
        // example, id 42 gives BOOKMARKS_URI/42.
        Uri bookmark = Uri.withAppendedPath(Browser.BOOKMARKS_URI, "" + id);

        ContentResolver resolver = context.getContentResolver();

        int changes = resolver.update(bookmark, values, null, null);

        // Zero changed rows means no bookmark has that id, which is reported as INVALID_ARGUMENT.
        if (changes < 1)
            request.setTag(IApiCode.INVALID_ARGUMENT);
    }

    public void addBookmark(Context context, ApiRequest request)
    {
        // ==> [0 bytearray title] [1 bytearray url] [2 bytearray favicon]
        // <== [0 int new id]
        if (request.getCount() < 3)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        String title = request.readString();
        String url = request.readString();
        byte[] favicon = request.readBytes();

        // Both title and url must be non-empty. The favicon is optional and is left out of the row
        // when null.
        if (ByteUtils.isNullOrEmpty(url) || ByteUtils.isNullOrEmpty(title))
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        ContentValues values = new ContentValues();
        // BOOKMARK = 1 marks the row as a bookmark rather than a history entry. That is the flag
        // listBookmarks skips on and clearBookmarks deletes by.
        values.put(Browser.BookmarkColumns.BOOKMARK, 1);
        values.put(Browser.BookmarkColumns.TITLE, title);
        values.put(Browser.BookmarkColumns.URL, url);
        if (favicon != null)
            values.put(Browser.BookmarkColumns.FAVICON, favicon);

        ContentResolver resolver = context.getContentResolver();

        // insert returns the new row's URI, whose last path segment is the numeric id.
        Uri uri = resolver.insert(Browser.BOOKMARKS_URI, values);

        int newId = 0;
        // A null URI throws NullPointerException and a non-numeric segment throws
        // NumberFormatException. Both land in this catch, so the caller gets QUERY_FAILED and no
        // items.
        try
        {
            newId = Integer.parseInt(uri.getLastPathSegment());
        }
        catch (Exception ex)
        {
            request.setTag(IApiCode.QUERY_FAILED);
            return;
        }

        List<byte[]> items = new ArrayList<byte[]>();
        items.add(ByteUtils.intToBytes(newId));
        request.setItems(items);
        request.setTag(IApiCode.SUCCESS);
    }

    // ==> [0 int count] [...title, url and favicon per bookmark]
    // <== [0 int count] [...list of ints - new ids]
    public void addBookmarks(Context context, ApiRequest request)
    {
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        // total is the client-declared number of entries that follow. Each iteration consumes
        // exactly three values (title, url, favicon) before validating them, so the read position
        // stays aligned even when an entry is rejected.
        int total = request.readInt();

        List<byte[]> items = new ArrayList<byte[]>();
        // The header echoes the requested count. The reply therefore always has total + 1 items,
        // one id per input, in input order.
        items.add(ByteUtils.intToBytes(total)); // total requested bookmarks

        // One ContentValues object is reused for the whole batch. The clear() before each fill
        // stops a previous favicon from carrying over to an entry that has none.
        ContentValues values = new ContentValues();

        for (int i = 0; i < total; ++i)
        {
            String title = request.readString();
            String url = request.readString();
            byte[] favicon = request.readBytes();

            if (ByteUtils.isNullOrEmpty(url) || ByteUtils.isNullOrEmpty(title))
            {
                // An invalid entry yields id 0 in its slot instead of aborting the batch, so the
                // client can still match ids to inputs by position.
                items.add(ByteUtils.intToBytes(0));
                continue;
            }

            values.clear();

            values.put(Browser.BookmarkColumns.BOOKMARK, 1);
            values.put(Browser.BookmarkColumns.TITLE, title);
            values.put(Browser.BookmarkColumns.URL, url);
            if (favicon != null)
                    values.put(Browser.BookmarkColumns.FAVICON, favicon);

            Uri uri = context.getContentResolver().insert(Browser.BOOKMARKS_URI, values);

            // A failed insert or an unparsable URI leaves 0 as that entry's id, the same marker
            // used for rejected input.
            int newId = 0;
            try
            {
                newId = Integer.parseInt(uri.getLastPathSegment());
            }
            catch (Exception ex)
            {
                // id is 0
            }

            items.add(ByteUtils.intToBytes(newId));
        }

        request.setItems(items);
        request.setTag(IApiCode.SUCCESS);
    }

    public void deleteBookmark(Context context, ApiRequest request)
    {
        // ==> id
        // <== status
        if (request.getCount() < 1)
        {
            request.setTag(IApiCode.INVALID_ARGUMENT);
            return;
        }

        int id = request.readInt();

        // Deletes by id in the URI. A delete count of zero, meaning no such row, is reported as
        // INVALID_ARGUMENT.
        Uri bookmark = Uri.withAppendedPath(Browser.BOOKMARKS_URI, "" + id);
        ContentResolver resolver = context.getContentResolver();
        int deleted = resolver.delete(bookmark, null, null);

        if (deleted > 0)
            request.setTag(IApiCode.SUCCESS);
        else
            request.setTag(IApiCode.INVALID_ARGUMENT);
    }

    public void clearBookmarks(Context context, ApiRequest request)
    {
        // ==> none
        // <== none
        ContentResolver resolver = context.getContentResolver();
        // Deletes only rows flagged as bookmarks (BOOKMARK = "1"), so history-only rows stay. No
        // status is set, and the number of deleted rows is not reported.
        resolver.delete(Browser.BOOKMARKS_URI, Browser.BookmarkColumns.BOOKMARK + " = ?", new String[] {"1"});
    }
}
