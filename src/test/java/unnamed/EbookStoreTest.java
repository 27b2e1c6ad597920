package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EbookStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private PcClient pc;

    @Before
    public void setUp() throws Exception {
        pc = PcClient.worker(context);
    }

    @After
    public void tearDown() throws Exception {
        pc.close();
    }

    private String file(String name, int size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f.getPath();
    }

    private int add(String name, int size) throws Exception {
        PcClient.Reply r = pc.send("EO", "Book", file(name, size), 0, "shelf");
        assertEquals(ResultCode.SUCCESS, r.code);
        return r.integer(0);
    }

    @Test
    public void addStoresTheFileAsARecord() throws Exception {
        int id = add("a.txt", 7);
        PcClient.Reply r = pc.send("ES", id);
        assertEquals(ResultCode.SUCCESS, r.code);
        assertEquals(id, r.integer(0));
        assertEquals("Book", r.string(1));
        assertEquals(".txt", r.string(2));
        assertEquals(7, r.longValue(3));
        assertEquals(new File(tmp.getRoot(), "a.txt").getPath(), r.string(4));
        assertEquals(0, r.integer(5));
        assertEquals("shelf", r.string(6));
        assertTrue(r.longValue(7) > 0);
        assertEquals(0, r.integer(10));
    }

    @Test
    public void addTakesTheNineEndingsAnExistingFileAndEachPathOnce() throws Exception {
        for (String end : new String[] {"txt", "chm", "pdf", "ceb", "umd", "pdg", "jar", "pdb", "stk"}) {
            add("b." + end, 1);
        }
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EO", "x", file("b.doc", 1), 0, null).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EO", "x", null, 0, null).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EO", "x", file("c.txt", 1), 0).code);
        assertEquals(ResultCode.FAILED, pc.send("EO", "x", tmp.getRoot() + "/none.txt", 0, null).code);
        assertEquals(ResultCode.FAILED, pc.send("EO", "x", file("b.pdf", 1), 0, null).code);
        assertEquals(9, pc.send("EI").integer(0));
    }

    @Test
    public void listGivesTheRecordsAfterAnIdUpToCount() throws Exception {
        int first = add("1.txt", 1);
        int second = add("2.txt", 2);
        int third = add("3.txt", 3);
        PcClient.Reply r = pc.send("ER", first, 1);
        assertEquals(ResultCode.SUCCESS, r.code);
        assertEquals(1, r.integer(0));
        assertEquals(1 + 11, r.items.size());
        assertEquals(second, r.integer(1));
        r = pc.send("ER", first, 5);
        assertEquals(2, r.integer(0));
        assertEquals(third, r.integer(12));
    }

    @Test
    public void idsCountAndTotalSizeLeaveMarkedRecordsOut() throws Exception {
        int a = add("a.txt", 10);
        int b = add("b.txt", 20);
        add("c.txt", 30);
        pc.send("EC", b, 0);
        PcClient.Reply ids = pc.send("EB");
        assertEquals(2, ids.integer(0));
        assertEquals(a, ids.integer(1));
        assertEquals(2, pc.send("EI").integer(0));
        assertEquals(40, pc.send("EA").longValue(0));
    }

    @Test
    public void deleteMarksTheRecordOrErasesRecordAndFile() throws Exception {
        int kept = add("kept.txt", 1);
        int gone = add("gone.txt", 1);
        assertEquals(ResultCode.SUCCESS, pc.send("EC", kept, 0).code);
        assertEquals(-1, pc.send("ES", kept).integer(5));
        assertTrue(new File(tmp.getRoot(), "kept.txt").exists());
        assertEquals(ResultCode.SUCCESS, pc.send("EC", gone, 1).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("ES", gone).code);
        assertFalse(new File(tmp.getRoot(), "gone.txt").exists());
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EC", gone, 1).code);
    }

    @Test
    public void updateWritesFieldsAndDatesGivenAsText() throws Exception {
        int id = add("u.txt", 1);
        PcClient.Reply r = pc.send("EM", id, "New", ".pdf", 0, null, 0, "mine",
                "2020-01-02 03:04:05", null, "2021-01-01 00:00:00", 4);
        assertEquals(ResultCode.SUCCESS, r.code);
        r = pc.send("ES", id);
        assertEquals("New", r.string(1));
        assertEquals(".pdf", r.string(2));
        assertEquals("mine", r.string(6));
        assertEquals(ByteUtils.parseDate("2020-01-02 03:04:05").getTime(), r.longValue(7));
        assertEquals(0, r.longValue(8));
        assertEquals(ByteUtils.parseDate("2021-01-01 00:00:00").getTime(), r.longValue(9));
        assertEquals(4, r.integer(10));
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EM", id + 1, "New", ".pdf", 0, null, 0,
                "mine", null, null, null, 4).code);
    }

    @Test
    public void readOnceMoreCountsAndDatesTheRead() throws Exception {
        int id = add("r.txt", 1);
        assertEquals(ResultCode.SUCCESS, pc.send("ED", id).code);
        assertEquals(ResultCode.SUCCESS, pc.send("ED", id).code);
        PcClient.Reply r = pc.send("ES", id);
        assertEquals(2, r.integer(10));
        assertTrue(r.longValue(9) > 0);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("ED", id + 1).code);
    }

    @Test
    public void touchSetsTheModifiedDate() throws Exception {
        int id = add("t.txt", 1);
        assertEquals(ResultCode.SUCCESS, pc.send("EE", id).code);
        assertTrue(pc.send("ES", id).longValue(8) > 0);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EE", id + 1).code);
    }

    @Test
    public void scanAddsEachEbookBelowTheFolderOnce() throws Exception {
        int known = add("top.txt", 1);
        file("sub/deep/One.pdf", 5);
        file("sub/Two.umd", 6);
        file("sub/skip.doc", 7);
        String root = tmp.getRoot().getPath();
        assertEquals(ResultCode.SUCCESS, pc.send("EF", root).code);
        assertEquals(ResultCode.SUCCESS, pc.send("EF", root).code);
        PcClient.Reply ids = pc.send("EB");
        assertEquals(3, ids.integer(0));
        assertEquals(known, ids.integer(1));
        Map<String, PcClient.Reply> found = new HashMap<>();
        for (int i = 2; i <= 3; i++) {
            PcClient.Reply r = pc.send("ES", ids.integer(i));
            found.put(r.string(1), r);
            assertEquals(5, r.integer(5));
        }
        assertEquals(root + "/sub/deep/one.pdf", found.get("One").string(4));
        assertEquals(6, found.get("Two").longValue(3));
        assertEquals(".umd", found.get("Two").string(2));
        assertEquals(ResultCode.SUCCESS, pc.send("EF", root + "/missing").code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("EF", (Object) null).code);
    }
}
