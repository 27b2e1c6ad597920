/*
 * Activity without a layout that switches to USB mode and finishes at once in onCreate.
 */
package cn.jalletro.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UsbStart extends Activity{

	public void startUsbService(Context context){
		// Nothing to do when the service already runs in USB mode.
		if( !(jalleTroService.serviceStarted == true && jalleTroService.wifiMode == false)) {
			// When the service is stopped, other screens are closed and the service is started
			// with isWifi set to false.
			if (jalleTroService.serviceStarted == false) {
				WifiView.stopAll();
				MainView.closeInstance();
				final Intent intent=new Intent();
				intent.setClass(getApplicationContext(), jalleTroService.class);
				intent.putExtra("isWifi", false);
				getApplicationContext().startService(intent);
			}else if(jalleTroService.serviceStarted == true && jalleTroService.wifiMode == true){
				// When Wi-Fi mode is running, the service is notified instead of restarted.
				jalleTroService.notifyUsbActive();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startUsbService(getApplicationContext());
		this.finish();
	}
}
