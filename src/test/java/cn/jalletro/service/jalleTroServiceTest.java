package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import standin.StandIns;
import unnamed.NotifyPc;

@RunWith(RobolectricTestRunner.class)
public class jalleTroServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    @Test
    public void usbBecomingActiveInWifiModeReachesPc() throws Exception {
        StandIns.install();
        context.startService(new Intent(context, jalleTroService.class).putExtra("isWifi", true));
        ServiceHost.runPending();
        assertTrue(jalleTroService.wifiMode);
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            Robolectric.buildActivity(UsbStart.class).setup();
            assertArrayEquals(new int[] {10, 1}, pc.ints());
        }
    }
}
