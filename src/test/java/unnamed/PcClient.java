package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test helper: talks to the command port as a PC does. */
public class PcClient implements AutoCloseable {
    private final Socket socket;

    public PcClient(Socket socket) {
        this.socket = socket;
    }

    /** A PC on the given port of this machine. */
    public static PcClient connect(int port) throws IOException {
        return new PcClient(new Socket(InetAddress.getLoopbackAddress(), port));
    }

    /** A PC served by a ConnectionWorker of its own, on a socket pair. */
    public static PcClient worker(Context context) throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket pc = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            new Thread(new ConnectionWorker(context, server.accept())).start();
            return new PcClient(pc);
        }
    }

    /** Frames a request: ints as 4 bytes, strings UTF-16LE (null as the empty marker), byte[] raw. */
    public static byte[] frame(String tag, Object... args) {
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(tag.getBytes(StandardCharsets.US_ASCII));
        for (Object arg : args) {
            if (arg instanceof Integer) chunks.add(ByteUtils.intToBytes((Integer) arg));
            else if (arg instanceof byte[]) chunks.add((byte[]) arg);
            else if (arg == null || ((String) arg).isEmpty()) chunks.add(ByteUtils.int32Bytes);
            else chunks.add(((String) arg).getBytes(StandardCharsets.UTF_16LE));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 4;
        for (byte[] chunk : chunks) total += 4 + chunk.length;
        out.writeBytes(ByteUtils.intToBytes(total));
        for (byte[] chunk : chunks) {
            out.writeBytes(ByteUtils.intToBytes(chunk.length));
            out.writeBytes(chunk);
        }
        return out.toByteArray();
    }

    public Reply send(String tag, Object... args) throws IOException {
        socket.getOutputStream().write(frame(tag, args));
        return Reply.read(new DataInputStream(socket.getInputStream()));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** A reply or a notification: a code and its items. */
    public static class Reply {
        public final int code;
        public final List<byte[]> items = new ArrayList<>();

        Reply(byte[] message) {
            code = ByteUtils.readIntAt(message, 4);
            for (int index = 8; index < message.length; ) {
                int length = ByteUtils.readIntAt(message, index);
                byte[] item = new byte[length];
                System.arraycopy(message, index + 4, item, 0, length);
                items.add(item);
                index += 4 + length;
            }
        }

        public static Reply read(DataInputStream in) throws IOException {
            int total = in.readInt();
            byte[] message = new byte[total];
            System.arraycopy(ByteUtils.intToBytes(total), 0, message, 0, 4);
            in.readFully(message, 4, total - 4);
            return new Reply(message);
        }

        public int integer(int index) {
            return ByteUtils.readInt(items.get(index));
        }

        public long longValue(int index) {
            return ByteUtils.readLong(items.get(index), 0);
        }

        /** A string item as the phone writes it (null for the empty marker). */
        public String string(int index) {
            byte[] item = items.get(index);
            return java.util.Arrays.equals(item, ByteUtils.int32Bytes) ? null : new String(item);
        }
    }
}
