/*
 * Drives PTTBluetoothManager against Robolectric Bluetooth shadows for three link types: a serial
 * socket fed through a piped stream, a GATT link with a mode service and a lock service, and a
 * GATT link with one notify characteristic. Each test asks the manager to connect, pumps the main
 * looper until the Recorder sees an event, then writes bytes or fires onCharacteristicChanged and
 * checks the exact order of listener calls. One test instead follows a press and a release through
 * PlayerService into a PTTContext's lock status. Other tests cover end of stream, a missing
 * descriptor or service, and the filtering of paired devices. setUp and tearDown both clear the
 * manager singleton, so each test gets a fresh instance.
 */
package com.calritor.skytransceiver.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTStaticFunction;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.service.ServiceTestSupport;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;

import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

/**
 * The three PTT button kinds, each connected to a Robolectric Bluetooth shadow standing in for the
 * device: a press then a release must reach OnPTTBluetoothListener.
 */
@RunWith(RobolectricTestRunner.class)
public class PTTBluetoothManagerTest {

    /**
     * UUID of the standard Client Characteristic Configuration Descriptor. characteristic()
     * attaches it only when asked, and the descriptor-less test checks that the manager drops the
     * link without it.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Records listener calls in order. */
    static class Recorder implements OnPTTBluetoothListener {
        /**
         * Synchronized because listener calls may come from transport threads while await polls
         * contains() from the test thread. Plain strings let a test compare the whole call
         * sequence with one assertEquals.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public void onConnecting(BluetoothDevice d) { events.add("connecting"); }
        public void onConnected(BluetoothDevice d) { events.add("connected"); }
        public void onDisconnected(BluetoothDevice d) { events.add("disconnected"); }
        public void onButtonPress(BluetoothDevice d) { events.add("press"); }
        public void onButtonRelease(BluetoothDevice d) { events.add("release"); }
    }

    Application app;
    BluetoothAdapter adapter;
    PTTBluetoothManager manager;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declares the BLE system feature and an adapter that is on and enabled before the manager
        // is built, so each test starts with Bluetooth present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        // Clearing the static instance makes getInstance build a new manager, so a socket, GATT or
        // listener left by an earlier test is not reused.
        PTTBluetoothManager.instance = null;
        manager = PTTBluetoothManager.getInstance();
        manager.setApplicationContext(app);
        manager.setOnPTTBluetoothListener(recorder);
    }

    @After
    public void tearDown() {
        // The link is turned off before the singleton is dropped, so the manager that opened it is
        // the one asked to close it.
        manager.requestBluetoothOff(true);
        PTTBluetoothManager.instance = null;
    }

    /**
     * Returns a bonded remote device with the given name. The tests pass a different name for each
     * button kind.
     */
    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /**
     * Runs the main looper, its clock following the wall clock, until the condition holds (the
     * transports work on their own threads).
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // 20-second budget. Each pass advances the looper 20 ms, checks the condition, then sleeps
        // 20 ms of real time, so the transport threads and the shadowed clock move together. On
        // timeout the AssertionError fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * True once the event appears anywhere in the list, not only as the last entry. The order is
     * checked separately by the assertEquals at the end of each test.
     */
    Callable<Boolean> has(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() { return recorder.events.contains(event); }
        };
    }

    /**
     * requestBluetoothOn must return true. After "connected", the manager's bluetooth object holds
     * a socket, read by reflection. The shadow's input-stream feeder is a PipedOutputStream, and
     * bytes written to it arrive as input the manager reads from that socket.
     */
    PipedOutputStream connectSpp(BluetoothDevice device) throws Exception {
        assertTrue(manager.requestBluetoothOn(device));
        await(has("connected"));
        BluetoothSocket socket = ReflectionHelpers.getField(manager.bluetooth, "socket");
        return shadowOf(socket).getInputStreamFeeder();
    }

    @Test
    public void sppButtonPressAndReleaseReachListener() throws Exception {
        PipedOutputStream device = connectSpp(device("00:11:22:33:44:01", "SCP860"));

        // The press goes in text form and the release as a byte frame, so one test covers both
        // inputs. Awaiting the press before writing the release keeps the order the final check
        // expects.
        device.write("+PTT=P".getBytes());
        await(has("press"));
        // the 3C frame form of the release
        device.write(new byte[] { 0x3C, 0x02, 0x00, 0x07, 0x00, 0x00, 0x3E });
        await(has("release"));

        // The exact list shows no event was doubled or lost, and the link is still reported
        // connected after the release.
        assertEquals(Arrays.asList("connecting", "connected", "press", "release"), recorder.events);
        assertTrue(manager.isConnectedBluetooth());
    }

