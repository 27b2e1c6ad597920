package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.jalletro.service.MainView;
import cn.jalletro.service.jalleTroService;

/**
 * Stops the service as UsbDialogClickListener does; MainView stays open.
 */
public class StopServiceClickListener implements DialogInterface.OnClickListener {

    final MainView mainView;

    public StopServiceClickListener(MainView activity) {
        mainView = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        stopService(mainView);
    }

    static void stopService(MainView mainView) {
        Context context = MainView.getActivityContext(mainView);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(jalleTroService.NOTIFICATION_ID);
        UsbServiceHelper.sendUsbChange(0);
        if (jalleTroService.serviceStarted) {
            context.stopService(new Intent(context, jalleTroService.class));
        }
    }
}
