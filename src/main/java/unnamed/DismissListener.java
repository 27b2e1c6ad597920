package unnamed;

import android.content.DialogInterface;

import cn.jalletro.service.UsbView;

public class DismissListener implements DialogInterface.OnClickListener {

    final UsbView usbView;

    public DismissListener(UsbView activity) {
        usbView = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
