/*
 * Dialog button handler that closes the dialog and then has its MainView open the Wi-Fi network
 * picker with the application context, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import cn.jalletro.service.MainView;

public class ReloadDialogListener implements DialogInterface.OnClickListener {

    final MainView mainView;

    public ReloadDialogListener(MainView activity) {
        super();
        mainView = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mainView.openWifiNetworkPicker(mainView.getApplicationContext());
    }
}
