package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.jalletro.service.MainView;
import cn.jalletro.service.UsbView;
import cn.jalletro.service.jalleTroService;

public class UsbDialogClickListener implements DialogInterface.OnClickListener
{
	final UsbView view;

	public UsbDialogClickListener(UsbView view)
	{
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		dialog.dismiss();
		NotificationManager notificationManager = (NotificationManager) UsbView
				.getActivityContext(view).getSystemService(
						Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(jalleTroService.NOTIFICATION_ID);

		UsbServiceHelper.sendUsbChange(0);

		if (jalleTroService.serviceStarted)
		{
			Intent intent = new Intent();
			intent.setClass(UsbView.getActivityContext(view),
					jalleTroService.class);
			UsbView.getActivityContext(view).stopService(intent);
		}

		Intent intent = new Intent();
		intent.setClass(UsbView.getActivityContext(view), MainView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UsbView.getActivityContext(view).startActivity(intent);
		view.finish();
	}
}
