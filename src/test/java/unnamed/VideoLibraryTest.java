package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;
    private PcClient pc;

    @Before
    public void setUp() throws IOException {
        StandIns.install();
        dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        pc = PcClient.worker(context);
    }

    @After
    public void tearDown() throws IOException {
        pc.close();
    }

    private File file(String name, int size) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** A stored video row for the file, as the media provider keeps it. */
    private int row(File f) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", f.getName());
        v.put("_size", f.length());
        v.put("title", "T " + f.getName());
        v.put("mime_type", "video/mp4");
        v.put("date_added", 1700000000L);
        v.put("duration", 61000L);
        v.put("description", "d");
        return (int) ContentUris.parseId(context.getContentResolver().insert(VIDEOS, v));
    }

    private Cursor query(int id) {
        return context.getContentResolver().query(ContentUris.withAppendedId(VIDEOS, id), null, null, null, null);
    }

    @Test
    public void scanAddsTheFileThroughTheScanner() throws Exception {
        File f = file("clip.mp4", 12);
        assertEquals(ResultCode.SUCCESS, pc.send("VC", f.getAbsolutePath()).code);
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = context.getContentResolver().query(VIDEOS, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(f.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
            assertEquals(12, c.getLong(c.getColumnIndex("_size")));
            assertEquals("video/mp4", c.getString(c.getColumnIndex("mime_type")));
        }
        assertEquals(ResultCode.FILE_NOT_FOUND, pc.send("VC", new File(dir, "gone.mp4").getPath()).code);
    }

    @Test
    public void findsIdByPathOnlyForStoredExistingFiles() throws Exception {
        int id = row(file("a.mp4", 1));
        PcClient.Reply reply = pc.send("VA", new File(dir, "a.mp4").getPath());
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(id, reply.integer(0));
        assertEquals(ResultCode.NOT_FOUND, pc.send("VA", file("b.mp4", 1).getPath()).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VA", new File(dir, "c.mp4").getPath()).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VA").code);
    }

    @Test
    public void totalSizeSumsTheVolume() throws Exception {
        row(file("a.mp4", 10));
        row(file("b.mp4", 20));
        assertEquals(30, pc.send("VB", 1).longValue(0));
        assertEquals(0, pc.send("VB", 0).longValue(0));
    }

    @Test
    public void countNeedsMountedStorage() throws Exception {
        row(file("a.mp4", 1));
        row(file("b.mp4", 1));
        assertEquals(2, pc.send("VD", 1).integer(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(ResultCode.STORAGE_UNAVAILABLE, pc.send("VD", 1).code);
    }

    @Test
    public void listsIdsWithTheirCount() throws Exception {
        int a = row(file("a.mp4", 1));
        int b = row(file("b.mp4", 1));
        PcClient.Reply reply = pc.send("VM", 1);
        assertEquals(3, reply.items.size());
        assertEquals(2, reply.integer(0));
        assertEquals(a, reply.integer(1));
        assertEquals(b, reply.integer(2));
    }

    @Test
    public void detailsGiveTheEighteenItems() throws Exception {
        File f = file("a.mp4", 7);
        int id = row(f);
        PcClient.Reply reply = pc.send("VT", id, 1);
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(18, reply.items.size());
        assertEquals(id, reply.integer(0));
        assertEquals(f.getAbsolutePath(), reply.string(1));
        assertEquals("a.mp4", reply.string(2));
        assertEquals(7, reply.longValue(3));
        assertEquals("T a.mp4", reply.string(4));
        assertEquals(ByteUtils.formatTimestamp(1700000000000L), reply.string(6));
        assertEquals(61000, reply.longValue(9));
        assertEquals("d", reply.string(13));
        assertEquals(null, reply.string(17));
        assertEquals(ResultCode.NOT_FOUND, pc.send("VT", id + 1, 1).code);
    }

    @Test
    public void pageAfterAnIdHonoursTheLimit() throws Exception {
        int a = row(file("a.mp4", 1));
        int b = row(file("b.mp4", 2));
        row(file("c.mp4", 3));
        PcClient.Reply reply = pc.send("VS", a, 1, 1);
        assertEquals(1 + 18, reply.items.size());
        assertEquals(1, reply.integer(0));
        assertEquals(b, reply.integer(1));
        assertEquals(2, reply.longValue(4));
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VS", a, 0, 1).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VS", a, 1).code);
    }

    @Test
    public void deleteRemovesRowAndFile() throws Exception {
        File f = file("a.mp4", 1);
        int id = row(f);
        assertEquals(ResultCode.SUCCESS, pc.send("VE", id).code);
        try (Cursor c = query(id)) {
            assertEquals(0, c.getCount());
        }
        assertFalse(f.exists());
        assertEquals(ResultCode.NOT_FOUND, pc.send("VE", id).code);
    }

    @Test
    public void updateSetsNameTitleAndDescription() throws Exception {
        int id = row(file("a.mp4", 1));
        Object[] record = new Object[18];
        record[0] = id;
        record[2] = "Name.mp4";
        record[4] = "Titre";
        record[12] = "Über";
        assertEquals(ResultCode.SUCCESS, pc.send("VF", record).code);
        try (Cursor c = query(id)) {
            assertTrue(c.moveToFirst());
            assertEquals("Name.mp4", c.getString(c.getColumnIndex("_display_name")));
            assertEquals("Titre", c.getString(c.getColumnIndex("title")));
            assertEquals("Über", c.getString(c.getColumnIndex("description")));
        }
        record[0] = id + 1;
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VF", record).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VF", id, null, "x").code);
    }

    @Test
    public void thumbnailsArePngsOfTheRegisteredFrame() throws Exception {
        File f = file("a.mp4", 1);
        int id = row(f);
        String path = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L, frame);

        PcClient.Reply byPath = pc.send("VI", path);
        assertEquals(ResultCode.SUCCESS, byPath.code);
        byte[] png = byPath.items.get(0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
        assertEquals(Color.RED, back.getPixel(10, 10));
        PcClient.Reply byId = pc.send("VR", id, 1);
        assertEquals(ResultCode.SUCCESS, byId.code);
        assertArrayEquals(png, byId.items.get(0));

        assertEquals(ResultCode.QUERY_FAILED, pc.send("VI", file("b.mp4", 1).getPath()).code);
        assertEquals(ResultCode.FILE_NOT_FOUND, pc.send("VI", new File(dir, "c.mp4").getPath()).code);
        assertEquals(ResultCode.INVALID_ARGUMENT, pc.send("VR", id + 1, 1).code);
        f.delete();
        assertEquals(ResultCode.NOT_FOUND, pc.send("VR", id, 1).code);
    }
}
