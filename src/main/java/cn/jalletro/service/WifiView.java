package cn.jalletro.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.TextView;

import unnamed.BroadcastListener;
import unnamed.DialogDismissListener2;
import unnamed.NetworkUtils;
import unnamed.WifiClickListener;

/**
 * The Wi-Fi mode screen: shows the address a PC should use and starts or stops Wi-Fi mode.
 */
public class WifiView extends Activity {
	public static WifiView instance = null;

	private TextView status = null;
	private Button button = null;

	public static Context getContext(WifiView view) {
		return view;
	}

	public static TextView getStatusView(WifiView view) {
		return view.status;
	}

	public static int resolveAddressCode(Context context) {
		return NetworkUtils.getIpAddress(context);
	}

	/** Closes the Wi-Fi screen if it is open. */
	public static void stopAll() {
		if (instance != null) {
			instance.finish();
		}
		instance = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.wifi);
		status = findViewById(R.id.wifi_status);
		button = findViewById(R.id.wifi_button);
		button.setOnClickListener(new WifiClickListener(this));
		refreshUi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	/** With an address, starts Wi-Fi mode if it isn't running and shows the address. */
	public void refreshUi() {
		int code = resolveAddressCode(this);
		if (code == 0 || code == -1) {
			status.setText(R.string.wifi_not_running);
			button.setText(R.string.launch_wifi);
			return;
		}
		if (!(jalleTroService.serviceStarted && jalleTroService.wifiMode && BroadcastListener.running)) {
			Intent intent = new Intent(getApplicationContext(), jalleTroService.class);
			intent.putExtra("isWifi", true);
			getApplicationContext().startService(intent);
		}
		status.setText(getString(R.string.wifi_address, Formatter.formatIpAddress(code)));
		button.setText(R.string.wifi_stop);
	}

	/** Asks before stopping Wi-Fi mode. */
	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_stop);
		builder.setTitle(R.string.text_tips);
		builder.setPositiveButton(R.string.text_stop, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stopService(new Intent(getApplicationContext(), jalleTroService.class));
				status.setText(R.string.wifi_not_running);
				button.setText(R.string.launch_wifi);
			}
		});
		builder.setNegativeButton(R.string.text_dismiss, new DialogDismissListener2(this));
		builder.create().show();
	}

	/** Opens the system Wi-Fi settings. */
	public void openSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
