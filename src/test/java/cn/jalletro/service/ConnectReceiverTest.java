package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import unnamed.NotifyPc;
import unnamed.PcClient;

@RunWith(RobolectricTestRunner.class)
public class ConnectReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    /** A GSM 7-bit SMS-DELIVER PDU (no service centre) from an international number. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 4, (byte) from.length(), (byte) 0x91});
        for (int i = 0; i < from.length(); i += 2) {
            out.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 15) << 4 | from.charAt(i) - '0');
        }
        out.writeBytes(new byte[] {0, 0, 0x62, 0x21, 0x51, 0x21, 0x43, 0x65, 0, (byte) text.length()});
        byte[] data = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
            data[bit / 8] |= text.charAt(i) << bit % 8;
            if (bit % 8 > 1) data[bit / 8 + 1] |= text.charAt(i) >> 8 - bit % 8;
        }
        out.writeBytes(data);
        return out.toByteArray();
    }

    private void sms(byte[]... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
        NotifyPc.broadcast(context, pdus.length == 0 ? intent : intent.putExtra("pdus", (Object[]) pdus));
    }

    private int inboxCount() {
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void mediaStatesReachPc() throws Exception {
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            String[] actions = {Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_SHARED,
                    Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL};
            for (String action : actions) NotifyPc.broadcast(context, new Intent(action, Uri.parse("file:///sdcard")));
            for (int code = 0; code < 4; code++) assertArrayEquals(new int[] {3, code}, pc.ints());
        }
    }

    @Test
    public void receivedSmsPartsAreStoredInInboxAndPushedToPc() throws Exception {
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            sms(pdu("15551234567", "Hello "), pdu("15551234567", "world"));
            PcClient.Reply row = pc.next();
            assertEquals(1, row.integer(1));
            assertEquals("+15551234567", row.string(3));
            assertEquals("Hello world", row.string(4));
            assertEquals(1, row.integer(5));
            try (Cursor c = context.getContentResolver().query(Uri.parse("content://sms/" + row.integer(2)), null, null, null, null)) {
                c.moveToFirst();
                assertEquals("Hello world", c.getString(c.getColumnIndexOrThrow("body")));
                assertEquals(row.longValue(8), c.getLong(c.getColumnIndexOrThrow("date")));
                assertEquals(row.integer(7), c.getInt(c.getColumnIndexOrThrow("thread_id")));
            }
        }
    }

    @Test
    public void smsIsIgnoredOutsideSessionOrWithoutPdus() throws Exception {
        sms(pdu("5551234", "early"));
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            sms();
            sms(pdu("5551234", "late"));
            assertEquals("late", pc.next().string(4));
            assertEquals(1, inboxCount());
        }
    }
}
