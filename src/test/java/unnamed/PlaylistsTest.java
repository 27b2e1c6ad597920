package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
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

    /** Creates a playlist as a PC does (PG) and gives its id. */
    private int create(String name, Integer... audioIds) throws Exception {
        List<Object> args = new ArrayList<>();
        args.add(name);
        args.add(audioIds.length);
        for (Integer id : audioIds) args.add(id);
        PcClient.Reply reply = pc.send("PG", args.toArray());
        assertEquals(ResultCode.SUCCESS, reply.code);
        return reply.integer(0);
    }

    /** The stored members of an external playlist: audio id, play order, in insert order. */
    private String members(int playlistId) {
        return rows(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                "audio_id", "play_order");
    }

    private String rows(Uri uri, String... columns) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver.query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) sb.append(i == 0 ? "" : ":").append(c.getString(i));
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void createStoresNameAndMembersSkippingIdsBelowOne() throws Exception {
        int id = create("Road", 7, 0, 9);
        assertTrue(id > 0);
        assertEquals("Road", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
        assertEquals("7:1 9:3", members(id)); // play order follows the position sent
    }

    @Test
    public void listAllGivesEachPlaylistWithItsMembers() throws Exception {
        int road = create("Road", 7, 9);
        int empty = create("Empty");
        PcClient.Reply reply = pc.send("PB");
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(2, reply.integer(0));
        assertEquals(road, reply.integer(1));
        assertNull(reply.string(2));
        assertEquals("Road", reply.string(3));
        String year = "" + Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(reply.string(4).startsWith(year));
        assertTrue(reply.string(5).startsWith(year));
        assertEquals(2, reply.integer(6));
        assertEquals(7, reply.integer(7));
        assertEquals(1, reply.integer(8));
        assertEquals(9, reply.integer(9));
        assertEquals(empty, reply.integer(11));
        assertEquals("Empty", reply.string(13));
        assertEquals(0, reply.integer(16));
        assertEquals(17, reply.items.size());
    }

    @Test
    public void getOneGivesItsRowOrNotFound() throws Exception {
        int id = create("Road");
        PcClient.Reply reply = pc.send("PC", id);
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(5, reply.items.size());
        assertEquals(id, reply.integer(0));
        assertEquals("Road", reply.string(2));

        reply = pc.send("PC", id + 1);
        assertEquals(ResultCode.NOT_FOUND, reply.code);
        assertEquals(0, reply.items.size());
    }

    @Test
    public void systemListsAreSelectedByFlags() throws Exception {
        int favorite = create("Favorite List");
        int deflt = create("Default List");
        int recent = create("Recent Add");
        create("Road");
        PcClient.Reply reply = pc.send("PD", 0);
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(3, reply.integer(0));
        assertEquals(16, reply.items.size());
        int[] ids = {favorite, deflt, recent};
        String[] names = {"Favorite List", "Default List", "Recent Add"};
        for (int flags = 1; flags <= 3; flags++) {
            reply = pc.send("PD", flags);
            assertEquals(ResultCode.SUCCESS, reply.code);
            assertEquals(1, reply.integer(0));
            assertEquals(ids[flags - 1], reply.integer(1));
            assertEquals(names[flags - 1], reply.string(3));
        }
        assertEquals(ResultCode.FAILED, pc.send("PD", 4).code);
    }

    @Test
    public void membersOfExternalAndInternalPlaylists() throws Exception {
        int id = create("Road", 7, 9);
        PcClient.Reply reply = pc.send("PE", id, 1);
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(2, reply.integer(0));
        assertEquals(7, reply.integer(1));
        assertEquals(9, reply.integer(3));

        ContentValues values = new ContentValues();
        values.put("audio_id", 4);
        values.put("play_order", 2);
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("internal", 3), values);
        reply = pc.send("PE", 3, 0);
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(1, reply.integer(0));
        assertEquals(4, reply.integer(1));
        assertEquals(2, reply.integer(2));
    }

    @Test
    public void renameStoresTheNewNameOrFails() throws Exception {
        int id = create("Road");
        assertEquals(ResultCode.SUCCESS, pc.send("PI", id, "Trip").code);
        assertEquals("Trip", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
        assertEquals(ResultCode.QUERY_FAILED, pc.send("PI", id + 1, "Gone").code);
        assertEquals(ResultCode.FAILED, pc.send("PI", id, "").code);
        assertEquals("Trip", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
    }

    @Test
    public void deleteRemovesPlaylistAndMembersThenFailsForIt() throws Exception {
        int id = create("Road", 7, 9);
        int kept = create("Kept", 5);
        assertEquals(ResultCode.SUCCESS, pc.send("PA", id).code);
        assertEquals("Kept", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
        assertEquals("", members(id));
        assertEquals("5:1", members(kept));
        assertEquals(ResultCode.QUERY_FAILED, pc.send("PA", id).code);
    }

    @Test
    public void addStoresMembersAlsoIntoAnEmptyPlaylist() throws Exception {
        int id = create("Road");
        assertEquals(ResultCode.SUCCESS, pc.send("PU", id, 2, 7, 1, 9, 2).code);
        assertEquals("7:1 9:2", members(id));
        assertEquals(ResultCode.SUCCESS, pc.send("PU", id, 1, 4, 3).code);
        assertEquals("7:1 9:2 4:3", members(id));
    }

    @Test
    public void replaceSwapsTheMembers() throws Exception {
        int id = create("Road", 7, 9);
        int other = create("Other", 5);
        assertEquals(ResultCode.SUCCESS, pc.send("PF", id, 2, 4, 6).code);
        assertEquals("4:null 6:null", members(id));
        assertEquals(ResultCode.SUCCESS, pc.send("PF", id, 0).code);
        assertEquals("", members(id));
        assertEquals("5:1", members(other));
    }

    @Test
    public void clearEmptiesThePlaylistAndFailsWhenAlreadyEmpty() throws Exception {
        int id = create("Road", 7, 9);
        int other = create("Other", 5);
        assertEquals(ResultCode.SUCCESS, pc.send("PS", id).code);
        assertEquals("", members(id));
        assertEquals("5:1", members(other));
        assertEquals(ResultCode.QUERY_FAILED, pc.send("PS", id).code);
    }

    @Test
    public void countChecksRejectShortOrMismatchedRequestsAndStoreNothing() throws Exception {
        int id = create("Road", 7);
        assertEquals(ResultCode.FAILED, pc.send("PG", "Trip", 2, 7).code);
        assertEquals(ResultCode.FAILED, pc.send("PG", "", 0).code);
        assertEquals(ResultCode.FAILED, pc.send("PG", "Trip").code);
        assertEquals(ResultCode.FAILED, pc.send("PU", id, 2, 4, 1, 6).code);
        assertEquals(ResultCode.FAILED, pc.send("PU", id, -1).code);
        assertEquals(ResultCode.FAILED, pc.send("PF", id, 2, 4).code);
        assertEquals(ResultCode.FAILED, pc.send("PF", id, -1).code);
        assertEquals("Road", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
        assertEquals("7:1", members(id));
        for (String tag : new String[] {"PA", "PC", "PD", "PS", "PU", "PF"}) {
            assertEquals(tag, ResultCode.FAILED, pc.send(tag).code);
        }
        for (String tag : new String[] {"PE", "PI"}) {
            assertEquals(tag, ResultCode.FAILED, pc.send(tag, id).code);
        }
        assertEquals("Road", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name"));
    }
}
