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

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.DeviceConsole;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import unnamed.NotifyPc;
import unnamed.PcClient;

/** Received SMS (ConnectReceiver, SmsPduParser, SmsInjector) and sent/delivery results (SmsHandler). */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    private void sms(byte[]... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
        NotifyPc.broadcast(context, pdus.length == 0 ? intent : intent.putExtra("pdus", (Object[]) pdus));
    }

    private int[] row(Uri uri, String... columns) {
        try (Cursor c = context.getContentResolver().query(uri, columns, null, null, null)) {
            c.moveToFirst();
            return new int[] {c.getCount(), c.getInt(0), c.getInt(1)};
        }
    }

    /** The sent or delivery result as the radio reports it: the app's broadcast with a result code. */
    private void result(String action, int id, int code) {
        DeviceConsole.radioResult(context, action, id, code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int outboxRow() {
        ContentValues values = new ContentValues();
        values.put("address", "5551234");
        values.put("type", 4);
        return Integer.parseInt(context.getContentResolver().insert(Uri.parse("content://sms"), values).getLastPathSegment());
    }

    @Test
    public void receivedSmsPartsAreStoredInInboxAndPushedToPc() throws Exception {
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            sms(DeviceConsole.pdu("15551234567", "Hello "), DeviceConsole.pdu("15551234567", "world"));
            PcClient.Reply event = pc.next();
            assertArrayEquals(new int[] {1, 1, 1}, new int[] {event.code, event.integer(1), event.integer(5)});
            assertEquals("+15551234567", event.string(3));
            assertEquals("Hello world", event.string(4));
            assertArrayEquals(new int[] {1, 1, event.integer(7)},
                    row(Uri.parse("content://sms/inbox/" + event.integer(2)), "type", "thread_id"));
        }
    }

    @Test
    public void smsIsIgnoredOutsideSessionOrWithoutPdus() throws Exception {
        sms(DeviceConsole.pdu("5551234", "early"));
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            sms();
            sms(DeviceConsole.pdu("5551234", "late"));
            assertEquals("late", pc.next().string(4));
            assertEquals(1, row(Uri.parse("content://sms/inbox"), "_id", "type")[0]);
        }
    }

    @Test
    public void sentAndDeliveredResultsUpdateTheRowAndReachPc() throws Exception {
        int id = outboxRow();
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            result("ACTION_SMS_SENT", id, Activity.RESULT_OK);
            assertArrayEquals(new int[] {9, id, 2, 0}, pc.ints());
            result("ACTION_SMS_DELIVERY", id, Activity.RESULT_OK);
            assertArrayEquals(new int[] {9, id, 2, -1}, pc.ints());
            assertArrayEquals(new int[] {1, 2, -1}, row(Uri.parse("content://sms/" + id), "type", "status"));
        }
    }

    @Test
    public void failedSendMarksTheRowWhileBadIdsAndFailedDeliveryChangeNothing() throws Exception {
        int id = outboxRow();
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            result("ACTION_SMS_SENT", id, 1);
            assertArrayEquals(new int[] {9, id, 6, 128}, pc.ints());
            result("ACTION_SMS_DELIVERY", id, 1);
            result("ACTION_SMS_SENT", 0, Activity.RESULT_OK);
            result("ACTION_SMS_DELIVERY", -1, Activity.RESULT_OK);
            assertArrayEquals(new int[] {1, 6, 128}, row(Uri.parse("content://sms/" + id), "type", "status"));
            NotifyPc.broadcast(context, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
            assertArrayEquals(new int[] {3, 0}, pc.ints());
        }
    }
}
