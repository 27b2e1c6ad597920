package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceHost;
import standin.StandIns;
import unnamed.NotifyPc;
import unnamed.PcClient;

/** The events the phone pushes on 12089: screen, packages, storage, USB. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.install();
    }

    @After
    public void tearDown() {
        NotifyPc.end(context);
    }

    private void send(String action, String data, boolean flags) {
        NotifyPc.broadcast(context, new Intent(action, data == null ? null : Uri.parse(data))
                .putExtra(Intent.EXTRA_REPLACING, flags).putExtra(Intent.EXTRA_DATA_REMOVED, flags));
    }

    /** Starts the service (unless wifi is null), then a session that a PC on 12089 joins. */
    private NotifyPc session(Boolean wifi) throws Exception {
        if (wifi != null) {
            context.startService(new Intent(context, jalleTroService.class).putExtra("isWifi", wifi));
            ServiceHost.runPending();
        }
        assertEquals(0, NotifyPc.command(context, "HS"));
        return NotifyPc.connect();
    }

    @Test
    public void screenOffAndOnReachPcThroughTheServicesMonitor() throws Exception {
        try (NotifyPc pc = session(false)) {
            send(Intent.ACTION_SCREEN_OFF, null, false);
            send(Intent.ACTION_SCREEN_ON, null, false);
            assertArrayEquals(new int[] {11, 2}, pc.ints());
            assertArrayEquals(new int[] {11, 1}, pc.ints());
        }
    }

    @Test
    public void packageEventsReachPcWithTheirFlags() throws Exception {
        String[] actions = {"ADDED", "CHANGED", "DATA_CLEARED", "INSTALL", "REMOVED", "REPLACED", "RESTARTED"};
        int[] flags = {1, 0, 0, 0, 5, 0, 0};
        try (NotifyPc pc = session(null)) {
            for (String action : actions) send("android.intent.action.PACKAGE_" + action, "package:com.example.app", true);
            for (int i = 0; i < actions.length; i++) {
                PcClient.Reply event = pc.next();
                assertArrayEquals(new int[] {6, i + 1, flags[i]}, new int[] {event.code, event.integer(1), event.integer(2)});
                // install and restarted send the data string with its "package:" prefix
                assertEquals(i == 3 || i == 6 ? "package:com.example.app" : "com.example.app", event.string(3));
            }
        }
    }

    @Test
    public void packageEventsAreDroppedOnceHrEndsTheSession() throws Exception {
        assertEquals(0, NotifyPc.command(context, "HS"));
        assertEquals(0, NotifyPc.command(context, "HR"));
        send(Intent.ACTION_PACKAGE_ADDED, "package:com.example.app", false);
        send(Intent.ACTION_MEDIA_REMOVED, "file:///sdcard", false);
        try (NotifyPc pc = NotifyPc.connect()) {
            assertArrayEquals(new int[] {3, 2}, pc.ints());
        }
    }

    @Test
    public void mediaStatesReachPc() throws Exception {
        String[] actions = {Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_SHARED,
                Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL};
        try (NotifyPc pc = session(null)) {
            for (String action : actions) send(action, "file:///sdcard", false);
            for (int code = 0; code < 4; code++) assertArrayEquals(new int[] {3, code}, pc.ints());
        }
    }

    @Test
    public void stoppingFromTheUsbScreenTellsPcUsbStoppedAndStopsTheService() throws Exception {
        try (NotifyPc pc = session(false)) {
            Robolectric.buildActivity(UsbView.class).setup().get().showConfirmDialog();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[] {10, 0}, pc.ints());
        }
        ServiceHost.runPending();
        assertFalse(jalleTroService.serviceStarted);
    }

    @Test
    public void usbBecomingActiveInWifiModeReachesPc() throws Exception {
        try (NotifyPc pc = session(true)) {
            Robolectric.buildActivity(UsbStart.class).setup();
            assertArrayEquals(new int[] {10, 1}, pc.ints());
        }
    }
}
