/*
 * Handles the result broadcasts of outgoing SMS. The _id extra names a row under
 * SmsContract.SMS_URI. On a sent result, the row's type and status are updated according to the
 * outcome; on a delivery result, only success updates it. Each update is also reported as an id,
 * type and status triple through UsbServiceHelper.sendThreeValues.
 */
package cn.jalletro.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import unnamed.SmsContract;
import unnamed.UsbServiceHelper;

public class SmsHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// startsWith also matches action names that carry a suffix after ACTION_SMS_SENT.
		if (intent.getAction().startsWith("ACTION_SMS_SENT")) {
			final int id = intent.getIntExtra("_id", -1);
			// Without an _id extra, the default -1 fails this check and the broadcast is ignored.
			if(id > 0) {
				// Only RESULT_OK counts as success; any other code takes the failure path.
				switch (getResultCode()) {
				case Activity.RESULT_OK:{
					final Uri uri = Uri.withAppendedPath(SmsContract.SMS_URI,
							"" + id);
					final ContentValues values = new ContentValues();
					values.put("status", Telephony.Sms.STATUS_COMPLETE);
					values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
					context.getContentResolver().update(uri, values, null, null);
					UsbServiceHelper.sendThreeValues(id, Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.STATUS_COMPLETE);
					Log.e("cn.jalletro.service.smsHandler", " modify Sms " + id + " to complete");
				}
					break;
				default: {
						final Uri uri = Uri.withAppendedPath(
								SmsContract.SMS_URI, "" + id);
						final ContentValues values = new ContentValues();
						// Failure writes type 6 and status 128 and sends the same pair.
						values.put("type", 6);
						values.put("status", 128);
						context.getContentResolver().update(uri, values, null,
								null);
						Log.e("cn.jalletro.service.smsHandler", " send failed resultCode" + getResultCode());
						UsbServiceHelper.sendThreeValues(id, 6, 128);
						break;
					}
				}
			}
		} else if (intent.getAction().startsWith("ACTION_SMS_DELIVERY")) {
			final int id = intent.getIntExtra("_id", -1);
			if(id > 0){
				switch (getResultCode()) {
					case Activity.RESULT_OK: {
						final Uri uri = Uri.withAppendedPath(
								SmsContract.SMS_URI, "" + id);
						final ContentValues values = new ContentValues();
						values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
						values.put("status", -1);
						context.getContentResolver().update(uri, values, null,
								null);
						UsbServiceHelper.sendThreeValues(id, Telephony.Sms.MESSAGE_TYPE_SENT, -1);
						Log.e("cn.jalletro.service.smsHandler", " delivery got it for  sms:" + id);
					}
					break;
					// Delivery failures leave the row unchanged and send nothing.
					default:
						break;
				} 
			}
		}
	}

}
