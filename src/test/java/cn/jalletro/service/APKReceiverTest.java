package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import unnamed.NotifyPc;
import unnamed.PcClient;

@RunWith(RobolectricTestRunner.class)
public class APKReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    private void pkg(String action, boolean replacing, boolean dataRemoved) {
        NotifyPc.broadcast(context, new Intent("android.intent.action." + action, Uri.parse("package:com.example.app"))
                .putExtra(Intent.EXTRA_REPLACING, replacing).putExtra(Intent.EXTRA_DATA_REMOVED, dataRemoved));
    }

    @Test
    public void packageEventsReachPcWithTheirFlags() throws Exception {
        assertEquals(0, NotifyPc.command(context, "HS"));
        try (NotifyPc pc = NotifyPc.connect()) {
            String[] actions = {"PACKAGE_ADDED", "PACKAGE_CHANGED", "PACKAGE_DATA_CLEARED", "PACKAGE_INSTALL",
                    "PACKAGE_REMOVED", "PACKAGE_REPLACED", "PACKAGE_RESTARTED"};
            for (String action : actions) pkg(action, true, true);
            int[] flags = {1, 0, 0, 0, 5, 0, 0};
            for (int i = 0; i < actions.length; i++) {
                PcClient.Reply event = pc.next();
                assertArrayEquals(new int[] {6, i + 1, flags[i]}, new int[] {event.code, event.integer(1), event.integer(2)});
                assertEquals("com.example.app", event.string(3));
            }
        }
    }

    @Test
    public void packageEventsAreDroppedOnceHrEndsTheSession() throws Exception {
        assertEquals(0, NotifyPc.command(context, "HS"));
        assertEquals(0, NotifyPc.command(context, "HR"));
        pkg("PACKAGE_ADDED", false, false);
        NotifyPc.broadcast(context, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        try (NotifyPc pc = NotifyPc.connect()) {
            assertArrayEquals(new int[] {3, 2}, pc.ints());
        }
    }
}
