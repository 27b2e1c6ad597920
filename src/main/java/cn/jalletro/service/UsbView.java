/*
 * USB-mode screen. onCreate sends the user to MainView when jalleTroService is stopped, or to
 * WifiView in Wi-Fi mode, and then finishes. Only in USB mode does it show the usb layout, with
 * the same title tiling and height-stretched background as MainView, and wire its button to
 * UsbViewClickListener. The static instance is set only on that path and lets closeInstance finish
 * the screen.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DismissListener;
import unnamed.UsbDialogClickListener;
import unnamed.UsbViewClickListener;

public class UsbView extends Activity {
	/**
	 * Stays null for a forwarded instance, since only the USB branch of onCreate sets it.
	 */
	public static UsbView instance = null;

	private Button button = null;
	private Context context = null;
	
	public static Context getActivityContext(UsbView activity){
		return activity.context;
	}
	
	/**
	 * Unlike MainView.closeInstance, this clears instance at once instead of waiting for
	 * onDestroy.
	 */
	public static void closeInstance(){
		if(instance != null){
			instance.finish();
		}
		instance = null;
	}
	
	/**
	 * Asks before stopping; the confirm listener receives this activity.
	 */
	public void showConfirmDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.confirm_stop);
		builder.setTitle(R.string.text_tips);
		builder.setPositiveButton(R.string.text_stop, new UsbDialogClickListener(this));
		builder.setNegativeButton(R.string.text_dismiss, new DismissListener(this));
		builder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A stopped service takes priority over the mode check below.
        if (jalleTroService.serviceStarted == false) {
        	final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), MainView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
			this.finish();
        }else if(jalleTroService.wifiMode == true){
        	// A second WifiView is launched only if none is recorded.
        	if(WifiView.instance == null) {
				final Intent intent = new Intent();
				intent.setClass(getApplicationContext(), WifiView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
			}
			this.finish();
        }else{
        	//显示usb界面
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.usb);
		
		UsbView.instance = this;
		// Set before the display lookup below, which calls getSystemService on this field.
		this.context = this;
		TextView titleView = this.findViewById(R.id.ltitle);
		Bitmap bitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.title); 
        BitmapDrawable titleDrawable = new BitmapDrawable(bitmap);  
        titleDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);  
        titleDrawable.setDither(true);  
        titleView.setBackgroundDrawable(titleDrawable); 
        
        LinearLayout baseLayout = this.findViewById(R.id.lbase_layout);
        
        Bitmap contentBitmap=BitmapFactory.decodeResource(this.getResources(),R.drawable.content); 
        int contentWidth = contentBitmap.getWidth();  
        int contentHeight = contentBitmap.getHeight();

        int displayWidth = 0;
        int displayHeight = 0;
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            displayWidth = display.getWidth();
            // On failure the height stays 0, and the image is left unscaled.
            displayHeight = display.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final float contentWidthF = contentWidth;
        //屏幕高度
        final float displayHeightF=  displayHeight;
        final float contentHeightF = contentHeight;
        
        //获取缩放比例
        float scaleWidth = contentWidthF / contentWidthF;  
        // For a content image 200 px high on a 1280 px display, the factor is 6.4.
        float scaleHeight =  displayHeight == 0 ? 1 :(displayHeightF / contentHeightF);  
        
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizeBitmap = Bitmap.createBitmap(contentBitmap, 0, 0, contentWidth, contentHeight, matrix, true);
        BitmapDrawable baseDrawable = new BitmapDrawable(resizeBitmap);
        // Only the width repeats, so the stretched image fills the screen by horizontal tiling.
        baseDrawable.setTileModeX(TileMode.REPEAT);
        baseDrawable.setDither(true);
        baseLayout.setBackgroundDrawable(baseDrawable);
        
        button = this.findViewById(R.id.ltitle_btn);
        // The title button's listener is handed this activity.
        button.setOnClickListener(new UsbViewClickListener(this));
        }
	}
	@Override
	protected void onStart() {
		super.onStart(); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference to this activity so it is not kept alive by it; one that
		// forwarded and finished never held it.
		if (instance == this) instance = null;
	}
}
