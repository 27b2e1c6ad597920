// Stand-in for an emulator's console: the start listens on 127.0.0.1:5554 (-Dstart.console.port)
// for lines that raise what a phone raises by itself, so that a PC connected to the start sees
// its events. Each line is answered "OK":
//   broadcast ACTION [DATA_URI]   e.g. broadcast android.intent.action.SCREEN_OFF
//                                      broadcast android.intent.action.PACKAGE_ADDED package:com.example
//   sms send FROM TEXT            a received SMS (one GSM 7-bit part)
//   sms sent ID CODE              the radio's result for the sent SMS of row ID (CODE: -1 is
//   sms delivered ID CODE         Activity.RESULT_OK, others are errors)
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class DeviceConsole {

    private static final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    private DeviceConsole() {
    }

    /** Accepts console connections on a thread of its own; lines wait for runPending. */
    public static void listen(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.trim());
                        out.println("OK");
                    }
                } catch (Exception e) { // a client that went away ends its connection, not the console
                    if (server.isClosed()) return;
                }
            }
        }, "device-console");
        thread.setDaemon(true);
        thread.start();
    }

    /** Raises what the lines received so far ask for; runs on the main thread. */
    public static void runPending(Context context) {
        for (String line; (line = lines.poll()) != null; ) {
            String[] words = line.split(" ", 4);
            Intent intent = null;
            if (words[0].equals("broadcast") && words.length >= 2) {
                intent = new Intent(words[1], words.length >= 3 ? Uri.parse(words[2]) : null);
            } else if (words[0].equals("sms") && words.length == 4 && words[1].equals("send")) {
                intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                        .putExtra("pdus", new Object[] {pdu(words[2], words[3])});
            } else if (words[0].equals("sms") && words.length == 4 && words[1].matches("sent|delivered")
                    && words[2].matches("-?\\d+") && words[3].matches("-?\\d+")) {
                radioResult(context, words[1].equals("sent") ? "ACTION_SMS_SENT" : "ACTION_SMS_DELIVERY",
                        Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                continue;
            }
            if (intent != null) context.sendBroadcast(intent.setPackage(context.getPackageName()));
            else System.out.println("device console: unknown line: " + line);
        }
    }

    /** The radio's result for a sent SMS: the sender's ordered broadcast with the row's _id and a result code. */
    public static void radioResult(Context context, String action, int id, int code) {
        context.sendOrderedBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("_id", id),
                null, null, null, code, null, null);
    }

    /** A GSM 7-bit SMS-DELIVER PDU (no service centre) from an international number. */
    public static byte[] pdu(String from, String text) {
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
}
