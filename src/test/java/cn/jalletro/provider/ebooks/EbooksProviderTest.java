package cn.jalletro.provider.ebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EbooksProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues book(String name, int kind) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("kind", kind);
        return values;
    }

    @Test
    public void otherAppsQueryInsertUpdateAndDeleteTheTableAndOneRow() {
        Uri a = resolver.insert(EbooksProvider.CONTENT_URI, book("A", 1));
        Uri b = resolver.insert(EbooksProvider.CONTENT_URI, book("B", 2));
        assertEquals(ContentUris.withAppendedId(EbooksProvider.CONTENT_URI, 2), b);

        try (Cursor c = resolver.query(b, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("B", c.getString(c.getColumnIndex("name")));
            assertNull(c.getString(c.getColumnIndex("label")));
        }
        try (Cursor c = resolver.query(EbooksProvider.CONTENT_URI, new String[] {"name"}, "kind > ?",
                new String[] {"0"}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("A", c.getString(0));
        }

        assertEquals(0, resolver.update(a, book("A2", 1), "kind = ?", new String[] {"9"}));
        assertEquals(1, resolver.update(a, book("A2", 1), null, null));
        assertEquals(1, resolver.update(EbooksProvider.CONTENT_URI, book("B2", 3), "name = ?",
                new String[] {"B"}));
        assertEquals(0, resolver.delete(a, "kind = ?", new String[] {"9"}));
        assertEquals(1, resolver.delete(a, null, null));
        try (Cursor c = resolver.query(EbooksProvider.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("B2", c.getString(c.getColumnIndex("name")));
        }
        assertEquals(1, resolver.delete(EbooksProvider.CONTENT_URI, null, null));
    }

    @Test
    public void typesAndTheUnsupportedUri() {
        assertEquals("vnd.android.cursor.dir/vnd.jalletro.android.EBOOKS",
                resolver.getType(EbooksProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.jalletro.android.EBOOKS",
                resolver.getType(Uri.withAppendedPath(EbooksProvider.CONTENT_URI, "3")));
        Uri other = Uri.withAppendedPath(EbooksProvider.CONTENT_URI, "x");
        Runnable[] calls = {
            () -> resolver.getType(other),
            () -> resolver.insert(Uri.withAppendedPath(EbooksProvider.CONTENT_URI, "3"), book("C", 1)),
            () -> resolver.update(other, book("C", 1), null, null),
            () -> resolver.delete(other, null, null),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail("unsupported uri accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
