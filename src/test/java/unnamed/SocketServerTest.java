package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class SocketServerTest {

    private static byte[] message(int value) {
        return ByteBuffer.allocate(12).putInt(8).putInt(4).putInt(value).array();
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
            server.enqueue(message(2));
            server.enqueue(message(3));
            try (NotifyPc pc = NotifyPc.connect()) {
                assertArrayEquals(new int[] {2}, pc.ints());
                assertArrayEquals(new int[] {3}, pc.ints());
                assertEquals(1, server.clientType);
                server.stopClient();
                assertEquals(0, server.clientType);
                assertEquals(-1, pc.socket.getInputStream().read());
            }
            server.enqueue(message(4));
            try (NotifyPc pc = NotifyPc.connect()) {
                assertArrayEquals(new int[] {4}, pc.ints());
            }
        } finally {
            server.close();
        }
    }
}
