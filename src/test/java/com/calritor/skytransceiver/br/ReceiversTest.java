/*
 * Calls the app's broadcast receivers directly through onReceive and checks what they queue, start
 * or send. The tests cover a network change starting a PTTContext reconnect retry, PTT key intents
 * and the media button queuing channel lock requests, a launcher logout matched on OTP, boot
 * starting PlayerService unless a force-exit flag is saved, and vendor headset events.
 * ServiceTestSupport.resetApp runs before and after every test. Results are read from the main
 * queue through ServiceTestSupport.nextMainMessage or serviceHandler.hasMessages, with the main
 * looper idled between steps.
 */
package com.calritor.skytransceiver.br;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.service.ServiceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		ServiceTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		ServiceTestSupport.resetApp();
	}

	/**
	 * Only create() is run, not a start command. Idling then runs whatever creation posted to the
	 * main looper. Tests reach the service through PlayerService.instance.
	 */
	private PlayerService startService() {
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/**
	 * create(app) is idled before the current context is read, so work it posted has run.
	 */
	private PTTContext currentContext() {
		PTTContextManager.getInstance().create(app);
		shadowOf(Looper.getMainLooper()).idle();
		return PTTContextManager.getInstance().getCurrentPTTContext();
	}

	/**
	 * The next main message must be MSG_REQUEST_CHANNLE_LOCK with the lock type in arg1 and the
	 * key code in arg2. For example, the PTT intents give (1, 0) and the headset hook gives (2,
	 * KEYCODE_HEADSETHOOK).
	 */
	private static void assertLockRequest(int lockType, int keyCode) {
		Message next = ServiceTestSupport.nextMainMessage();
		assertNotNull("lock request queued", next);
		assertEquals(PlayerService.MSG_REQUEST_CHANNLE_LOCK, next.what);
		assertEquals(lockType, next.arg1);
		assertEquals(keyCode, next.arg2);
	}

	/**
	 * Wi-Fi is set connected or disconnected and mobile is set to null, so the Wi-Fi entry alone
	 * decides the network state the receiver sees.
	 */
	private void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/**
	 * Server info, channel info and lastConnectedStatus true are the state both network tests give
	 * the context before the broadcast.
	 */
	private PTTContext contextConnectedLastTime() {
		PTTContext pttContext = currentContext();
		pttContext.setServerInfo(new ServerInfoPacket());
		pttContext.setChannelInfo(new ChannelInfoPacket());
		pttContext.getPTTInfo().lastConnectedStatus = true;
		return pttContext;
	}

	@Test
	public void networkBackStartsTheReconnectRetry() throws Exception {
		PTTContext pttContext = contextConnectedLastTime();
		setWifi(true);

		new NetworkEventListner().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// The retry starts on a background thread.
		long end = System.currentTimeMillis() + 5000;
		// A wall-clock poll with a 5-second budget that does not idle the looper.
		while (!pttContext.isRetry() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(pttContext.isRetry());
	}

	@Test
	public void networkStillDownStartsNoRetry() throws Exception {
		PTTContext pttContext = contextConnectedLastTime();
		setWifi(false);

		new NetworkEventListner().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// A fixed 300 ms gives a background retry time to start, so false here shows none was
		// started.
		Thread.sleep(300);
		assertFalse(pttContext.isRetry());
	}

	@Test
	public void pttKeyPressRequestsTheLockAndReleaseDoesNot() {
		currentContext();
		PTTKeyEventReceiver receiver = new PTTKeyEventReceiver();

		String[] pressActions = { PTTKeyEventReceiver.ACTION_AIRPTT_LOCK_PRESS,
				PTTKeyEventReceiver.ACTION_BLUEBIRD_KEY_PTT_PRESS };
		// Each press action must queue exactly one lock request (1, 0). Idling afterwards drains
		// it, so the next check reads the next action's message.
		for (String action : pressActions) {
			receiver.onReceive(app, new Intent(action));
			assertLockRequest(1, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The Point Mobile broadcast carries a KeyEvent extra. ACTION_DOWN must request the lock,
		// while ACTION_UP leaves either no message or one of another kind.
		Intent keyDown = new Intent(PTTKeyEventReceiver.ACTION_POINTMOBILE_INTENT_BROADCAST_KEY);
		keyDown.putExtra(PTTKeyEventReceiver.ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY,
				new KeyEvent(KeyEvent.ACTION_DOWN, 0));
		receiver.onReceive(app, keyDown);
		assertLockRequest(1, 0);
		shadowOf(Looper.getMainLooper()).idle();

		Intent keyUp = new Intent(PTTKeyEventReceiver.ACTION_POINTMOBILE_INTENT_BROADCAST_KEY);
		keyUp.putExtra(PTTKeyEventReceiver.ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY,
				new KeyEvent(KeyEvent.ACTION_UP, 0));
		receiver.onReceive(app, keyUp);
		Message next = ServiceTestSupport.nextMainMessage();
		assertTrue(next == null || next.what != PlayerService.MSG_REQUEST_CHANNLE_LOCK);
	}

	@Test
	public void mediaButtonReleaseRequestsTheHeadsetLock() {
		startService();

		Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON);
		down.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		MediaButtonReceiver.getInstance().onReceive(app, down);
		// Message 106 is not queued on key down and is queued only once the key comes up.
		assertFalse("a key press alone does nothing", PlayerService.instance.serviceHandler.hasMessages(106));

		Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON);
		up.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		MediaButtonReceiver.getInstance().onReceive(app, up);
		assertTrue(PlayerService.instance.serviceHandler.hasMessages(106));
		// The receiver hands the key to the service's handler, which asks the player for the lock.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// runOneTask runs only the queued handling of the key, so the lock request it posts is the
		// next main message.
		assertLockRequest(2, KeyEvent.KEYCODE_HEADSETHOOK);
	}

	/**
	 * Keeps only the sent broadcasts whose action is the logout action.
	 */
	private List<Intent> logoutBroadcasts() {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.zalmemex.airptt.AIRPTTLOGOUT".equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	@Test
	public void launcherLogoutWithItsOtpLogsOutAndTellsTheLauncher() {
		startService();
		// Only an intent whose LAUNCHERLOGOUT extra equals strLauncherOTP counts. otp-2 sends
		// nothing, while otp-1 sends one logout carrying that OTP and saves the auto-login flag as
		// false. The read defaults to true, so a missing key would fail.
		PlayerService.strLauncherOTP = "otp-1";
		LauncherEventListner receiver = new LauncherEventListner();

		Intent other = new Intent("com.zalmemex.airptt.AIRPTTLAUNCHERLOGOUT");
		other.putExtra("LAUNCHERLOGOUT", "otp-2");
		receiver.onReceive(app, other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logoutBroadcasts().isEmpty());

		Intent logout = new Intent("com.zalmemex.airptt.AIRPTTLAUNCHERLOGOUT");
		logout.putExtra("LAUNCHERLOGOUT", "otp-1");
		receiver.onReceive(app, logout);
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> sent = logoutBroadcasts();
		assertEquals(1, sent.size());
		assertEquals("otp-1", sent.get(0).getStringExtra("AIRPTTLOGOUT"));
		assertFalse(app.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE)
				.getBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", true));
	}

	@Test
	public void bootStartsThePlayerServiceUnlessForceExited() {
		SystemEventListner receiver = new SystemEventListner();

		// The boot intent must start PlayerService with BOOT_COMPLETE true. getNextStartedService
		// consumes the entry, so the later null refers only to the second boot. commit() writes
		// isForceExit before that boot is delivered.
		receiver.onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("BOOT_COMPLETE", false));

		app.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).edit().putBoolean("isForceExit", true)
				.commit();
		receiver.onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void onlyThePlantronicsButtonEventTogglesTheLock() {
		startService();
		SystemEventListner receiver = new SystemEventListner();

		// Neither {"BUTTON", 3, 1} nor the two-element {"BUTTON", 3} may queue message 104. Only
		// {"BUTTON", 3, 5} does.
		Intent other = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		other.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS,
				(Serializable) new Object[] { "BUTTON", 3, 1 });
		receiver.onReceive(app, other);
		assertFalse(PlayerService.instance.serviceHandler.hasMessages(104));

		Intent shortEvent = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		shortEvent.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS,
				(Serializable) new Object[] { "BUTTON", 3 });
		receiver.onReceive(app, shortEvent);
		assertFalse(PlayerService.instance.serviceHandler.hasMessages(104));

		Intent button = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		button.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS,
				(Serializable) new Object[] { "BUTTON", 3, 5 });
		receiver.onReceive(app, button);
		assertTrue(PlayerService.instance.serviceHandler.hasMessages(104));
	}
}
