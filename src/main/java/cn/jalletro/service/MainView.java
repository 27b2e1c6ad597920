/*
 * Entry screen. When jalleTroService already runs, it forwards to WifiView or UsbView according to
 * wifiMode and finishes. Otherwise it shows the main layout, with a tiled title background and a
 * content background stretched to the display height. The launch button and the exit and clear
 * menu items hand off to listener classes that receive this activity, and the static instance lets
 * other screens finish it.
 */
package cn.jalletro.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.BroadcastListener;
import unnamed.DismissDialogListener;
import unnamed.ExitDialogListener;
import unnamed.ReloadDialogListener;
import unnamed.StopServiceClickListener;
import unnamed.WifiLaunchClickListener;

public final class MainView extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy; closeInstance uses it to finish the open screen
	 * from elsewhere.
	 */
	public static MainView instance = null;
	private Button button = null;
	private Context context = null;
	/**
	 * Gives listener classes the activity's context, which is null before onCreate runs.
	 */
	public static Context getActivityContext(MainView activity){
		return activity.context;
	}
	
	
	/**
	 * Only requests finishing; instance stays set until onDestroy clears it.
	 */
	public static void closeInstance(){
		if(instance != null){
			instance.finish();
		}
	}
	
	@SuppressWarnings("static-access")
	private void launchAppropriateView() {
		if(jalleTroService.serviceStarted == false  ) {
			return;
		}
		// Start the activity associated with the current state of the service.
		if (jalleTroService.serviceStarted == true && jalleTroService.wifiMode == true ) {
			final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), WifiView.class);
			// The intent is started from the application context, not an activity, so
			// FLAG_ACTIVITY_NEW_TASK is required.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
			finish();
		} else if (jalleTroService.serviceStarted == true && jalleTroService.wifiMode == false ) {
			final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), UsbView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
			finish();
		} 
	}
	
	public void openWifiNetworkPicker(Context context) {
		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opens the system Wi-Fi network picker; the flag lets a non-activity context start it.
		intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		context.startActivity(intent);
		return;
	}

	public void showConfirmDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.confirm_reload);
		builder.setTitle(R.string.title_reload);
		builder.setPositiveButton(R.string.text_reload, new ReloadDialogListener(this));
		builder.setNegativeButton(R.string.text_dismiss, new DismissDialogListener(this));
		builder.create().show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		this.context = this;
		// A finish() inside this call only schedules closing, so the rest of onCreate still builds
		// the layout.
		launchAppropriateView();
		// Must come before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		TextView titleView = this.findViewById(R.id.title);
		Bitmap bitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.title); 
        BitmapDrawable titleDrawable = new BitmapDrawable(bitmap);  
        titleDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);  
        titleDrawable.setDither(true);  
        titleView.setBackgroundDrawable(titleDrawable); 
        
        LinearLayout baseLayout = this.findViewById(R.id.base_layout);
        
		Bitmap contentBitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.content); 
		int contentWidth = contentBitmap.getWidth();  
		int contentHeight = contentBitmap.getHeight();  
		int displayWidth = 0;
		int displayHeight = 0;
		try {  
			Display display = ((WindowManager) context  
					.getSystemService(Context.WINDOW_SERVICE))  
					.getDefaultDisplay();  
			DisplayMetrics dm = new DisplayMetrics();  
			display.getMetrics(dm);  
			// If the lookup fails, both sizes stay 0, which the scale below treats as no scaling.
			displayWidth = display.getWidth();  
			displayHeight = display.getHeight();  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
		final float contentWidthF = contentWidth;
		final float displayHeightF=  displayHeight;
		final float contentHeightF = contentHeight;
		// Width is kept as is; the drawable repeats horizontally.
		float scaleWidth = contentWidthF / contentWidthF;  
        // For a content image 100 px high on an 800 px display the factor is 8; a height of 0
        // gives 1.
        float scaleHeight =  displayHeight == 0 ? 1 :(displayHeightF / contentHeightF);  
        
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidth, scaleHeight);
		// Builds a scaled copy with filtering; only the height changes, since scaleWidth is 1.
		Bitmap resizeBitmap = Bitmap.createBitmap(contentBitmap, 0, 0, contentWidth, contentHeight, matrix, true);  
		
        BitmapDrawable baseDrawable = new BitmapDrawable(resizeBitmap);
        // Only the horizontal axis repeats, so the stretched image fills the width by tiling.
        baseDrawable.setTileModeX(TileMode.REPEAT);
        baseDrawable.setDither(true);
        baseLayout.setBackgroundDrawable(baseDrawable);
        
        button = this.findViewById(R.id.launch_usb);
        // The button reads as a stop action while the service runs in Wi-Fi mode.
        if(jalleTroService.serviceStarted == true && jalleTroService.wifiMode == true) {
        	button.setText(R.string.wifi_stop);
        }
        button.setOnClickListener(new WifiLaunchClickListener(this));
        // A running BroadcastListener sends the user to WifiView whatever the service flags say.
        if(BroadcastListener.running == true) {
        	final Intent intent = new Intent();
			intent.setClass(this.context.getApplicationContext(), WifiView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
			finish();
        }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final AlertDialog.Builder builder;
		switch(item.getItemId()){
		// The exit dialog has only a confirm button; the clear dialog adds a dismiss button.
		case R.id.exit:
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.confirm_exit);
			builder.setTitle(R.string.text_tips);
			builder.setPositiveButton(R.string.text_stop, new ExitDialogListener(this));
			builder.create().show();
			break;
		case R.id.clear:
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.confirm_stop);
			builder.setTitle(R.string.text_tips);
			builder.setPositiveButton(R.string.text_stop, new StopServiceClickListener(this));
			builder.setNegativeButton(R.string.text_dismiss,new DismissDialogListener(this));
			builder.create().show();
			break;
		}
		// Each item still passes to the default handling after its dialog is shown.
		return super.onMenuItemSelected(featureId, item);
	} 
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
