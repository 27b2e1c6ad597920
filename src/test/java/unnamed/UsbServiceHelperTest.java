package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.DataInputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UsbServiceHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    private void media(String action) {
        NotifyPc.broadcast(context, new Intent(action, Uri.parse("file:///sdcard")));
    }

    @Test
    public void hsStartsTheSessionOnThePortTheServiceOpensAndHrDropsThePc() throws Exception {
        NotifyPc.broadcast(context, new Intent("android.intent.action.UMS_CONNECTED"));
        ServiceHost.runPending();
        media(Intent.ACTION_MEDIA_REMOVED);
        try (PcClient command = new PcClient(NotifyPc.open(12087))) {
            assertEquals(ResultCode.SUCCESS, command.send("HS").code);
            assertTrue(UsbServiceHelper.running);
            try (NotifyPc pc = NotifyPc.connect()) {
                media(Intent.ACTION_MEDIA_MOUNTED);
                assertArrayEquals(new int[] {3, 0}, pc.ints());
                assertEquals(ResultCode.SUCCESS, command.send("HR").code);
                assertFalse(UsbServiceHelper.running);
                assertEquals(-1, pc.socket.getInputStream().read());
            }
        }
    }

    @Test
    public void hsWithoutThePortOpensItAndFailsWhileItIsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(12089)) {
            assertEquals(ResultCode.ERROR, NotifyPc.command(context, "HS"));
            assertFalse(UsbServiceHelper.running);
            assertNull(UsbServiceHelper.connection);
        }
        assertEquals(ResultCode.SUCCESS, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            media(Intent.ACTION_MEDIA_SHARED);
            assertArrayEquals(new int[] {3, 1}, pc.ints());
        }
    }

    @Test
    public void eventsAreFramedWithTheLengthOfWhatFollows() throws Exception {
        assertEquals(ResultCode.SUCCESS, NotifyPc.command(context, "HS"));
        UsbServiceHelper.sendString(4, "a.b", true, true);
        UsbServiceHelper.sendValue(5);
        UsbServiceHelper.sendTwoValues(3, 4);
        UsbServiceHelper.sendFlag(true);
        UsbServiceHelper.sendFlag(false);
        try (NotifyPc pc = NotifyPc.connect()) {
            byte[] first = new byte[35];
            new DataInputStream(pc.socket.getInputStream()).readFully(first);
            assertArrayEquals(new byte[] {0, 0, 0, 31, 0, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 4, 0, 0, 0, 4,
                    0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 3, 'a', '.', 'b'}, first);
            assertArrayEquals(new int[] {8, 5}, pc.ints());
            assertArrayEquals(new int[] {7, 3, 4}, pc.ints());
            assertArrayEquals(new int[] {2, 0}, pc.ints());
            assertArrayEquals(new int[] {2, 1}, pc.ints());
        }
    }
}
