package unnamed;

import android.content.DialogInterface;

import cn.jalletro.service.MainView;

/**
 * Stops the service if it runs and closes MainView.
 */
public class ExitDialogListener implements DialogInterface.OnClickListener {

    final MainView mainView;

    public ExitDialogListener(MainView activity) {
        mainView = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        StopServiceClickListener.stopService(mainView);
        mainView.finish();
    }
}
