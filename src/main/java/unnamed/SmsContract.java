package unnamed;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SmsContract implements BaseColumns {
	public static final Uri SMS_URI = Uri.parse("content://sms");

}
