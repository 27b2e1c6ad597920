/*
 * Reacts to USB storage, media and incoming-SMS broadcasts. USB connect starts jalleTroService in
 * USB mode, and disconnect stops it unless it runs in Wi-Fi mode, closing both screens either way.
 * Media changes become storage-state codes, and SMS text is passed to the helper's monitor while
 * the helper is running.
 */
package cn.jalletro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import unnamed.SmsPduParser;
import unnamed.UsbServiceHelper;

public final class ConnectReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		// Starts the service only once; the isWifi extra set to false selects USB mode.
		if (action.equals("android.intent.action.UMS_CONNECTED")) {
			if(jalleTroService.serviceStarted == false) {
				final Intent serviceintent = new Intent();
				serviceintent.setClass(context, jalleTroService.class);
				serviceintent.putExtra("isWifi", false);
				context.startService(serviceintent);
			}
		}
		else if (action.equals("android.intent.action.UMS_DISCONNECTED")) {
			if(jalleTroService.serviceStarted == true){
				if(jalleTroService.wifiMode == false) {
					final Intent serviceintent = new Intent();
					serviceintent.setClass(context, jalleTroService.class);
					context.stopService(serviceintent);
				}
			}
			// The screens are closed even when the service keeps running for Wi-Fi.
			UsbView.closeInstance();
			WifiView.stopAll();
		}else if(action.equals("android.intent.action.MEDIA_MOUNTED")){
			// Codes sent: mounted 0, shared 1, removed 2, bad removal 3.
			UsbServiceHelper.sendStorageState(0);
		}else if(action.equals("android.intent.action.MEDIA_SHARED")) {
			UsbServiceHelper.sendStorageState(1);
		}else if(action.equals("android.intent.action.MEDIA_REMOVED")) {
			UsbServiceHelper.sendStorageState(2);
		}else if(action.equals("android.intent.action.MEDIA_BAD_REMOVAL")) {
			UsbServiceHelper.sendStorageState(3);
		}else if(action.equals("android.provider.Telephony.SMS_RECEIVED")) {
			if(UsbServiceHelper.running == false)
				return;
			SmsMessage[] messages = SmsPduParser.parseMessages(intent);
			if (messages != null) {
				final StringBuilder body = new StringBuilder(1024);
				String address = null;
				// Parts of a long message are joined in order; the sender comes from the first
				// part, so at least one part is needed.
				for (int i = 0; i < messages.length; i++) {
					body.append(messages[i].getDisplayMessageBody());
				}
				address = messages[0].getDisplayOriginatingAddress();
				if(UsbServiceHelper.monitor != null){
					UsbServiceHelper.monitor.onSmsReceived(body.toString(), address);	
				}
				Log.d("cn.jalletro.service.chat", "onReceive !!!!!");
			}
		}
	}
}