    /**
     * Compares the context's current lock status with a code. The test below expects 1703 after a
     * press and 1700 after a release.
     */
    static Callable<Boolean> lockStatus(final PTTContext ctx, final int status) {
        return new Callable<Boolean>() {
            public Boolean call() { return ctx.getCurrentLockStatus() == status; }
        };
    }

    /**
     * The app's own listener, PlayerService started as the app starts it, turns a press and a
     * release into the channel lock and unlock of its context, joined to a channel of stand-in
     * servers of its own behind the licence check.
     */
    @Test
    public void buttonLocksAndUnlocksTheChannelThroughPlayerService() throws Exception {
        // Every stub port is set to "0", so each server binds a port chosen by the system, and
        // gatewayPort() later reports the chosen one.
        Properties cfg = new Properties();
        for (String key : new String[] {"stubs.gatewayPort", "stubs.lookupPort", "stubs.udpPort", "stubs.rtspPort"}) {
            cfg.setProperty(key, "0");
        }
        StubServers servers = StubServers.start(cfg);
        // The manager is fetched again after the service has started, so the test drives the
        // instance current at that point rather than the one built in setUp.
        ServiceTestSupport.resetApp();
        Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        manager = PTTBluetoothManager.getInstance();
        final PTTContext ctx = PTTContextManager.getInstance().getCurrentPTTContext();
        // The controller is built on the context's recordHandler and its licenseCheckEnabled is
        // set false by reflection before it replaces ctx.player's controller.
        Object controller = PlayerControllerFactory.getPlayerController(null,
                (Handler) ReflectionHelpers.getField(ctx.playerHandler, "recordHandler"), app);
        ReflectionHelpers.setField(controller, "licenseCheckEnabled", false);
        ReflectionHelpers.setField(ctx.player, "controller", controller);
        // Server entry for the local gateway's secure service, with the password passed through
        // getEncryptPassword as the app's login does.
        ServerInfoPacket server = new ServerInfoPacket();
        server.serverId = "secure";
        server.server_url = "http://127.0.0.1:" + servers.gatewayPort() + "/api/service/secure";
        server.authType = "9";
        server.userId = "carol";
        server.userPwd = PTTStaticFunction.getEncryptPassword("carol-pw");
        ctx.setServerInfo(server);
        try {
            // Waiting for playerIsStarted before connecting the button makes the press reach a
            // running player.
            assertTrue(ctx.requestChannelInfo());
            await(new Callable<Boolean>() {
                public Boolean call() { return ctx.playerIsStarted; }
            });
            // Connection is awaited through isConnectedBluetooth rather than Recorder events,
            // since the Recorder is not this test's listener.
            assertTrue(manager.requestBluetoothOn(device("00:11:22:33:44:09", "SCP860")));
            await(new Callable<Boolean>() {
                public Boolean call() { return manager.isConnectedBluetooth(); }
            });
            BluetoothSocket socket = ReflectionHelpers.getField(manager.bluetooth, "socket");
            PipedOutputStream device = shadowOf(socket).getInputStreamFeeder();

            // After the press, the status must reach 1703 with carol, the logged-in user, as
            // locker. After the release it must return to 1700.
            device.write("+PTT=P".getBytes());
            await(lockStatus(ctx, 1703));
            assertEquals("carol", ctx.getLockerID());
            device.write("+PTT=R".getBytes());
            await(lockStatus(ctx, 1700));
        } finally {
            // Runs even on failure: the player is stopped and awaited before the servers stop and
            // the app is reset.
            ctx.requestPlayerStop();
            await(new Callable<Boolean>() {
                public Boolean call() { return !ctx.playerIsStarted; }
            });
            servers.stop();
            ServiceTestSupport.resetApp();
        }
    }

