// The start: plays the phone on the Robolectric device. Installs the stand-ins, mounts external
// storage, launches MainView as the launcher does (printing what it shows), plugs the USB cable
// (UMS_CONNECTED) so that ConnectReceiver starts the service, prints a ready line once
// 127.0.0.1:12087 accepts, and keeps the main looper and the services running for
// -Dstart.seconds (default 600). DeviceConsole (127.0.0.1:5554) raises the phone's own events.
// Run: mvn -q test -Dtest=DeviceStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=600
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.jalletro.service.MainView;
import cn.jalletro.service.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioStandIn.class, SettingsSystemStandIn.class, VideoDecoderStandIn.class})
public class DeviceStart {

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 600);
        Context context = RuntimeEnvironment.getApplication();
        StandIns.install(context);
        DeviceConsole.listen(Integer.getInteger("start.console.port", 5554));
        MainView main = Robolectric.buildActivity(MainView.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("SCREEN: MainView \"" + ((TextView) main.findViewById(R.id.title)).getText()
                + "\" with button \"" + ((Button) main.findViewById(R.id.launch_usb)).getText() + "\"");
        context.sendBroadcast(new Intent("android.intent.action.UMS_CONNECTED").setPackage(context.getPackageName()));
        boolean ready = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ServiceHost.runPending();
            DeviceConsole.runPending(context);
            if (!ready) {
                try (Socket socket = new Socket("127.0.0.1", 12087)) {
                    ready = true;
                    System.out.println("READY: the phone serves commands on 127.0.0.1:12087");
                } catch (Exception notYet) {
                }
            }
            Thread.sleep(20);
        }
        ServiceHost.stopAll();
    }
}
