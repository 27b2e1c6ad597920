package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.MediaStore;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PcClient pc;

    @Before
    public void setUp() throws IOException {
        StandIns.install();
        pc = PcClient.worker(context);
    }

    @After
    public void tearDown() throws IOException {
        pc.close();
    }

    private PcClient.Reply ok(String tag, Object... args) throws IOException {
        PcClient.Reply reply = pc.send(tag, args);
        assertEquals(tag, ResultCode.SUCCESS, reply.code);
        return reply;
    }

    private int code(String tag, Object... args) throws IOException {
        return pc.send(tag, args).code;
    }

    /** C2: a contact with one phone, one contact method and one organization. */
    private int add(String name) throws IOException {
        return ok("C2", name, null, null, null, "notes " + name, 0, 1, 1, 1,
                2, null, "555-" + name, 1, 0, "home", null, name + "@x.org",
                1, null, "Acme", "CEO").integer(0);
    }

    @Test
    public void managesAContactAndItsDetails() throws Exception {
        int id = add("Ann");
        assertEquals(1, ok("CA", id).integer(2)); // joined My Contacts
        PcClient.Reply c = ok("C9", id);
        assertEquals("Ann", c.string(1));
        assertEquals("notes Ann", c.string(5));
        assertEquals("555-Ann", c.string(19));
        assertEquals("home", c.string(24));
        assertEquals("Ann@x.org", c.string(26));
        assertEquals("Acme", c.string(31));
        int phoneId = c.integer(16), orgId = c.integer(28);

        ok("C3", id, "new notes");
        ok("CC", id);
        c = ok("C9", id);
        assertEquals("new notes", c.string(5));
        assertEquals(1, c.integer(6));
        ok("CI", id);
        assertEquals(0, ok("C9", id).integer(6));

        int phone = ok("C6", id, 0, "work", "777").integer(0);
        ok("Cc", phone, 1, "work", "888");
        c = ok("C9", id);
        assertEquals(2, c.integer(15));
        assertNull(c.string(22)); // a label only for type 0
        assertEquals("888", c.string(23));
        ok("Ch", phone);
        int method = ok("C7", id, 3, 0, "lbl", "aux", "im").integer(0);
        assertEquals("aux", ok("C9", id).string(31));
        ok("Cd", method, 1, 0, "lbl", "aux", "im2");
        c = ok("C9", id);
        assertNull(c.string(31)); // aux data only for kind 3
        assertEquals("im2", c.string(32));
        ok("Ci", method);
        int org = ok("C8", id, 0, "lab", "Co", "T").integer(0);
        ok("Ce", org, 1, "lab", "Co2", "T2");
        assertEquals("Co2", ok("C9", id).string(36));
        ok("Cj", org);

        // Ca: rows matched by position, extra ones inserted, left-over ones deleted.
        ok("Ca", id, "Ann B", null, null, null, null, 1, 0, 0, 0, 0, 0, 7, 0, 0,
                2, 0, 2, null, "1", 0, 0, "cell", "2", 0, 1, 0, 1, null, "Beta", "Dev");
        c = ok("C9", id);
        assertEquals("Ann B", c.string(1));
        assertNull(c.string(5));
        assertEquals(1, c.integer(6));
        assertEquals(7, c.integer(12));
        assertEquals(phoneId, c.integer(16));
        assertEquals("1", c.string(19));
        assertEquals("cell", c.string(22));
        assertEquals(0, c.integer(24));
        assertEquals(orgId, c.integer(26));
        assertEquals("Beta", c.string(29));

        ok("Cb", id, "Bo", null, null, null, "nb", 0, 0, 0, 0, 0, 0, 3, 99);
        c = ok("C9", id);
        assertEquals("Bo", c.string(1));
        assertEquals("nb", c.string(5));
        assertEquals(0, c.integer(6));
        assertEquals(99, c.integer(13));

        PcClient.Reply many = ok("C4", 2, "X", null, null, null, null, 1, 1, 0, 0, 2, null, "9",
                "Y", null, null, null, null, 0, 0, 0, 0);
        assertEquals(2, many.integer(0));
        assertEquals("9", ok("C9", many.integer(1)).string(19));
        assertEquals(1, ok("CA", many.integer(2)).integer(2));
        int z = ok("C5", "Z", null, null, null, "zn", 0).integer(0);
        assertEquals(1, ok("CA", z).integer(2));
        ok("Cf", z);
        assertEquals(ResultCode.FAILURE, code("Cf", z));
        assertEquals(ResultCode.INVALID_PARAMETER, code("C9", z));
        assertEquals(3, ok("Ck").integer(0));
        ok("Cg");
        assertEquals(0, ok("Ck").integer(0));
    }

    @Test
    public void browsesContactsByCountIdsPagesAndAll() throws Exception {
        int a = add("A"), b = add("B"), c = add("C");
        assertEquals(3, ok("Ck").integer(0));
        PcClient.Reply ids = ok("Cl");
        assertEquals(3, ids.integer(0));
        assertEquals(c, ids.integer(3));

        PcClient.Reply page = ok("Cm", a, 1); // the page after a
        assertEquals(1, page.integer(1));
        assertEquals(b, page.integer(2));
        assertEquals("B\0", page.string(3)); // text read as a blob keeps its NUL, as on a device
        assertEquals(3, page.integer(10)); // phone, contact method, organization
        assertEquals(4, page.integer(12));
        assertEquals("555-B\0", page.string(16));

        PcClient.Reply all = ok("Cn");
        assertEquals(3, all.integer(0));
        assertEquals(b, all.integer(1 + 33)); // 33 items per contact with one of each
        assertEquals("555-B", all.string(34 + 19));
        assertEquals("CEO", all.string(67 + 32));
    }

    @Test
    public void managesGroupsAndMemberships() throws Exception {
        int p = add("P"), q = add("Q");
        int g = ok("CB", "Friends", null).integer(0);
        PcClient.Reply two = ok("CF", 2, "G2", null, "G3", "n3");
        int g2 = two.integer(1), g3 = two.integer(2);
        ok("CS", g2, "Work", "n2");
        ok("CU", p, g);
        ok("CU", p, g);
        ok("CR", 1, g2, 2, p, q);
        PcClient.Reply details = ok("CN", g2);
        assertEquals("Work", details.string(1));
        assertEquals("n2", details.string(2));
        assertEquals(2, details.integer(6));
        assertEquals(q, details.integer(8));
        PcClient.Reply groups = ok("CP");
        assertEquals(4, groups.integer(1));
        assertEquals("Contacts\0", groups.string(5));
        assertEquals(5, groups.integer(18)); // p and q in My Contacts, p in g, p and q in g2
        PcClient.Reply names = ok("CJ");
        assertEquals(4, names.integer(0));
        assertEquals("Friends\0", names.string(5));
        ok("CL", p, g);
        assertEquals(2, ok("CA", p).integer(1));

        // Cr: user groups follow the list; My Contacts and "Starred in Android" stay as they are.
        int starred = ok("CB", "Starred in Android", null).integer(0);
        ok("CU", p, starred);
        ok("Cr", p, 2, g3, 1);
        PcClient.Reply mine = ok("CA", p);
        assertEquals(3, mine.integer(1));
        assertEquals(1, mine.integer(2));
        assertEquals(starred, mine.integer(3));
        assertEquals(g3, mine.integer(4));

        ok("CG", g2);
        assertEquals(ResultCode.NOT_FOUND, code("CN", g2));
        assertEquals(1, ok("CA", q).integer(1));
    }

    @Test
    public void setsGetsAndDeletesPhotosWithTheirLengthInListings() throws Exception {
        int a = add("A"), b = add("B");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        ok("Cq", b, jpeg);
        assertArrayEquals(jpeg, ok("Co", b).items.get(0));
        assertEquals(5, ok("C9", b).integer(14));
        PcClient.Reply page = ok("Cm", 0, 10);
        assertEquals(1, page.integer(19)); // first entry: index 1, kind 3 (photo), length 5
        assertEquals(3, page.integer(20));
        assertEquals(5, page.integer(21));

        // With a's photo row gone, photos no longer line up with contacts by position.
        ok("C0", 1, 7, a);
        assertEquals(5, ok("Cn").integer(34 + 14));

        ok("Cp", b);
        assertEquals(ResultCode.NOT_FOUND, code("Co", b));
        assertEquals(0, ok("C9", b).integer(14));
    }

    @Test
    public void setsGetsAndClearsRingtones() throws Exception {
        int p = add("P");
        int ext = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Ringtones/bell.mp3");
        int in = media(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "/system/media/audio/ding.ogg");
        ok("CE", p, ext, 1);
        PcClient.Reply tone = ok("CD", p);
        assertEquals(ext, tone.integer(0));
        assertEquals(1, tone.integer(1));
        assertEquals(ext, ok("C9", p).integer(7));
        ok("CE", p, in, 0);
        tone = ok("CD", p);
        assertEquals(in, tone.integer(0));
        assertEquals(0, tone.integer(1));
        ok("CH", p);
        assertEquals(0, ok("CD", p).integer(0));

        ContentValues tone2 = new ContentValues();
        tone2.put(Contacts.People.CUSTOM_RINGTONE, "content://settings/system/ringtone");
        context.getContentResolver().update(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "" + p), tone2, null, null);
        assertEquals(0, ok("Cn").integer(8)); // no media id in the URI: sent as 0

        ok("CE", p, 999, 1);
        assertEquals(ResultCode.NOT_FOUND, code("CD", p));
        assertEquals(ResultCode.INVALID_PARAMETER, code("CE", 999, ext, 1));
    }

    private int media(Uri volume, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        return Integer.parseInt(context.getContentResolver().insert(volume, values).getLastPathSegment());
    }

    @Test
    public void runsBatchOperationsAndStopsAtAMalformedOne() throws Exception {
        int p = add("P");
        PcClient.Reply c = ok("C9", p);
        ok("C0", 6,
                2, p, "Q", "qn", 1, 0, 0, // contact update
                6, p, new byte[] {9, 9}, // photo update
                9, p, 0, 1, null, "42", // phone insert
                15, p, c.integer(21), // contact method delete
                18, p, c.integer(28), 1, null, "NewCo", "Boss", // organization update
                1, 0, "New", null, 0, 0, 0); // contact insert
        c = ok("C9", p);
        assertEquals("Q", c.string(1));
        assertEquals("qn", c.string(5));
        assertEquals(1, c.integer(6));
        assertEquals(2, c.integer(14));
        assertEquals(2, c.integer(15));
        assertEquals("42", c.string(23));
        assertEquals(0, c.integer(24));
        assertEquals("NewCo", c.string(29));
        assertEquals(2, ok("Ck").integer(0));

        assertEquals(ResultCode.FAILURE, code("C0", 2, 1, 0, "R", null, 0, 0, 0, 1, 0, new byte[] {(byte) 0xff}));
        assertEquals(3, ok("Ck").integer(0)); // the operation before it stays applied
        assertEquals(ResultCode.FAILURE, code("C0"));
        ok("C1", 3, 0);
        assertEquals(0, ok("Ck").integer(0));
    }

    @Test
    public void refusesShortRequestsAndBadValues() throws Exception {
        for (String tag : new String[] {"C2", "C3", "C5", "C6", "C7", "C8", "C9", "Ca", "Cb", "Cc",
                "Cd", "Ce", "Cf", "CA", "CB", "CU", "CE", "CH", "Cm", "Co", "Cq", "Cr"}) {
            assertEquals(tag, ResultCode.INVALID_PARAMETER, code(tag));
        }
        int p = add("P");
        assertEquals(ResultCode.INVALID_PARAMETER, code("C3", p, null));
        assertEquals(ResultCode.NOT_FOUND, code("C3", 999, "x"));
        assertEquals(ResultCode.INVALID_PARAMETER, code("CC", 999));
        assertEquals(ResultCode.INVALID_PARAMETER, code("CU", p, 999));
        assertEquals(ResultCode.INVALID_PARAMETER, code("Cr", p, 2, 1));
        assertEquals(ResultCode.INVALID_PARAMETER, code("Cm", 0, 0));
        assertEquals(ResultCode.INVALID_PARAMETER, code("Cq", p, null));
        assertEquals(ResultCode.INVALID_PARAMETER, code("Cb", 999, "n", null, null, null, null,
                0, 0, 0, 0, 0, 0, 0, 0));
    }
}
