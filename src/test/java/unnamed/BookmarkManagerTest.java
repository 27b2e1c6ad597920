package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PcClient pc;

    @Before
    public void setUp() throws Exception {
        StandIns.install();
        pc = PcClient.worker(context);
    }

    @After
    public void tearDown() throws Exception {
        pc.close();
    }

    private int add(String title, String url) throws Exception {
        PcClient.Reply r = pc.send("BC", title, url, new byte[] {1, 2});
        assertEquals(ResultCode.SUCCESS, r.code);
        return r.integer(0);
    }

    /** A title or url as the list sends it: the stored text with the NUL a cursor blob ends in. */
    private static String text(String s) {
        return s + "\0";
    }

    @Test
    public void listGivesTheBookmarksAndLeavesHistoryOut() throws Exception {
        ContentValues history = new ContentValues();
        history.put(Browser.BookmarkColumns.URL, "http://visited.example");
        history.put(Browser.BookmarkColumns.BOOKMARK, 0);
        context.getContentResolver().insert(Browser.BOOKMARKS_URI, history);
        int id = add("Home", "http://home.example");

        PcClient.Reply r = pc.send("BA");
        assertEquals(ResultCode.SUCCESS, r.code);
        assertEquals(1, r.integer(0));
        assertEquals(6, r.items.size());
        assertEquals(id, r.integer(1));
        assertEquals(text("Home"), r.string(2));
        assertEquals(text("http://home.example"), r.string(3));
        assertEquals(0, r.integer(4));
        assertArrayEquals(new byte[] {1, 2}, r.items.get(5));
    }

    @Test
    public void addOneGivesItsIdAndRefusesAnEmptyTitleOrUrl() throws Exception {
        int id = add("Home", "http://home.example");
        assertEquals(id, pc.send("BA").integer(1));
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("BC", null, "http://a.example", null).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("BC", "A", "", null).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("BC", "A", "http://a.example").code);
        assertEquals(1, pc.send("BA").integer(0));
    }

    @Test
    public void addManyGivesAnIdPerEntryAndZeroForARefusedOne() throws Exception {
        PcClient.Reply r = pc.send("BD", 3, "A", "http://a.example", null, "B", null, null,
                "C", "http://c.example", new byte[] {7});
        assertEquals(ResultCode.SUCCESS, r.code);
        assertEquals(3, r.integer(0));
        assertEquals(0, r.integer(2));
        PcClient.Reply list = pc.send("BA");
        assertEquals(2, list.integer(0));
        assertEquals(r.integer(1), list.integer(1));
        assertEquals(r.integer(3), list.integer(6));
        assertEquals(text("http://c.example"), list.string(8));
    }

    @Test
    public void updateChangesTitleUrlAndVisitsOfAKnownId() throws Exception {
        int id = add("Old", "http://old.example");
        assertEquals(ResultCode.SUCCESS, pc.send("BB", id, "New", "http://new.example", 5).code);
        PcClient.Reply r = pc.send("BA");
        assertEquals(text("New"), r.string(2));
        assertEquals(text("http://new.example"), r.string(3));
        assertEquals(5, r.integer(4));
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("BB", id + 1, "X", "http://x.example", 0).code);
    }

    @Test
    public void deleteRemovesAKnownIdOnly() throws Exception {
        int id = add("Gone", "http://gone.example");
        assertEquals(ResultCode.SUCCESS, pc.send("BE", id).code);
        assertEquals(0, pc.send("BA").integer(0));
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("BE", id).code);
    }

    @Test
    public void clearRemovesEveryBookmarkAndKeepsHistory() throws Exception {
        ContentValues history = new ContentValues();
        history.put(Browser.BookmarkColumns.URL, "http://visited.example");
        context.getContentResolver().insert(Browser.BOOKMARKS_URI, history);
        add("A", "http://a.example");
        add("B", "http://b.example");
        assertEquals(ResultCode.SUCCESS, pc.send("BF").code);
        assertEquals(0, pc.send("BA").integer(0));
        try (Cursor rows = context.getContentResolver().query(Browser.BOOKMARKS_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