    @Test
    public void sppEndOfStreamDisconnectsInsteadOfRepeatingLastEvent() throws Exception {
        PipedOutputStream device = connectSpp(device("00:11:22:33:44:02", "SCP860"));
        device.write("+PTT=P".getBytes());
        await(has("press"));

        // Closing the feeder ends the socket's input stream. The 200 ms sleep and the final idle
        // let any late callback land, so a repeated press would show up in the list below.
        device.close();
        await(has("disconnected"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("connecting", "connected", "press", "disconnected"), recorder.events);
        assertFalse(manager.isConnectedBluetooth());
    }

    /**
     * The manager's connect call shows up as a BluetoothGatt on the device shadow. Services must
     * be added to that gatt before the connection change is simulated.
     */
    BluetoothGatt awaitGatt(final BluetoothDevice device) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() { return !shadowOf(device).getBluetoothGatts().isEmpty(); }
        });
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /**
     * Builds a characteristic with read and write permissions, optionally with the configuration
     * descriptor, and adds it to the service.
     */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Kept so the test can read back the value the manager wrote into the mode characteristic.
     */
    BluetoothGattCharacteristic modeChar;

    /** A CODA button: the mode service (write 09.., read back) and the lock service (notify). */
    BluetoothGattCharacteristic codaDevice(BluetoothGatt gatt, boolean lockCccd) {
        // Both services are registered as discoverable on the gatt, so service discovery after the
        // connection finds them. The lock characteristic is returned so the test can fire
        // notifications on it.
        BluetoothGattService mode = new BluetoothGattService(UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        modeChar = characteristic(mode, "481DE929-8D4C-4D9E-A574-772A73E63977",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, false);
        BluetoothGattService lock = new BluetoothGattService(UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic lockChar = characteristic(lock, "894C8042-E841-461C-A5C9-5A73D25DB08E",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, lockCccd);
        shadowOf(gatt).addDiscoverableService(mode);
        shadowOf(gatt).addDiscoverableService(lock);
        return lockChar;
    }

    @Test
    public void codaBleButtonPressAndReleaseReachListener() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:03", "CODAWheel 1");
        assertTrue(manager.requestBluetoothOn(device));
        BluetoothGatt gatt = awaitGatt(device);
        // The services are added after the gatt exists and before the connection change, so the
        // manager's discovery sees them.
        BluetoothGattCharacteristic lockChar = codaDevice(gatt, true);

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        await(has("connected"));
        // the button switched into the app mode
        assertEquals(9, modeChar.getValue()[0]);

        // A lock value of 1 is a press and 0 a release. The test calls the gatt callback directly,
        // as a notification would.
        lockChar.setValue(new byte[] { 1 });
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, lockChar);
        await(has("press"));
        lockChar.setValue(new byte[] { 0 });
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, lockChar);
        await(has("release"));

        assertEquals(Arrays.asList("connecting", "connected", "press", "release"), recorder.events);
    }

    @Test
    public void codaBleButtonWithoutNotificationDescriptorIsDropped() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:04", "CODAClick");
        assertTrue(manager.requestBluetoothOn(device));
        BluetoothGatt gatt = awaitGatt(device);
        // With lockCccd false, the lock characteristic has no descriptor. After the connection,
        // the gatt must be closed and no "connected" reported.
        codaDevice(gatt, false);

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(recorder.events.contains("connected"));
    }

    /** The Remote PTT shutter ball: a Nordic-UART style notify characteristic sending '1'/'0'. */
    BluetoothGattCharacteristic shutterBall(BluetoothGatt gatt, String serviceUuid) {
        // Builds one primary service at the caller's UUID, holding a notify-and-read
        // characteristic that starts at "0". The retry test passes a different service UUID, so
        // the characteristic exists under an unexpected service.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = characteristic(service, "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, true);
        c.setValue("0");
        shadowOf(gatt).addDiscoverableService(service);
        return c;
    }

    @Test
    public void shutterBallPressAndReleaseReachListener() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:05", "Remote PTT");
        assertTrue(manager.requestBluetoothOn(device));
        BluetoothGatt gatt = awaitGatt(device);
        BluetoothGattCharacteristic button = shutterBall(gatt, "6e400001-b5a3-f393-e0a9-e50e24dcca9e");

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        await(has("connected"));

        // The string "1" is a press and "0" a release, delivered through the gatt callback as with
        // the lock service.
        button.setValue("1");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
        await(has("press"));
        button.setValue("0");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
        await(has("release"));

        assertEquals(Arrays.asList("connecting", "connected", "press", "release"), recorder.events);
    }

    @Test
    public void shutterBallWithoutItsServiceIsClosedAndRetried() throws Exception {
        final BluetoothDevice device = device("00:11:22:33:44:06", "Remote PTT");
        assertTrue(manager.requestBluetoothOn(device));
        BluetoothGatt gatt = awaitGatt(device);
        // Same characteristic, but under a service UUID other than the one the working test uses.
        shutterBall(gatt, "0000180f-0000-1000-8000-00805f9b34fb");

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // handleConnectionFailure closes the link; the manager then connects again
        await(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(device).getBluetoothGatts().size() >= 2; }
        });
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(recorder.events.contains("connected"));
    }

    @Test
    public void pairedButtonsAreListedEvenWithoutBluetoothClass() {
        // One device has no BluetoothClass and the other is given class 0x0404. Only the first may
        // be listed, and singletonList also rules out extra entries.
        BluetoothDevice spp = device("00:11:22:33:44:07", "SCP960");
        BluetoothDevice headset = device("00:11:22:33:44:08", "Some headset");
        shadowOf(headset).setBluetoothClass(new BluetoothClass(0x0404));
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(spp, headset)));

        List paired = manager.getPairedBluetoothDevices(app);

        assertEquals(Collections.singletonList(spp), paired);
    }
}
