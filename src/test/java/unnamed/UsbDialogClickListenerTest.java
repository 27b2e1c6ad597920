package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jalletro.service.UsbView;
import cn.jalletro.service.jalleTroService;
import standin.ServiceHost;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UsbDialogClickListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    @Test
    public void stoppingFromTheUsbScreenTellsPcUsbStoppedAndStopsTheService() throws Exception {
        StandIns.install();
        NotifyPc.broadcast(context, new Intent("android.intent.action.UMS_CONNECTED"));
        ServiceHost.runPending();
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            Robolectric.buildActivity(UsbView.class).setup().get().showConfirmDialog();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[] {10, 0}, pc.ints());
        }
        ServiceHost.runPending();
        assertFalse(jalleTroService.serviceStarted);
    }
}
