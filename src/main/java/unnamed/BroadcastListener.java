package unnamed;

import android.os.Build;
import android.util.Log;

import cn.jalletro.service.jalleTroService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Wi-Fi mode discovery: a PC finds the phone by a UDP datagram to port 12088. The sender's address
 * is added to jalleTroService.usbDeviceId, so that the command port accepts it, and the phone
 * answers with its model name.
 */
public class BroadcastListener extends Thread {
	public static volatile boolean running = false;

	private final int port;
	private DatagramSocket socket = null;

	public BroadcastListener(int port) {
		super("broadcast-listener");
		this.port = port;
		setDaemon(true);
	}

	/** Binds the port; throws when it can't. Then call start(). */
	public void open() throws IOException {
		DatagramSocket datagramSocket = new DatagramSocket(null);
		datagramSocket.setReuseAddress(true);
		datagramSocket.bind(new InetSocketAddress(port));
		socket = datagramSocket;
		running = true;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				addDevice(packet.getAddress().toString());
				byte[] answer = ByteUtils.stringToBytes(Build.MODEL);
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			}
		} catch (IOException e) {
			Log.i("cn.jalletro.io", "broadcast listener stopped: " + e);
		} finally {
			// close() clears running itself; by then a new listener may already be running.
			if (!socket.isClosed()) {
				running = false;
				socket.close();
			}
		}
	}

	private static synchronized void addDevice(String address) {
		String devices = jalleTroService.usbDeviceId;
		if (devices == null) {
			jalleTroService.usbDeviceId = address + ";";
		} else if (!devices.contains(address + ";")) {
			jalleTroService.usbDeviceId = devices + address + ";";
		}
	}

	public void close() {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}
}
