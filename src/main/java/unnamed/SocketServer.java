package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

/**
 * The notification port: one PC at a time connects, and the queued messages are sent to it in
 * order. Messages queued while no PC is connected wait for the next one.
 */
public class SocketServer {
	/** 0 while no PC is connected, 1 while one is. */
	public volatile int clientType = 0;

	private boolean enabled = false;
	private int port = 0;
	private ServerSocket serverSocket = null;
	private Socket client = null;
	private boolean closed = false;
	private Thread acceptThread = null;
	private final LinkedList<byte[]> queue = new LinkedList<byte[]>();

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void listen(int port) {
		this.port = port;
	}

	/** Binds the port and starts accepting and sending; throws when the port can't be bound. */
	public void start() throws IOException {
		if (!enabled) {
			throw new IOException("server not enabled");
		}
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		serverSocket = server;
		acceptThread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "notify-accept");
		Thread sendThread = new Thread(new Runnable() {
			public void run() {
				sendLoop();
			}
		}, "notify-send");
		acceptThread.setDaemon(true);
		sendThread.setDaemon(true);
		acceptThread.start();
		sendThread.start();
	}

	private void acceptLoop() {
		while (true) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				if (closed) {
					closeQuietly(socket);
					return;
				}
				if (client != null) {
					closeQuietly(client);
				}
				client = socket;
				clientType = 1;
				notifyAll();
			}
			final Socket watched = socket;
			Thread watchThread = new Thread(new Runnable() {
				public void run() {
					watchClient(watched);
				}
			}, "notify-watch");
			watchThread.setDaemon(true);
			watchThread.start();
		}
	}

	/** Drops the PC once it closes its end, so that later messages wait for the next one. */
	private void watchClient(Socket socket) {
		try {
			while (socket.getInputStream().read() >= 0) {
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			if (client == socket) {
				dropClient();
			}
		}
	}

	private void sendLoop() {
		while (true) {
			byte[] message;
			Socket target;
			synchronized (this) {
				while (!closed && (client == null || queue.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (closed) {
					return;
				}
				message = queue.getFirst();
				target = client;
			}
			try {
				OutputStream out = target.getOutputStream();
				out.write(message);
				out.flush();
				synchronized (this) {
					if (!queue.isEmpty() && queue.getFirst() == message) {
						queue.removeFirst();
					}
				}
			} catch (IOException e) {
				Log.i("cn.jalletro.io", "notification client lost: " + e);
				synchronized (this) {
					if (client == target) {
						dropClient();
					}
				}
			}
		}
	}

	public synchronized void enqueue(byte[] message) {
		queue.addLast(message);
		notifyAll();
	}

	public synchronized void clearQueue() {
		queue.clear();
	}

	/** Drops the connected PC and keeps listening. */
	public synchronized void stopClient() {
		dropClient();
	}

	private void dropClient() {
		if (client != null) {
			closeQuietly(client);
		}
		client = null;
		clientType = 0;
	}

	public void close() {
		synchronized (this) {
			closed = true;
			dropClient();
			notifyAll();
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
				// The port is free only once the accepting thread has woken from accept.
				acceptThread.join(1000);
			} catch (IOException | InterruptedException e) {
			}
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
