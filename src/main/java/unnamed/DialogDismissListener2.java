/*
 * Dialog button handler that closes the dialog whatever button was pressed, keeping a reference to
 * the WifiView that created it.
 */
package unnamed;

import android.content.DialogInterface;

import cn.jalletro.service.WifiView;

public class DialogDismissListener2 implements DialogInterface.OnClickListener
{
    final WifiView wifiView;

    public DialogDismissListener2(WifiView activity)
    {
        wifiView = activity;
    }

    @Override
    public void onClick(DialogInterface dialog,int which)
    {
        dialog.dismiss();
    }
}
