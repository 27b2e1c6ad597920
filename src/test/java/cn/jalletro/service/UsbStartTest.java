package cn.jalletro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import unnamed.PcClient;
import unnamed.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class UsbStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void cable(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.runPending();
    }

    @After
    public void tearDown() {
        ServiceHost.stopAll();
    }

    @Test
    public void cableStartsServiceThatAnswersEbookCountAndStopsOnUnplug() throws Exception {
        cable("android.intent.action.UMS_CONNECTED");
        assertTrue(jalleTroService.serviceStarted);

        PcClient.Reply reply = null;
        for (int attempt = 0; reply == null; attempt++) {
            try (PcClient pc = PcClient.connect(12087)) {
                reply = pc.send("EI");
            } catch (ConnectException e) {
                if (attempt > 50) throw e;
                Thread.sleep(100);
            }
        }
        assertEquals(ResultCode.SUCCESS, reply.code);
        assertEquals(0, reply.integer(0));

        cable("android.intent.action.UMS_DISCONNECTED");
        assertFalse(jalleTroService.serviceStarted);
        // the JDK closes a port that a thread is accepting on only once that thread wakes
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 12087)) {
                if (attempt > 50) throw new AssertionError("port 12087 still accepts");
                Thread.sleep(100);
            } catch (ConnectException expected) {
                break;
            }
        }
    }
}
