package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stores each received SMS in the inbox and pushes the stored row to the PC, on its own thread
 * between start and shutdown.
 */
public class SmsInjector implements Runnable {
	private static final Uri INBOX_URI = Uri.withAppendedPath(SmsContract.SMS_URI, "inbox");
	private static final String[] STOP = new String[0];

	private final Context context;
	private final BlockingQueue<String[]> received = new LinkedBlockingQueue<String[]>();
	private Thread thread = null;

	public SmsInjector(Context context) {
		this.context = context;
	}

	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this, "sms-injector");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void shutdown() {
		if (thread != null) {
			received.add(STOP);
			thread = null;
		}
	}

	public void onSmsReceived(String body, String address) {
		received.add(new String[] {body, address});
	}

	@Override
	public void run() {
		while (true) {
			String[] message;
			try {
				message = received.take();
			} catch (InterruptedException e) {
				return;
			}
			if (message == STOP) {
				return;
			}
			try {
				store(message[0], message[1]);
			} catch (RuntimeException e) {
				Log.e("cn.jalletro.service.chat", "storing a received sms failed", e);
			}
		}
	}

	private void store(String body, String address) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		values.put("read", 0);
		values.put("type", 1);
		Uri uri = context.getContentResolver().insert(INBOX_URI, values);
		if (uri == null) {
			return;
		}
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				SmsRecord record = new SmsRecord();
				record.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				record.address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				record.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				record.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				record.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
				record.threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
				record.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				record.dateSent = cursor.getLong(cursor.getColumnIndexOrThrow("date_sent"));
				record.read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
				record.protocol = cursor.getInt(cursor.getColumnIndexOrThrow("protocol"));
				UsbServiceHelper.sendStatus(record);
			}
		} finally {
			cursor.close();
		}
	}
}
