/*
 * Starts PlayerService under Robolectric and checks what it shows and sounds: the text of its
 * NOTI_PTT notification and which raw beep resources end up in a started MediaPlayer. Every raw
 * resource is registered with the media shadow, and a create listener collects each MediaPlayer
 * the service makes, so startedPlayerOf can search them afterwards. Static managers and the
 * service instance are cleared by ServiceTestSupport.resetApp before and after each test. Lock,
 * unlock and duplicate-login calls go straight to PlayerService.instance; retry and delayed
 * notices need the main looper idled before the text changes.
 */
package com.calritor.skytransceiver.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private Application app;
	/**
	 * Filled only by the create listener, in creation order; never cleared within a test, so it
	 * holds every player, started or not.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// Clears the static singletons first, so PTTContextManager.getInstance in joinedContext
		// builds a context on this test's application.
		ServiceTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();

		// Each beep is a short tone; the media shadow needs to know the raw resources exist.
		for (Field field : R.raw.class.getFields()) {
			// Each R.raw field is a static int resource id; every beep is registered as 150 ms
			// long with no preparation delay, so the shadow accepts it as a data source.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, beepUri(field.getInt(null))),
					new ShadowMediaPlayer.MediaInfo(150, 0));
		}
		// Records every MediaPlayer the service creates, because the service keeps them to itself
		// and startedPlayerOf must inspect them.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// Gives the audio manager a fixed ringer mode and voice-call volume before the service
		// starts.
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
	}

	@After
	public void tearDown() throws Exception {
		// The create listener is static on ShadowMediaPlayer; clearing it stops later tests from
		// adding players to this instance's list.
		ShadowMediaPlayer.setCreateListener(null);
		ServiceTestSupport.resetApp();
	}

	/**
	 * The same URI form is used when registering and when searching, so the two DataSource values
	 * compare equal.
	 */
	private Uri beepUri(int rawId) {
		return Uri.parse("android.resource://" + app.getPackageName() + "/" + rawId);
	}

	/**
	 * create followed by startCommand(flags 0, start id 1), the path that makes the service go
	 * foreground and set PlayerService.instance.
	 */
	private PlayerService startService() {
		return Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Reads the notification currently posted under NOTI_PTT, so each call sees the latest text;
	 * failing the assert means nothing is posted under that id.
	 */
	private CharSequence postedText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(PlayerService.NOTI_PTT);
		assertNotNull(notification);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Returns the first collected player playing that resource in the STARTED state, or null; a
	 * player that was created or prepared but not started does not count.
	 */
	private MediaPlayer startedPlayerOf(int rawId) {
		DataSource beep = DataSource.toDataSource(app, beepUri(rawId));
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = shadowOf(player);
			if (beep.equals(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}

	/**
	 * The userId here is what the lock calls compare with the locker id, and "Alpha" is the text
	 * expected once the channel is unlocked.
	 */
	private PTTContext joinedContext(String userId) {
		PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
		ServerInfoPacket serverInfo = new ServerInfoPacket();
		serverInfo.userId = userId;
		pttContext.setServerInfo(serverInfo);
		ChannelInfoPacket channelInfo = new ChannelInfoPacket();
		channelInfo.chId = "1";
		channelInfo.chName = "Alpha";
		pttContext.setChannelInfo(channelInfo);
		return pttContext;
	}

	@Test
	public void startRunsInForegroundWithChannelNotification() {
		PlayerService service = startService();

		assertSame(service, PlayerService.instance);
		ShadowService shadow = shadowOf(service);
		assertEquals(PlayerService.NOTI_PTT, shadow.getLastForegroundNotificationId());
		Notification notification = shadow.getLastForegroundNotification();
		assertEquals(app.getString(R.string.wt_initializing),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
		// The content intent must be an immutable PendingIntent.
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
		assertEquals(app.getString(R.string.wt_initializing), postedText().toString());
	}

	@Test
	public void lockByAnotherUserBeepsAndShowsTheLocker() {
		startService();
		PTTContext pttContext = joinedContext("me");
		Bundle bundle = new Bundle();
		bundle.putCharSequence("success", "true");

		// The locker "bob" differs from the joined user "me", so the notice names the locker
		// ("Locked by Bob") and the someone-else beep plays.
		PlayerService.instance.playerLock(bundle, pttContext, true, "bob", "Bob");

		assertEquals("Locked by Bob", postedText().toString());
		assertNotNull("lock beep of someone else plays", startedPlayerOf(R.raw.lock_by_someone_song));
	}

	@Test
	public void ownLockPlaysThePreparedLockBeepAndUnlockShowsTheChannel() {
		startService();
		PTTContext pttContext = joinedContext("me");

		// Locker "me" equals the joined user, so the own-lock beep plays instead.
		PlayerService.instance.playerLock(new Bundle(), pttContext, true, "me", "Me");
		assertNotNull(startedPlayerOf(R.raw.lock_by_me_song));

		// Set by hand before unlocking, so the unlock is the current user's own; afterwards the
		// notification falls back to the channel name.
		pttContext.lockerId = "me";
		PlayerService.instance.playerUnlock(new Bundle(), pttContext, true, "me");
		assertNotNull(startedPlayerOf(R.raw.unlock_song));
		assertEquals("Alpha", postedText().toString());
	}

	@Test
	public void reconnectShowsTheRetryLabelByItsFixedId() {
		startService();
		PTTContext pttContext = joinedContext("me");

		// The retry label is posted through the main looper, so it only appears after the queue is
		// idled.
		pttContext.retryHandlerStart();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wt_retrying), postedText().toString());

		pttContext.retryHandlerStop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wt_no_channel), postedText().toString());
	}

	@Test
	public void duplicateLoginBeepsThenShowsTheLogoutNotice() {
		startService();

		PlayerService.instance.duplicatedChannelLogin();
		assertNotNull(startedPlayerOf(R.raw.stopped_song));

		// The stop beep starts at once, but the logout notice only appears after a second of main
		// looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.USER_LOGING_OUT), postedText().toString());
	}
}
