package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import standin.StandIns;
import unnamed.NotifyPc;

@RunWith(RobolectricTestRunner.class)
public class ScreenMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    @Test
    public void screenOffAndOnReachPcThroughTheServicesMonitor() throws Exception {
        StandIns.install();
        NotifyPc.broadcast(context, new Intent("android.intent.action.UMS_CONNECTED"));
        ServiceHost.runPending();
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            NotifyPc.broadcast(context, new Intent(Intent.ACTION_SCREEN_OFF));
            NotifyPc.broadcast(context, new Intent(Intent.ACTION_SCREEN_ON));
            assertArrayEquals(new int[] {11, 2}, pc.ints());
            assertArrayEquals(new int[] {11, 1}, pc.ints());
        }
    }
}
