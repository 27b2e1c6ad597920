/*
 * Click handler for the Wi-Fi screen that picks one of three outcomes. It shows the dialog while
 * BroadcastListener.running is set; otherwise it shows the not-running status when
 * resolveAddressCode gives a code other than -1 or 0; failing both, it opens the wireless
 * settings.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.jalletro.service.R;
import cn.jalletro.service.WifiView;

public class WifiClickListener implements View.OnClickListener
{
    final WifiView wifiView;

    public WifiClickListener(WifiView activity)
    {
        wifiView = activity;
    }

    @Override
    public void onClick(View view)
    {
        Context context = WifiView.getContext(wifiView);

        int address = WifiView.resolveAddressCode(context);

        if (BroadcastListener.running)
        {
            wifiView.showDialog();
        }
        else if ((address != -1) && (address != 0))
        {
            TextView uiStatus = WifiView.getStatusView(wifiView);
            uiStatus.setText(R.string.wifi_not_running);
            wifiView.refreshUi();
        }
        else
        {
            // show wireless settings
            wifiView.openSettings(WifiView.getContext(wifiView));
        }
    }
}
