package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import cn.jalletro.provider.ebooks.EbooksProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryUtilsTest {
    /** A provider whose database fails with the message its uri's path gives. */
    public static class Failing extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            throw new SQLiteException(u.getLastPathSegment());
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void givesTheCursorOrNullWhenTheDatabaseCannotOpenAndThrowsOtherErrors() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Robolectric.setupContentProvider(Failing.class, "failing");

        try (Cursor c = QueryUtils.queryContent(context, resolver, EbooksProvider.CONTENT_URI, null,
                null, null, null)) {
            assertEquals(0, c.getCount());
        }
        Uri base = Uri.parse("content://failing");
        assertNull(QueryUtils.queryContent(context, resolver,
                Uri.withAppendedPath(base, "unable to open database file"), null, null, null, null));
        try {
            QueryUtils.queryContent(context, resolver, Uri.withAppendedPath(base, "disk is full"),
                    null, null, null, null);
            fail("other SQLite error swallowed");
        } catch (SQLiteException expected) {
            assertEquals("disk is full", expected.getMessage());
        }
    }
}
