/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed; the MainView
 * passed to it is kept in a field.
 */
package unnamed;

import android.content.DialogInterface;

import cn.jalletro.service.MainView;

public class DismissDialogListener implements DialogInterface.OnClickListener {

    final MainView mainView;

    public  DismissDialogListener(MainView activity) {
        mainView = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
