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
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import standin.StandIns;

/** The PC session (HS, HR) and the notification port 12089: framing and queue. */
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
    public void hsFailsWhileThePortIsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(12089)) {
            assertEquals(ResultCode.ERROR, NotifyPc.command(context, "HS"));
            assertFalse(UsbServiceHelper.running);
            assertNull(UsbServiceHelper.connection);
        }
    }

    @Test
    public void eventsAreFramedWithTheLengthOfWhatFollows() throws Exception {
        assertEquals(ResultCode.SUCCESS, NotifyPc.command(context, "HS"));
        UsbServiceHelper.sendPackageEvent(4, "a.b", true, true);
        UsbServiceHelper.sendScreenState(2);
        try (NotifyPc pc = NotifyPc.connect()) {
            byte[] first = new byte[35];
            new DataInputStream(pc.socket.getInputStream()).readFully(first);
            assertArrayEquals(new byte[] {0, 0, 0, 31, 0, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 4, 0, 0, 0, 4,
                    0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 3, 'a', '.', 'b'}, first);
            assertArrayEquals(new int[] {11, 2}, pc.ints());
        }
    }

    private static byte[] message(int value) {
        return ByteBuffer.allocate(12).putInt(8).putInt(4).putInt(value).array();
    }

    private static void awaitClientType(SocketServer server, int clientType) throws InterruptedException {
        for (int i = 0; i < 50 && server.clientType != clientType; i++) Thread.sleep(100);
    }

    @Test
    public void messagesQueuedWithoutPcReachTheNextPcInOrderAndClearQueueDropsThem() throws Exception {
        SocketServer server = new SocketServer();
        server.setEnabled(true);
        server.listen(12089);
        server.start();
        try {
            server.enqueue(message(1));
            server.clearQueue();
            try (NotifyPc quits = NotifyPc.connect()) { // a PC that quits without HR
                awaitClientType(server, 1);
            }
            awaitClientType(server, 0);
            server.enqueue(message(2));
            server.enqueue(message(3));
            try (NotifyPc pc = NotifyPc.connect()) {
                assertArrayEquals(new int[] {2}, pc.ints());
                assertArrayEquals(new int[] {3}, pc.ints());
            }
        } finally {
            server.close();
        }
    }
}
