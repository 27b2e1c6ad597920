package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import unnamed.NotifyPc;

@RunWith(RobolectricTestRunner.class)
public class SmsHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Uri row;

    @Before
    public void setUp() throws Exception {
        StandIns.install();
        ContentValues values = new ContentValues();
        values.put("address", "5551234");
        values.put("body", "hi");
        values.put("type", 4);
        row = context.getContentResolver().insert(Uri.parse("content://sms"), values);
        assertEquals(0, NotifyPc.command(context, "HS"));
    }

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    /** The sent or delivery result as the radio reports it: the app's pending broadcast with a result code. */
    private void result(String action, int id, int code) {
        context.sendOrderedBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("_id", id),
                null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int[] typeAndStatus() {
        try (Cursor c = context.getContentResolver().query(row, new String[] {"type", "status"}, null, null, null)) {
            c.moveToFirst();
            return new int[] {c.getInt(0), c.getInt(1)};
        }
    }

    @Test
    public void sentAndDeliveredResultsUpdateTheRowAndReachPc() throws Exception {
        int id = Integer.parseInt(row.getLastPathSegment());
        try (NotifyPc pc = NotifyPc.connect()) {
            result("ACTION_SMS_SENT", id, Activity.RESULT_OK);
            assertArrayEquals(new int[] {9, id, 2, 0}, pc.ints());
            assertArrayEquals(new int[] {2, 0}, typeAndStatus());
            result("ACTION_SMS_DELIVERY", id, Activity.RESULT_OK);
            assertArrayEquals(new int[] {9, id, 2, -1}, pc.ints());
            assertArrayEquals(new int[] {2, -1}, typeAndStatus());
        }
    }

    @Test
    public void failedSendMarksTheRowWhileBadIdsAndFailedDeliveryChangeNothing() throws Exception {
        int id = Integer.parseInt(row.getLastPathSegment());
        try (NotifyPc pc = NotifyPc.connect()) {
            result("ACTION_SMS_SENT", id, 1);
            assertArrayEquals(new int[] {9, id, 6, 128}, pc.ints());
            assertArrayEquals(new int[] {6, 128}, typeAndStatus());
            result("ACTION_SMS_DELIVERY", id, 1);
            result("ACTION_SMS_SENT", 0, Activity.RESULT_OK);
            result("ACTION_SMS_DELIVERY", -1, Activity.RESULT_OK);
            assertArrayEquals(new int[] {6, 128}, typeAndStatus());
            NotifyPc.broadcast(context, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
            assertArrayEquals(new int[] {3, 0}, pc.ints());
        }
    }
}
