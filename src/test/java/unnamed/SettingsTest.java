package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AudioStandIn;
import standin.SettingsSystemStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioStandIn.class, SettingsSystemStandIn.class})
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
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

    /** SO's list as code -> value: an int, the string (subindex 2) or {id, external} (subindex 3). */
    private Map<Integer, Object> state() throws Exception {
        PcClient.Reply reply = pc.send("SO");
        assertEquals(ResultCode.SUCCESS, reply.code);
        Map<Integer, Object> state = new HashMap<>();
        int item = 1;
        for (int i = 0; i < reply.integer(0); i++) {
            int code = reply.integer(item++);
            if (code % 4 == 2) state.put(code, reply.string(item++));
            else if (code % 4 == 3) state.put(code, new int[] {reply.integer(item++), reply.integer(item++)});
            else state.put(code, reply.integer(item++));
        }
        assertEquals(reply.items.size(), item);
        return state;
    }

    private void addRow(String name, String value) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("value", value);
        context.getContentResolver().insert(Settings.System.CONTENT_URI, row);
    }

    private Map<String, String> dump() throws Exception {
        PcClient.Reply reply = pc.send("SS");
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(1 + 3 * reply.integer(0), reply.items.size());
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < reply.integer(0); i++) rows.put(reply.string(2 + 3 * i), reply.string(3 + 3 * i));
        return rows;
    }

    @Test
    public void reportStateCodesIndexTimesFourPlusSubindex() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, "dd/MM/yyyy");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM,
                Uri.parse("content://media/internal/audio/media/7"));

        Map<Integer, Object> state = state();
        assertEquals(5, state.get(11 * 4));
        assertEquals(AudioManager.RINGER_MODE_SILENT, state.get(4 * 4));
        assertEquals("dd/MM/yyyy", state.get(34 * 4 + 2));
        assertArrayEquals(new int[] {7, 0}, (int[]) state.get(17 * 4 + 3));
        assertFalse(state.containsKey(1 * 4)); // airplane mode never set: not reported
    }

    @Test
    public void executeCommandsChangesWhatReportStateGives() throws Exception {
        PcClient.Reply reply = pc.send("SR", 11, 1 * 4, 1, 2 * 4, 0, 4 * 4, AudioManager.RINGER_MODE_VIBRATE,
                5 * 4, AudioManager.VIBRATE_SETTING_ON, 10 * 4, 3, 15 * 4 + 3, 12, 1, 19 * 4, 1,
                33 * 4, 24, 34 * 4 + 2, "yyyy-MM-dd", 32 * 4, 0, 22 * 4, 0);
        assertEquals(ResultCode.SUCCESS, reply.code);

        Map<Integer, Object> state = state();
        assertEquals(1, state.get(1 * 4));
        assertEquals(0, state.get(2 * 4));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, state.get(4 * 4));
        assertEquals(AudioManager.VIBRATE_SETTING_ON, state.get(5 * 4));
        assertEquals(3, state.get(10 * 4));
        assertArrayEquals(new int[] {12, 1}, (int[]) state.get(15 * 4 + 3));
        assertEquals(1, state.get(19 * 4));
        assertEquals(24, state.get(33 * 4));
        assertEquals("yyyy-MM-dd", state.get(34 * 4 + 2));
        assertEquals(0, state.get(32 * 4)); // airplane mode, auto time and animations are global keys
        assertEquals(0, state.get(22 * 4));
    }

    @Test
    public void executeCommandsSkipsMinusOneAndUnknownActions() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // music -1, unsupported index 3, unknown with two values, unknown with one, tone -1, then ring 4
        PcClient.Reply reply = pc.send("SR", 6, 11 * 4, -1, 3 * 4, 9, 35 * 4 + 3, 1, 1, 35 * 4, 7,
                16 * 4 + 3, -1, 1, 10 * 4, 4);
        assertEquals(ResultCode.SUCCESS, reply.code);

        Map<Integer, Object> state = state();
        assertEquals(5, state.get(11 * 4));
        assertEquals(4, state.get(10 * 4));
        assertFalse(state.containsKey(16 * 4 + 3));
    }

    @Test
    public void dumpSettingsListsWhatExecuteCommandsSet() throws Exception {
        assertEquals(ResultCode.SUCCESS, pc.send("SR", 2, 25 * 4, 120, 26 * 4, 60000).code);

        PcClient.Reply reply = pc.send("SS");
        assertEquals(2, reply.integer(0));
        assertEquals(1, reply.integer(1));
        assertEquals("screen_brightness", reply.string(2));
        assertEquals("120", reply.string(3));
        assertEquals(2, reply.integer(4));
        assertEquals("screen_off_timeout", reply.string(5));
        assertEquals("60000", reply.string(6));
    }

    @Test
    public void restoreSettingsReplacesTheRowsThatDumpGives() throws Exception {
        addRow("screen_brightness", "120");

        PcClient.Reply reply = pc.send("SI", 2, "date_format", "yyyy.MM.dd", "time_12_24", "12");
        assertEquals(ResultCode.SUCCESS, reply.code);

        Map<String, String> rows = dump();
        assertEquals(2, rows.size());
        assertEquals("yyyy.MM.dd", rows.get("date_format"));
        assertEquals("12", rows.get("time_12_24"));
        assertEquals("yyyy.MM.dd", state().get(34 * 4 + 2));
    }

    @Test
    public void tooFewItemsOrNegativeCodeAreBadRequestAndChangeNothing() throws Exception {
        addRow("screen_brightness", "120");
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);

        assertEquals(ResultCode.BAD_REQUEST, pc.send("SR").code);
        assertEquals(ResultCode.BAD_REQUEST, pc.send("SR", 2, 10 * 4, 6).code);
        assertEquals(ResultCode.BAD_REQUEST, pc.send("SR", 1, -1, 6).code);
        assertEquals(ResultCode.BAD_REQUEST, pc.send("SI").code);
        assertEquals(ResultCode.BAD_REQUEST, pc.send("SI", 2, "date_format", "d.M.y").code);

        assertEquals(2, state().get(10 * 4));
        assertEquals("120", dump().get("screen_brightness"));
        assertEquals(1, dump().size());
    }
}
