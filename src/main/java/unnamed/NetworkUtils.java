package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/** The Wi-Fi address as WifiManager gives it, 0 when there is none. */
	public static int getIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || wifi.getConnectionInfo() == null) {
			return 0;
		}
		return wifi.getConnectionInfo().getIpAddress();
	}
}
