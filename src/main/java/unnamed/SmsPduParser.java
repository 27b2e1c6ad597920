package unnamed;

import android.content.Intent;
import android.telephony.gsm.SmsMessage;

/**
 * Reads the parts of a received SMS from an SMS_RECEIVED broadcast.
 */
public final class SmsPduParser {
	private SmsPduParser() {
	}

	/** The "pdus" extra as messages, or null without pdus. */
	public static SmsMessage[] parseMessages(Intent intent) {
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		if (pdus == null) {
			return null;
		}
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}
		return messages;
	}
}
