package cn.jalletro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import unnamed.BroadcastListener;
import unnamed.SocketServerThread;
import unnamed.UsbServiceHelper;

/**
 * Runs the command port, the PC session and, in Wi-Fi mode, the discovery listener, while an
 * ongoing notification shows.
 */
public class jalleTroService extends Service {
	public static volatile boolean serviceStarted = false;
	public static volatile boolean wifiMode = false;
	/** null, or the addresses (as InetAddress.toString() gives them) accepted besides localAddress. */
	public static volatile String usbDeviceId = null;
	/** A PC reaches the phone over USB through a forwarded loopback port. */
	public static final String localAddress = "127.0.0.1";

	public static final int NOTIFICATION_ID = 12345;
	private static final String CHANNEL_ID = "connection";

	private SocketServerThread serverThread = null;
	private BroadcastListener broadcastListener = null;
	private ScreenMonitor screenMonitor = null;

	/** Tells the PC that USB is active. */
	public static void notifyUsbActive() {
		UsbServiceHelper.sendUsbChange(1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		wifiMode = intent != null && intent.getBooleanExtra("isWifi", false);
		if (serverThread == null) {
			serverThread = new SocketServerThread(getApplicationContext());
			serverThread.start();
			UsbServiceHelper.start(getApplicationContext());
			screenMonitor = new ScreenMonitor();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenMonitor, filter);
		}
		if (wifiMode && broadcastListener == null) {
			broadcastListener = new BroadcastListener(12088);
			try {
				broadcastListener.open();
				broadcastListener.start();
			} catch (Exception e) {
				Log.e("cn.jalletro.service", "broadcast listener failed", e);
				broadcastListener = null;
			}
		}
		showNotification();
		serviceStarted = true;
		return START_STICKY;
	}

	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Intent open = new Intent(this, wifiMode ? WifiView.class : UsbView.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.title)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_text))
				.setContentIntent(pending)
				.setOngoing(true)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public void onDestroy() {
		if (broadcastListener != null) {
			broadcastListener.close();
			broadcastListener = null;
		}
		if (screenMonitor != null) {
			unregisterReceiver(screenMonitor);
			screenMonitor = null;
		}
		if (serverThread != null) {
			serverThread.stopServer();
			serverThread = null;
		}
		UsbServiceHelper.stop(getApplicationContext());
		UsbServiceHelper.running = false;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		usbDeviceId = null;
		wifiMode = false;
		serviceStarted = false;
		super.onDestroy();
	}
}
