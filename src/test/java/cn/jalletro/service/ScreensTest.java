package cn.jalletro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ServiceHost;
import unnamed.BroadcastListener;
import unnamed.ByteUtils;
import unnamed.PcClient;
import unnamed.ResultCode;

/** The screens as the user meets them: MainView, UsbView, UsbStart, WifiView with discovery. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ServiceHost.stopAll();
        MainView.instance = null;
        UsbView.instance = null;
        WifiView.instance = null;
    }

    private void start(boolean wifi) {
        app.startService(new Intent(app, jalleTroService.class).putExtra("isWifi", wifi));
        ServiceHost.runPending();
    }

    private void wifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PC at the given loopback address on a port of the phone, once the port accepts. */
    private static Socket connect(String from, int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            Socket socket = new Socket();
            try {
                socket.bind(new InetSocketAddress(from, 0));
                socket.connect(new InetSocketAddress("127.0.0.1", port));
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                socket.close();
                if (attempt > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The next event on the notification port: its kind and value. */
    private static int[] event(Socket pc) throws IOException {
        DataInputStream in = new DataInputStream(pc.getInputStream());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new int[] {ByteUtils.readIntAt(body, 4), ByteUtils.readIntAt(body, 12)};
    }

    @Test
    public void mainViewOpensAndItsButtonLaunchesWifiViewOrAsksForANetwork() throws Exception {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.title).getBackground() instanceof BitmapDrawable);
        assertTrue(main.findViewById(R.id.base_layout).getBackground() instanceof BitmapDrawable);
        Button button = main.findViewById(R.id.launch_usb);
        assertEquals(main.getString(R.string.launch_wifi), button.getText().toString());

        button.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", next());
        assertFalse(main.isFinishing());

        wifi("192.168.1.5");
        button.performClick();
        assertEquals(WifiView.class.getName(), next());
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainViewMenuClearAndExitStopTheService() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        start(false);
        shadowOf(main).clickMenuItem(R.id.clear);
        press(AlertDialog.BUTTON_NEGATIVE);
        ServiceHost.runPending();
        assertTrue(jalleTroService.serviceStarted);
        shadowOf(main).clickMenuItem(R.id.clear);
        press(AlertDialog.BUTTON_POSITIVE);
        ServiceHost.runPending();
        assertFalse(jalleTroService.serviceStarted);
        assertFalse(main.isFinishing());

        start(false);
        shadowOf(main).clickMenuItem(R.id.exit);
        press(AlertDialog.BUTTON_POSITIVE);
        ServiceHost.runPending();
        assertFalse(jalleTroService.serviceStarted);
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainViewForwardsToTheScreenOfTheRunningMode() {
        start(false);
        assertTrue(Robolectric.buildActivity(MainView.class).setup().get().isFinishing());
        assertEquals(UsbView.class.getName(), next());
        ServiceHost.stopAll();

        start(true);
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(WifiView.class.getName(), next());
        assertEquals(main.getString(R.string.wifi_stop),
                ((Button) main.findViewById(R.id.launch_usb)).getText().toString());
    }

    @Test
    public void usbViewInUsbModeStopsTheServiceTellsThePcAndReturnsToMainView() throws Exception {
        start(false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(12345));
        try (Socket pc = connect("127.0.0.1", 12089)) {
            UsbView usb = Robolectric.buildActivity(UsbView.class).setup().get();
            assertSame(usb, UsbView.instance);
            assertTrue(usb.findViewById(R.id.ltitle).getBackground() instanceof BitmapDrawable);
            usb.findViewById(R.id.ltitle_btn).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            assertArrayEquals(new int[] {10, 0}, event(pc));
            assertNull(shadowOf(notifications).getNotification(12345));
            assertEquals(MainView.class.getName(), next());
            assertTrue(usb.isFinishing());
            ServiceHost.runPending();
            assertFalse(jalleTroService.serviceStarted);
        }
    }

    @Test
    public void usbViewForwardsUnlessTheServiceRunsInUsbMode() {
        assertTrue(Robolectric.buildActivity(UsbView.class).setup().get().isFinishing());
        assertEquals(MainView.class.getName(), next());
        assertNull(UsbView.instance);

        start(true);
        assertTrue(Robolectric.buildActivity(UsbView.class).setup().get().isFinishing());
        assertEquals(WifiView.class.getName(), next());
        Robolectric.buildActivity(WifiView.class).setup();
        assertTrue(Robolectric.buildActivity(UsbView.class).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void usbStartStartsUsbModeOrTellsTheWifiModeServiceAboutUsb() throws Exception {
        WifiView wifi = Robolectric.buildActivity(WifiView.class).setup().get();
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        assertTrue(Robolectric.buildActivity(UsbStart.class).setup().get().isFinishing());
        assertTrue(wifi.isFinishing());
        assertTrue(main.isFinishing());
        ServiceHost.runPending();
        assertTrue(jalleTroService.serviceStarted);
        assertFalse(jalleTroService.wifiMode);
        ServiceHost.stopAll();

        start(true);
        try (Socket pc = connect("127.0.0.1", 12089)) {
            assertTrue(Robolectric.buildActivity(UsbStart.class).setup().get().isFinishing());
            assertNull(shadowOf(app).getNextStartedService());
            assertArrayEquals(new int[] {10, 1}, event(pc));
            assertTrue(jalleTroService.wifiMode);
        }
    }

    @Test
    public void wifiViewStartsWifiModeAndDiscoveryLetsThePcIn() throws Exception {
        wifi("192.168.1.5");
        WifiView view = Robolectric.buildActivity(WifiView.class).setup().get();
        TextView status = view.findViewById(R.id.wifi_status);
        assertTrue(status.getText().toString().contains("192.168.1.5"));
        ServiceHost.runPending();
        assertTrue(jalleTroService.wifiMode && BroadcastListener.running);

        try (PcClient pc = new PcClient(connect("127.0.0.2", 12087))) {
            assertThrows(IOException.class, () -> pc.send("EI"));
        }
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            udp.setSoTimeout(5000);
            udp.send(new DatagramPacket(new byte[] {1}, 1, new InetSocketAddress("127.0.0.1", 12088)));
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            udp.receive(answer);
            assertArrayEquals(ByteUtils.stringToBytes(Build.MODEL),
                    Arrays.copyOf(answer.getData(), answer.getLength()));
        }
        try (PcClient pc = new PcClient(connect("127.0.0.2", 12087))) {
            assertEquals(ResultCode.SUCCESS, pc.send("EI").code);
        }
    }

    @Test
    public void wifiViewButtonStopsAndRestartsWifiModeOrOpensSettings() throws Exception {
        wifi("192.168.1.5");
        WifiView view = Robolectric.buildActivity(WifiView.class).setup().get();
        ServiceHost.runPending();
        Button button = view.findViewById(R.id.wifi_button);
        button.performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        ServiceHost.runPending();
        assertTrue(jalleTroService.serviceStarted);
        button.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        ServiceHost.runPending();
        assertFalse(jalleTroService.serviceStarted || BroadcastListener.running);
        assertEquals(view.getString(R.string.wifi_not_running),
                ((TextView) view.findViewById(R.id.wifi_status)).getText().toString());

        button.performClick();
        ServiceHost.runPending();
        assertTrue(jalleTroService.wifiMode && BroadcastListener.running);
        ServiceHost.stopAll();

        wifi(null);
        button.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next());
        WifiView.stopAll();
        assertTrue(view.isFinishing());
    }
}
