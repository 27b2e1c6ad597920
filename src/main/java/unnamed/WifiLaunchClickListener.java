/*
 * Click handler that leaves MainView for WifiView when NetworkUtils reports an IP address, and
 * otherwise asks MainView to show its confirmation dialog.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import cn.jalletro.service.MainView;
import cn.jalletro.service.WifiView;

public class WifiLaunchClickListener implements View.OnClickListener {

    final MainView mainView;

    public WifiLaunchClickListener(MainView activity) {
        super();
        mainView = activity;
    }

    @Override
    public void onClick(View v) {
        long ip = NetworkUtils.getIpAddress(MainView.getActivityContext(mainView));

        // Both 0 and -1 are treated as no address.
        if (ip != 0 && ip != -1) {
            Intent intent = new Intent();
            intent.setClass(MainView.getActivityContext(mainView).getApplicationContext(), WifiView.class);
            // This flag is needed because the activity is started from the application context
            // rather than from an Activity; MainView is then finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainView.getActivityContext(mainView).getApplicationContext().startActivity(intent);
            mainView.finish();
        } else {
            mainView.showConfirmDialog();
        }
    }
}
