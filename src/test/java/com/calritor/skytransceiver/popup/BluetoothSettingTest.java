/*
 * Drives the Bluetooth settings screen from the settings popup down to a connected PTT button.
 * setUp resets the popup statics and clears the PTTBluetoothManager singleton, then grants the
 * Bluetooth runtime permissions and points the popup context at a channel. It then pairs two
 * devices on the default adapter and wires a PlayerService in as the manager's listener. The test
 * checks that only one of the two paired devices is listed. It then taps that device and polls
 * until the "connected" toast appears, and finally checks the manager's connected device and the
 * list's checked row.
 */
package com.calritor.skytransceiver.popup;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.audio.PTTBeepManager;
import com.calritor.skytransceiver.bluetooth.PTTBluetoothManager;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static com.calritor.skytransceiver.popup.PopupTestSupport.channel;
import static com.calritor.skytransceiver.popup.PopupTestSupport.currentContext;
import static com.calritor.skytransceiver.popup.PopupTestSupport.host;
import static com.calritor.skytransceiver.popup.PopupTestSupport.open;
import static com.calritor.skytransceiver.popup.PopupTestSupport.popupType;
import static com.calritor.skytransceiver.popup.PopupTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth settings opened from the settings popup: it lists the paired PTT buttons and connects
 * the tapped one. The platform's Bluetooth is Robolectric's stand-in adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingTest {

    WalkieTalkie host;
    /**
     * The paired device expected to be listed and connected; the second paired device is kept
     * local and must not appear.
     */
    BluetoothDevice button;

    @Before
    public void setUp() throws Exception {
        PopupTestSupport.resetStatics();
        // Nulling the static instance makes getInstance() below build a fresh manager instead of
        // reusing one from an earlier test.
        PopupTestSupport.setStatic(PTTBluetoothManager.class, "instance", null);
        // Both permissions are granted on the application before any adapter or device query runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        currentContext(channel("lobby", "1", "Lobby", "rtsp://127.0.0.1:41554/ptt/lobby"));
        host = host();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        button = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(button).setName("SHP-612 A");
        shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice headphones = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headphones).setName("Music headphones");
        shadowOf(headphones).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(button);
        bonded.add(headphones);
        shadowOf(adapter).setBondedDevices(bonded);

        // the service is the manager's listener and forwards its events to the open screen
        PlayerService service = Robolectric.buildService(PlayerService.class).get();
        PTTBeepManager.getInstance().create(RuntimeEnvironment.getApplication());
        // The application context is set before the listener is attached, and both are set before
        // the screen opens, so events from the connection reach the service.
        PTTBluetoothManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        PTTBluetoothManager.getInstance().setOnPTTBluetoothListener(service);
    }

    @Test
    public void listsThePairedButtonAndConnectsIt() throws Exception {
        CommonPopup settings = open(host, CommonPopup.class, popupType(4), 8);
        settings.findViewById(R.id.btn_bluetooth).performClick();
        BluetoothSetting screen = started(settings, BluetoothSetting.class);

        ListView list = (ListView) screen.findViewById(R.id.listDevice);
        // Two devices are bonded but the count is 1, so the screen filters the bonded set rather
        // than listing every entry.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SHP-612 A",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String connected = screen.getString(R.string.devices_connected) + " [SHP-612 A]";
        // The connection result comes back asynchronously, so the loop sleeps in real time and
        // advances the main looper until the expected toast shows. 500 rounds of 20 ms sleep give
        // about 10 s before the test fails.
        for (int n = 0; !connected.equals(ShadowToast.getTextOfLatestToast()); n++) {
            if (n > 500) // about 10 s
                fail("not connected, last toast " + ShadowToast.getTextOfLatestToast());
            Thread.sleep(20);
            // Each round also moves the main looper's clock forward 10 ms, so delayed main-thread
            // posts can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Devices are compared by address, because the manager may return a different
        // BluetoothDevice object for the same hardware.
        assertEquals(button.getAddress(), PTTBluetoothManager.getInstance().getConnectedBluetoothDevice().getAddress());
        // The tapped row being checked shows the list marks the connected device.
        assertTrue(list.isItemChecked(0));
    }
}
