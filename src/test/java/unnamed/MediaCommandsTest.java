package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.SettingsSystemStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsSystemStandIn.class)
public class MediaCommandsTest {
    private static final Uri EXT = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri INT = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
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

    /** Adds a media row from column, value pairs; returns its id. */
    private int add(Uri table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return Integer.parseInt(resolver.insert(table, values).getLastPathSegment());
    }

    /** An external audio row for a new file of that name with the given flag columns set to 1. */
    private int audio(String name, long size, String... flags) throws Exception {
        File file = tmp.newFile(name);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", name);
        values.put("_size", size);
        for (String flag : flags) values.put(flag, 1);
        return Integer.parseInt(resolver.insert(EXT, values).getLastPathSegment());
    }

    private String column(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A text item read from a text column as a blob: UTF-8 with the column's NUL terminator. */
    private static String text(PcClient.Reply r, int i) {
        return new String(r.items.get(i)).replace("\0", "");
    }

    /** The ids of the reply's records: a count at 0, then records of step items from first. */
    private static int[] ids(PcClient.Reply r, int first, int step) {
        int[] ids = new int[r.integer(0)];
        for (int k = 0; k < ids.length; k++) ids[k] = r.integer(first + k * step);
        return ids;
    }

    private int flags(int id, int external) throws Exception {
        return pc.send("MD", id, external).integer(14);
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    @Test
    public void listAndReadAudio() throws Exception {
        audio("ring.mp3", 100, "is_ringtone");
        int music = audio("song.mp3", 200, "is_music");
        audio("beep.ogg", 400, "is_alarm", "is_notification");
        add(INT, "_data", "/system/media/x.ogg", "is_ringtone", 1);

        PcClient.Reply r = pc.send("MI", 0, 1, 3);
        assertEquals(ResultCode.SUCCESS, r.code);
        assertEquals(2, r.integer(0));
        assertEquals(31, r.items.size());
        assertEquals(path("ring.mp3"), text(r, 2));
        assertEquals(1, r.integer(15));
        assertEquals(music, r.integer(16));
        assertEquals(200, r.longValue(19));
        assertEquals(2, r.integer(30));
        assertEquals(1, pc.send("MI", 1, 1, 3).integer(0));

        r = pc.send("MC", 0, 10, 1, 0);
        assertEquals(3, r.integer(0));
        assertEquals(music + 1, r.integer(1));
        assertEquals(music, r.integer(16));

        r = pc.send("MM", 1);
        assertEquals(4, r.items.size());
        assertEquals(music, r.integer(2));
        assertEquals(3, pc.send("MF", 1).integer(0));
        assertEquals(1, pc.send("MF", 0).integer(0));
        assertEquals(1, pc.send("MS", 8, 1).integer(0));
        assertEquals(200, pc.send("MO", 1, 2).longValue(0));

        r = pc.send("MD", music, 1);
        assertEquals(15, r.items.size());
        assertEquals(path("song.mp3"), r.string(1));
        assertEquals("song.mp3", r.string(4));
        r = pc.send("MA", path("song.mp3"), 1);
        assertEquals(music, r.integer(0));
        assertEquals(2, r.integer(14));
        assertEquals(path("song.mp3"), pc.send("MG", music, 1).string(0));
    }

    @Test
    public void changeAudio() throws Exception {
        int a = audio("a.mp3", 10, "is_music");
        int b = audio("b.mp3", 10, "is_music");
        Uri aUri = Uri.withAppendedPath(EXT, "" + a);
        Uri bUri = Uri.withAppendedPath(EXT, "" + b);

        assertEquals(ResultCode.SUCCESS, pc.send("MH", a, 1, 8).code);
        assertEquals("1", column(aUri, "is_notification"));
        assertEquals(ResultCode.SUCCESS, pc.send("MN", path("b.mp3"), 4).code);
        assertEquals("1", column(bUri, "is_alarm"));
        assertEquals(ResultCode.SUCCESS, pc.send("MJ", b, 1).code);
        assertEquals("1", column(bUri, "is_ringtone"));
        assertEquals("0", column(bUri, "is_alarm"));

        Object[] record = pc.send("MD", a, 1).items.toArray();
        record[2] = "Name";
        record[4] = "Title";
        record[5] = "audio/ogg";
        record[14] = ByteUtils.intToBytes(18);
        assertEquals(ResultCode.SUCCESS, pc.send("MK", record).code);
        PcClient.Reply r = pc.send("MD", a, 1);
        assertEquals("Name", r.string(2));
        assertEquals("Title", r.string(4));
        assertEquals("audio/ogg", r.string(5));
        assertEquals(18, r.integer(14));

        assertEquals(ResultCode.SUCCESS, pc.send("MT", a).code);
        assertFalse(new File(path("a.mp3")).exists());
        assertNull(column(aUri, "_id"));
    }

    @Test
    public void scanFileAddsItToTheStore() throws Exception {
        File file = tmp.newFile("tune.mp3");
        Files.write(file.toPath(), new byte[123]);
        assertEquals(ResultCode.SUCCESS, pc.send("MR", file.getAbsolutePath()).code);
        shadowOf(Looper.getMainLooper()).idle();

        PcClient.Reply r = pc.send("MA", file.getAbsolutePath(), 1);
        assertEquals(ResultCode.SUCCESS, r.code);
        assertEquals(123, r.longValue(3));
        assertEquals("tune", r.string(4));
        assertEquals("audio/mpeg", r.string(5));
        assertEquals(2, r.integer(14));
        assertEquals(ResultCode.FAILED, pc.send("MR", path("none.mp3")).code);
    }

    @Test
    public void albumsAndAlbumArt() throws Exception {
        Uri albums = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        add(albums, "album", "Blue", "artist", "Ann", "album_art", "/art/blue.jpg");
        add(albums, "album", "Red", "artist", "Bob", "album_art", "/art/red.jpg");

        PcClient.Reply r = pc.send("MB", 1);
        assertEquals(2, r.integer(0));
        assertEquals("Red", r.string(4));
        assertEquals("Bob", r.string(5));
        assertEquals("/art/red.jpg", r.string(6));
        assertEquals(0, pc.send("MB", 0).integer(0));

        assertEquals("/art/blue.jpg", pc.send("ML", 1, "Blue", "Ann").string(0));
        assertEquals(ResultCode.NOT_FOUND, pc.send("ML", 1, "Blue", "Bob").code);
    }

    @Test
    public void videoIdByPath() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        int id = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", clip.getAbsolutePath());
        assertEquals(id, pc.send("ME", clip.getAbsolutePath()).integer(0));
        assertEquals(ResultCode.NOT_FOUND, pc.send("ME", tmp.newFile("other.mp4").getAbsolutePath()).code);
    }

    @Test
    public void defaultRingtones() throws Exception {
        int ring = audio("ring.ogg", 1, "is_ringtone");
        int alarm = audio("alarm.ogg", 1, "is_alarm");
        int chime = add(INT, "_data", "/system/chime.ogg", "mime_type", "audio/ogg");

        assertEquals(ResultCode.SUCCESS, pc.send("M0", ring, 1, 1).code);
        assertEquals(ResultCode.SUCCESS, pc.send("M0", chime, 2, 0).code);
        assertEquals(ResultCode.SUCCESS, pc.send("M1", path("alarm.ogg"), 4).code);
        assertEquals(EXT + "/" + ring, Settings.System.getString(resolver, Settings.System.RINGTONE));

        PcClient.Reply r = pc.send("M2", 1);
        assertEquals(ring, r.integer(0));
        assertEquals(1, r.integer(1));
        r = pc.send("M2", 2);
        assertEquals(chime, r.integer(0));
        assertEquals(0, r.integer(1));
        r = pc.send("M2", 4);
        assertEquals(alarm, r.integer(0));
        assertEquals(1, r.integer(1));
    }

    @Test
    public void typeFiltersAndFlagBits() throws Exception {
        int r = audio("r.ogg", 1, "is_ringtone");
        int m = audio("m.mp3", 2, "is_music");
        int a = audio("a.ogg", 4, "is_alarm");
        int n = audio("n.ogg", 8, "is_notification");
        int p = audio("p.mp3", 16, "is_podcast");
        int am = audio("am.mp3", 32, "is_alarm", "is_music");

        assertArrayEquals(new int[] {r, n}, ids(pc.send("MI", 0, 1, 9), 1, 15));
        assertArrayEquals(new int[] {r, a, n, am}, ids(pc.send("MI", 0, 1, 13), 1, 15));
        assertArrayEquals(new int[] {p}, ids(pc.send("MI", 0, 1, 16), 1, 15));
        assertArrayEquals(new int[] {am}, ids(pc.send("MI", a, 1, 6), 1, 15));
        assertArrayEquals(new int[] {am, n, a}, ids(pc.send("MC", 0, 10, 1, 12), 1, 15));
        assertEquals(2, pc.send("MS", 6, 1).integer(0));
        assertEquals(2, pc.send("MS", 3, 1).integer(0));
        assertEquals(1, pc.send("MS", 16, 1).integer(0));
        assertEquals(36, pc.send("MO", 1, 4).longValue(0));
        assertEquals(63, pc.send("MO", 1, 3).longValue(0));
        assertEquals(16, pc.send("MO", 1, 16).longValue(0));

        assertEquals(ResultCode.SUCCESS, pc.send("MH", m, 1, 13).code);
        assertEquals(13, flags(m, 1));
        assertEquals(ResultCode.SUCCESS, pc.send("MJ", m, 22).code);
        assertEquals(22, flags(m, 1));
        assertEquals(ResultCode.SUCCESS, pc.send("MN", path("m.mp3"), -1).code);
        assertEquals(0, flags(m, 1));
    }

    @Test
    public void pagesGoBackFromAnIdAcrossGapsAndStopAtTheLimit() throws Exception {
        for (int id : new int[] {1, 2, 3, 200, 201, 202}) add(EXT, "_id", id, "is_ringtone", 1);
        add(EXT, "_id", 100, "is_music", 1);

        assertArrayEquals(new int[] {202, 201, 200, 3}, ids(pc.send("MC", 0, 4, 1, 1), 1, 15));
        assertArrayEquals(new int[] {2, 1}, ids(pc.send("MC", 3, 4, 1, 1), 1, 15));
        assertEquals(0, pc.send("MC", 1, 4, 1, 1).integer(0));
        assertEquals(0, pc.send("MC", 0, 4, 1, 16).integer(0));
        assertEquals(ResultCode.FAILED, pc.send("MC", 0, 0, 1, 1).code);
    }

    @Test
    public void externalAndInternalVolumes() throws Exception {
        int id = audio("e.mp3", 1, "is_music");
        assertEquals(id, add(INT, "_data", "/system/in.ogg", "title", "In"));

        assertEquals("In", pc.send("MD", id, 0).string(4));
        assertEquals("e.mp3", pc.send("MD", id, 1).string(4));
        assertEquals("/system/in.ogg", pc.send("MG", id, 0).string(0));
        assertEquals(ResultCode.SUCCESS, pc.send("MH", id, 0, 1).code);
        assertEquals(1, flags(id, 0));
        assertEquals(2, flags(id, 1));
        assertEquals(ResultCode.SUCCESS, pc.send("MT", id).code);
        assertEquals(1, pc.send("MF", 0).integer(0));
        assertEquals(0, pc.send("MF", 1).integer(0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(ResultCode.STORAGE_UNAVAILABLE, pc.send("MF", 1).code);
        assertEquals(1, pc.send("MF", 0).integer(0));
    }

    @Test
    public void missingFileAndMissingRow() throws Exception {
        String lost = path("lost.mp3");
        int row = add(EXT, "_data", lost, "is_music", 1);
        String bare = tmp.newFile("bare.mp3").getAbsolutePath();

        assertEquals(ResultCode.FILE_NOT_FOUND, pc.send("MA", lost, 1).code);
        assertEquals(ResultCode.NOT_FOUND, pc.send("MA", bare, 1).code);
        assertEquals(ResultCode.FAILED, pc.send("MN", lost, 2).code);
        assertEquals(ResultCode.FAILED, pc.send("MN", bare, 2).code);
        assertEquals(ResultCode.FAILED, pc.send("M1", bare, 1).code);
        assertEquals(ResultCode.FAILED, pc.send("MD", row + 1, 1).code);
        assertEquals(ResultCode.FAILED, pc.send("MG", row + 1, 1).code);
        assertEquals(ResultCode.FAILED, pc.send("M0", row + 1, 1, 1).code);
        assertEquals(ResultCode.FAILED, pc.send("MT", row + 1).code);
        assertEquals(ResultCode.SUCCESS, pc.send("MT", row).code);
        assertEquals(0, pc.send("MM", 1).integer(0));
    }

    @Test
    public void defaultRingtoneTypesAndStoredPaths() throws Exception {
        int ring = audio("ring.ogg", 1, "is_ringtone");
        int chime = add(INT, "_data", "/system/chime.ogg");

        assertEquals(ResultCode.FAILED, pc.send("M0", ring, 8, 1).code);
        assertEquals(ResultCode.NOT_FOUND, pc.send("M2", 1).code);
        assertEquals(ResultCode.SUCCESS, pc.send("M0", ring, 7, 1).code);
        assertEquals(ring, pc.send("M2", 1).integer(0));
        assertEquals(ResultCode.FAILED, pc.send("M2", 7).code);
        Settings.System.putString(resolver, Settings.System.RINGTONE, null); // silent
        assertEquals(ResultCode.NOT_FOUND, pc.send("M2", 1).code);

        Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, "/system/chime.ogg");
        Settings.System.putString(resolver, Settings.System.ALARM_ALERT, path("ring.ogg"));
        PcClient.Reply r = pc.send("M2", 2);
        assertEquals(chime, r.integer(0));
        assertEquals(0, r.integer(1));
        r = pc.send("M2", 4);
        assertEquals(ring, r.integer(0));
        assertEquals(1, r.integer(1));
    }
}
