package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

/** Test helper: a PC on the notification port 12089, reading events in UsbServiceHelper's framing. */
public class NotifyPc implements AutoCloseable {
    public final Socket socket;
    private final DataInputStream in;

    private NotifyPc(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    public static NotifyPc connect() throws Exception {
        return new NotifyPc(open(12089));
    }

    /** A socket to a port of this machine, once it accepts. */
    public static Socket open(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (attempt > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends a command as a PC does, through a ConnectionWorker of its own; returns the result code. */
    public static int command(Context context, String tag) throws IOException {
        try (PcClient pc = PcClient.worker(context)) {
            return pc.send(tag).code;
        }
    }

    /** Sends a broadcast to this app as the phone would and lets the main looper deliver it. */
    public static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends what a test started: the services, the notification port and the session. */
    public static void end(Context context) {
        standin.ServiceHost.stopAll();
        UsbServiceHelper.stop(context);
        UsbServiceHelper.running = false;
    }

    /** The next event (its length counts what follows it): code = the first chunk's int, items = all chunks. */
    public PcClient.Reply next() throws IOException {
        byte[] message = new byte[in.readInt() + 8];
        in.readFully(message, 8, message.length - 8);
        System.arraycopy(message, 12, message, 4, 4);
        return new PcClient.Reply(message);
    }

    public int[] ints() throws IOException {
        PcClient.Reply event = next();
        int[] values = new int[event.items.size()];
        for (int i = 0; i < values.length; i++) values[i] = event.integer(i);
        return values;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
