/*
 * Tracks screen-on and screen-off broadcasts in a static state and sends each new state through
 * UsbServiceHelper.sendScreenState.
 */
package cn.jalletro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.UsbServiceHelper;

public final class ScreenMonitor extends BroadcastReceiver {
	
	/**
	 * Starts at 1, so the screen counts as on until a screen-off broadcast arrives.
	 */
	public static int screenState = 1;

	/**
	 * 1 在开 2 关闭
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
			screenState = 1;
			Log.d("cn.jalletro.service", "screen on");
			UsbServiceHelper.sendScreenState(ScreenMonitor.screenState);
		} else if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)){
			screenState = 2;
			Log.d("cn.jalletro.service", "screen off");
			UsbServiceHelper.sendScreenState(ScreenMonitor.screenState);
		}
	}
}
