package com.zennenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelsalia.kaavefali.HostServices;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.TestBackend;
import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.service.Zennenix;
import com.zennenix.sdk.util.ZennenixIntent;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import server.KaaveFaliServer;

/**
 * The older SDK's service (v3) as the system starts it: Bluetooth turning on starts it through
 * BluetoothStatusChangeReceiver and it initialises against the replacement backend; turning off
 * stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStartTest {

    private KaaveFaliApplication app;
    private KaaveFaliServer server;
    private int calls;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        // The parameters a host app gave the SDK (ZennenixIntent) on an earlier start stay in its preferences.
        ZennenixAPIParams.loadParams(new ZennenixIntent.Builder("kaavefali", "ZENNENIX_API_KEY_PLACEHOLDER",
                app.getInstallationId()).getIntent(app), app);
        calls = server.log().size();
    }

    @Test
    public void bluetoothOnStartsTheServiceThatInitialisesAndOffStopsItWithExit() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ServiceController<Zennenix> service = bluetooth(BluetoothAdapter.STATE_ON);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        TestBackend.await(() -> !beacons.getRangingNotifiers().isEmpty());
        assertEquals("POST /init", sdkCalls().get(0));

        // The radio sees one of the server's beacons: the promotion of the venue it hangs in is shown.
        Beacon beacon = new Beacon() {{
            id1 = new Identifier(KaaveFaliServer.ZENNENIX_UUID); id2 = new Identifier("1"); id3 = new Identifier("7");
            distance = 1.5; rssi = -60; dataFields.add(90L);
        }};
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(new ArrayList<>(List.of(beacon)), new Region("com.zennenix.BeaconID", null, null, null));
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TestBackend.await(() -> shadowOf(notifications).size() > 0);
        assertEquals("Kaave Evi: A free Turkish delight with every coffee", String.valueOf(
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        TestBackend.await(() -> sdkCalls().contains("POST /exitClient"));
    }

    @Test
    public void withoutBleTheServiceEndsWithoutACall() throws Exception {
        ServiceController<Zennenix> service = bluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        long settle = System.currentTimeMillis() + 1000;
        TestBackend.await(() -> System.currentTimeMillis() > settle);
        assertEquals(List.of(), sdkCalls());
    }

    /**
     * Bluetooth changes state and the system tells the app; a service the app starts on it is created
     * and started as the system would.
     */
    private ServiceController<Zennenix> bluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(Zennenix.class.getName())) {
                return Robolectric.buildService(Zennenix.class, started).create().startCommand(0, 1);
            }
        }
        return null;
    }

    /** The SDK's calls that reached the backend in this test. */
    private List<String> sdkCalls() {
        List<String> log = server.log();
        return log.subList(calls, log.size()).stream()
                .filter(call -> call.matches("POST /(init|notify\\w+|serverEvent\\w*|exitClient)|GET /zennenix/.*"))
                .collect(Collectors.toList());
    }
}
