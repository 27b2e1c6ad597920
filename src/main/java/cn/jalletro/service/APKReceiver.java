/*
 * Forwards package broadcasts to UsbServiceHelper.sendPackageEvent as numeric codes, but only
 * while UsbServiceHelper.running is set: added 1, changed 2, data cleared 3, install 4, removed 5,
 * replaced 6, restarted 7. Each event carries the package name and two flags, which only the added
 * and removed events fill from intent extras; other actions are ignored.
 */
package cn.jalletro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.UsbServiceHelper;

public class APKReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(UsbServiceHelper.running == false || intent == null)
			return;
		String action = intent.getAction();
		if(action == null)
			return;
		else if(action.equals("android.intent.action.PACKAGE_ADDED")){
			// The data string has the form package:<name>, and substring(8) drops that
			// eight-character prefix, so package:com.example.app yields com.example.app; a missing
			// data string throws NullPointerException.
			String packageName = intent.getDataString().substring(8);
			Log.d("cn.jalletro.service", packageName + " add ");
			UsbServiceHelper.sendPackageEvent(1, packageName , intent.getBooleanExtra(Intent.EXTRA_REPLACING, false), false);
		}else if(action.equals("android.intent.action.PACKAGE_CHANGED")){
			String packageName = intent.getDataString().substring(8);
			Log.d("cn.jalletro.service", packageName + " changed ");
			UsbServiceHelper.sendPackageEvent(2, packageName , false, false);
		}else if(action.equals("android.intent.action.PACKAGE_DATA_CLEARED")) {
			String packageName = intent.getDataString().substring(8);
			Log.d("cn.jalletro.service", packageName + " cleared ");
			UsbServiceHelper.sendPackageEvent(3, packageName , false, false);
		}else if(action.equals("android.intent.action.PACKAGE_INSTALL")){
			// Here and for restarted, the full data string is sent with its prefix included.
			String packageName = intent.getDataString();
			Log.d("cn.jalletro.service", packageName + " download ");
			UsbServiceHelper.sendPackageEvent(4, packageName , false, false);
		}else if(action.equals("android.intent.action.PACKAGE_REPLACED")){
			String packageName = intent.getDataString().substring(8);
			Log.d("cn.jalletro.service", packageName + " replaced ");
			UsbServiceHelper.sendPackageEvent(6, packageName , false, false);
		}else if(action.equals("android.intent.action.PACKAGE_REMOVED")){
			String packageName = intent.getDataString().substring(8);
			Log.d("cn.jalletro.service", packageName + " removed ");
			// Removal also reports whether the app's data was removed; both flags default to
			// false.
			UsbServiceHelper.sendPackageEvent(5, packageName , intent.getBooleanExtra(Intent.EXTRA_REPLACING, false), intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false));
		}else if(action.equals("android.intent.action.PACKAGE_RESTARTED")){
			String packageName = intent.getDataString();
			Log.d("cn.jalletro.service", packageName + " restart");
			UsbServiceHelper.sendPackageEvent(7, packageName , false, false);
		}
	}
	
	

}
