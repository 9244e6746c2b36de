/*
 * Drives a PlayerController the way the PTT app does, against stub RTSP and relay servers started
 * per test with the licence flag switched off by reflection. Each test configures, prepares and
 * starts the player and waits on listener callbacks through latches and blocking queues. Every
 * error code goes to one shared queue, which the assertions poll and print. Two tests hold the
 * controller's monitor so that a licence refusal is timed against prepare, start or the session's
 * PLAY reply. Others check channel join and rendering, one audio play tick, and the RTSP socket
 * write timeout on a peer that never reads.
 */
package com.zalmemex.tblock.poa.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.poa.core.AudioInfo;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServers;

/**
 * The PTT player as PTTPlayer/InitAndStartTask drive it, against the stand-in RTSP relay. The
 * licence check stays in force in the code; these tests begin behind it by turning Controller's
 * own licenseCheckEnabled flag off in test code.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

	StubServers servers;
	PlayerController controller;
	final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		Properties cfg = new Properties();
		// Port 0 for every stub service, so channelUrl reads the real RTSP port back from the
		// running servers rather than from this config.
		cfg.setProperty("stubs.gatewayPort", "0");
		cfg.setProperty("stubs.lookupPort", "0");
		cfg.setProperty("stubs.udpPort", "0");
		cfg.setProperty("stubs.udpReplyPort", "0");
		cfg.setProperty("stubs.rtspPort", "0");
		servers = StubServers.start(cfg);

		Application app = RuntimeEnvironment.getApplication();
		controller = PlayerControllerFactory.getPlayerController((SurfaceHolder) null, new Handler(Looper.getMainLooper()), app);
		// The field is declared on Controller, so it is looked up there and not on the concrete
		// class the factory returns.
		Field check = Controller.class.getDeclaredField("licenseCheckEnabled");
		check.setAccessible(true);
		check.setBoolean(controller, false);
		// Codes pile up in the queue; tests poll it for the expected code or add its contents to
		// failure messages.
		controller.setOnErrorListener(new com.zalmemex.tblock.poa.core.listener.OnErrorListener() {
			@Override
			public void onError(String errorCode, String errorMessage) {
				errors.add(errorCode);
			}
		});
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Stop comes before release; talker players made inside a test are torn down in their
			// own finally blocks.
			controller.stop();
			controller.release();
		}
		if (servers != null) servers.stop();
	}

	String channelUrl() {
		return "rtsp://127.0.0.1:" + servers.rtspPorts().get(0) + servers.data.channels.get("lobby").path();
	}

	/** The PTT app's settings (InitAndStartTask). */
	void configure(PlayerController c) {
		c.setSosModel(400);
		c.setSendMediaCodec("05");
		c.setSendAudioChannelCount(1);
		c.setSendAudioSampleRate(8000);
		c.setRecvBufferingTime(0);
		c.setRtspSocketConnectTimeOut(3000);
		c.setDataSourceUri(channelUrl());
	}

	/** The PTT app's settings, then prepare and start; returns the announced audio track. */
	AudioInfo configureAndStart(PlayerController c) throws Exception {
		// The callback runs on another thread, so the latch waits for it and the one-element array
		// carries the AudioInfo back out.
		final CountDownLatch started = new CountDownLatch(1);
		final AudioInfo[] announced = new AudioInfo[1];
		c.setOnStartedListener(new com.zalmemex.tblock.poa.core.listener.OnStartedListener() {
			@Override
			public void onStarted(long position, long ts, long pos, VideoInfo videoInfo, AudioInfo audioInfo) {
				announced[0] = audioInfo;
				started.countDown();
			}
		});
		configure(c);
		c.prepare(null);
		// The state must read 1002 once prepare returns and before start; a failure message lists
		// any errors reported so far.
		assertEquals("errors " + errors, 1002, c.getState());
		c.start(0.0f);
		assertTrue("onStarted, errors " + errors, started.await(10, TimeUnit.SECONDS));
		return announced[0];
	}

	@Test
	public void rtspChannelReachesStartedStateAndJoins() throws Exception {
		// Join counts arrive on a callback thread; the queue lets the test wait up to 10 s for
		// them.
		final BlockingQueue<Integer> joined = new LinkedBlockingQueue<Integer>();
		controller.setOnChannelJoinedListener(new com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener() {
			@Override
			public void onChannelJoined(String userId, String userName, int userCount, int selfJoinSessionId) {
				joined.add(userCount);
			}
		});

		AudioInfo audio = configureAndStart(controller);
		assertEquals(1003, controller.getState());
		// the stand-in's SDP: speex/8000, mono 16-bit
		assertEquals(5, audio.codec);
		assertEquals(8000, audio.sampleRate);
		assertEquals(1, audio.channels);

		controller.joinChannel("alice", "Alice");
		Integer count = joined.poll(10, TimeUnit.SECONDS);
		assertNotNull("joined, errors " + errors, count);
		assertEquals(1, count.intValue());
		// The relay itself must also list exactly one member on the lobby path, not just the
		// callback's count.
		assertEquals(1, servers.relay.members(servers.data.channels.get("lobby").path()).size());
	}

	/** The licence server's refusal as ApplLicenseAuthManager hands it to the controller. */
	static com.zalmemex.tblock.poa.exception.PoaException refusal() {
		return new com.zalmemex.tblock.poa.exception.PoaException(
				new com.zalmemex.tblock.android.common.ErrorObject("E0014", "License Check Error : RC00002"));
	}

	/**
	 * A licence refusal (E0014, delivered on its own thread as ApplLicenseAuthManager does) that comes
	 * while prepare runs: the player is left stopped, the app's start is refused, and the refusal is reported.
	 */
	@Test
	public void refusalWhilePreparingLeavesThePlayerStopped() throws Exception {
		// The refusal calls onError from its own thread, not from the test thread.
		final Thread refusal = new Thread() {
			@Override
			public void run() {
				controller.onError(refusal());
			}
		};
		// prepare reads its parameters after starting the licence check: the refusal arrives there
		java.util.Map params = new java.util.HashMap() {
			@Override
			public Object get(Object key) {
				// Only the first parameter lookup starts the thread, since a Thread can be started
				// once. The spin then waits until it is BLOCKED on a monitor, so the refusal is
				// pending before prepare reads any value.
				if (refusal.getState() == Thread.State.NEW) {
					refusal.start();
					while (refusal.getState() != Thread.State.BLOCKED) Thread.yield();
				}
				return super.get(key);
			}
		};
		configure(controller);
		// While this thread holds the controller's monitor, the blocked refusal cannot go on, so
		// prepare and start both run first and the state between them must be 1008.
		synchronized (controller) { // the app's start comes before the refusal's stop
			controller.prepare(params);
			assertEquals(1008, controller.getState());
			controller.start(0.0f);
		}
		// E0014 must be reported exactly once: after the join the queue has to be empty.
		assertEquals("E0014", errors.poll(10, TimeUnit.SECONDS));
		refusal.join(10000);
		assertEquals(1005, controller.getState());
		assertTrue("errors " + errors, errors.isEmpty());
	}

	/** A refusal that comes while the channel's PLAY is under way: the stopped player is not started after all. */
	@Test
	public void refusalWhilePlayIsUnderWayLeavesThePlayerStopped() throws Exception {
		configure(controller);
		controller.prepare(null);
		Thread session;
		synchronized (controller) { // the session's PLAY reply waits while the refusal stops the player
			controller.start(0.0f);
			// Two reflective reads reach the private engine field and its session thread, which
			// the test waits on until it blocks against the held monitor.
			session = org.robolectric.util.ReflectionHelpers.getField(
					org.robolectric.util.ReflectionHelpers.getField(controller, "engine"), "thread");
			while (session.getState() != Thread.State.BLOCKED) Thread.yield();
			// Called from the thread that already holds the monitor, so the refusal runs at once
			// while the session's PLAY handling is still held back.
			controller.onError(refusal());
		}
		assertEquals("E0014", errors.poll(10, TimeUnit.SECONDS));
		// Once the monitor is released the session thread goes on, and the test expects it to
		// finish within 10 s and leave the state at 1005.
		session.join(10000);
		assertEquals(1005, controller.getState());
	}

	@Test
	public void voiceOfTheLockerIsRenderedByTheOtherMember() throws Exception {
		final BlockingQueue<Integer> joined = new LinkedBlockingQueue<Integer>();
		final BlockingQueue<int[]> rendered = new LinkedBlockingQueue<int[]>();
		// The same listener sees both joins: the first poll yields 1 for alice, the later one 2
		// once the talker joins.
		controller.setOnChannelJoinedListener(new com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener() {
			@Override
			public void onChannelJoined(String userId, String userName, int userCount, int selfJoinSessionId) {
				joined.add(userCount);
			}
		});
		controller.setOnTrackDataRenderedListener(new com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener() {
			@Override
			public void onTrackDataRendered(int track, int session, byte[] buffer, int offset, int size, long ts, int frameIndex) {
				// The index overload records the real frameIndex, while the other one records -1,
				// so a value of 1 proves which overload fired.
				rendered.add(new int[] {size, frameIndex});
			}

			@Override
			public void onTrackDataRendered(int track, int session, byte[] buffer, int offset, int size, long ts) {
				rendered.add(new int[] {size, -1});
			}
		});
		configureAndStart(controller);
		controller.joinChannel("alice", "Alice");
		assertNotNull(joined.poll(10, TimeUnit.SECONDS));

		// the talker: a second player of the same app joining the same channel
		PlayerController talker = PlaybackController.create(null, new Handler(Looper.getMainLooper()));
		Field check = Controller.class.getDeclaredField("licenseCheckEnabled");
		check.setAccessible(true);
		check.setBoolean(talker, false);
		try {
			configureAndStart(talker);
			talker.joinChannel("bob", "Bob");
			assertEquals(2, joined.poll(10, TimeUnit.SECONDS).intValue());
			// Nothing may be rendered before the talker asks for the channel lock.
			assertTrue(rendered.isEmpty());
			talker.requestChannelLock("bob", "Bob", "", "");

			// one decoded 20 ms Speex frame of 8 kHz mono PCM, reported as channel audio (mute mode 1)
			int[] frame = rendered.poll(15, TimeUnit.SECONDS);
			assertNotNull("rendered, errors " + errors, frame);
			assertEquals(320, frame[0]);
			assertEquals(1, frame[1]);
		} finally {
			talker.stop();
			talker.release();
		}
	}

	@Test
	public void audioTickPlaysTheQueuedFrameThroughTheAudioPlayer() throws Exception {
		final BlockingQueue<byte[]> rendered = new LinkedBlockingQueue<byte[]>();
		controller.setOnTrackDataRenderedListener(new com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener() {
			@Override
			public void onTrackDataRendered(int track, int session, byte[] buffer, int offset, int size, long ts, int frameIndex) {
				// Only frames with index 0 are recorded, and the overload without an index is
				// ignored.
				if (frameIndex == 0) rendered.add(buffer);
			}

			@Override
			public void onTrackDataRendered(int track, int session, byte[] buffer, int offset, int size, long ts) {
			}
		});
		// a plain (non-PTT) player: decoded audio goes through the AudioPlayer's queue and track
		final CountDownLatch started = new CountDownLatch(1);
		controller.setOnStartedListener(new com.zalmemex.tblock.poa.core.listener.OnStartedListener() {
			@Override
			public void onStarted(long position, long ts, long pos, VideoInfo videoInfo, AudioInfo audioInfo) {
				started.countDown();
			}
		});
		// No configure call here, so the PTT settings are not set on this player.
		controller.setRecvBufferingTime(0);
		controller.setDataSourceUri(channelUrl());
		controller.prepare(null);
		controller.start(0.0f);
		assertTrue("onStarted, errors " + errors, started.await(10, TimeUnit.SECONDS));

		byte[] pcm = new byte[320];
		pcm[0] = 7;
		// The frame goes straight into the audio player's queue; pcm[0] = 7 only keeps it from
		// being all zeros.
		controller.getAudioPlayer().queue.push(new com.zalmemex.tblock.poa.core.MediaFrame(pcm, 0, pcm.length, 775, 160, null));
		// the play tick the AudioPlayer's track sends to its peer, the controller
		controller.receive(null, 0, 0, 0, 769, null);

		byte[] played = rendered.poll(5, TimeUnit.SECONDS);
		// Identity, not equality: the same array pushed into the queue must be the one handed to
		// the listener.
		assertTrue("errors " + errors, played == pcm);
		assertEquals(0, controller.getAudioPlayer().queue.size());
		// Both counters end at 160, the same value as the fifth MediaFrame constructor argument
		// used above.
		assertEquals(160, controller.getAudioPlayer().elapsedTime);
		assertEquals(160, controller.getAudioPlayer().writtenBytes);
	}

	static com.zalmemex.tblock.poa.rtp.RtpPacket rtpPacket(int payloadLength) {
		// A 12-byte header followed by payloadLength zero bytes, so the packet is header plus
		// payload.
		com.zalmemex.tblock.poa.rtp.RtpPacket packet = new com.zalmemex.tblock.poa.rtp.RtpPacket(12 + payloadLength);
		packet.headerLength = 12;
		packet.payloadOffset = 12;
		packet.payloadLength = payloadLength;
		return packet;
	}

	/** A server that takes the connection and never reads, so the client's writes stall. */
	java.net.ServerSocket stalledServer() throws Exception {
		final java.net.ServerSocket server = new java.net.ServerSocket();
		// Set before bind so the small receive buffer applies to the accepted socket; since the
		// peer never reads, the client's sends soon fill the buffers and block.
		server.setReceiveBufferSize(4096);
		server.bind(new java.net.InetSocketAddress("127.0.0.1", 0));
		return server;
	}

	@Test
	public void stalledSocketWriteFiresTheWriteTimeout() throws Exception {
		java.net.ServerSocket server = stalledServer();
		final com.zalmemex.tblock.poa.rtp.RtspClient rtsp = controller.getRtsp();
		try {
			controller.setRtspSocketWriteTimeOut(300);
			String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/stalled";
			assertTrue(rtsp.connect("127.0.0.1", server.getLocalPort(), url, 3000, 0));
			final java.net.Socket peer = server.accept();
			// The state is forced to 1003 without going through prepare and start.
			controller.setState(1003);

			Thread writer = new Thread() {
				@Override
				public void run() {
					com.zalmemex.tblock.poa.rtp.RtpPacket packet = rtpPacket(1400);
					// Sends 1400-byte payloads until a send fails, the thread is interrupted or
					// 100000 sends are done; once the buffers are full a send blocks for longer
					// than the 300 ms timeout.
					for (int i = 0; i < 100000 && !isInterrupted(); i++) {
						if (!rtsp.sendInterleavedRtp(0, packet)) break;
					}
				}
			};
			// Daemon, so a writer still stuck in a blocked send cannot keep the JVM alive after
			// the test.
			writer.setDaemon(true);
			writer.start();

			assertEquals("E0034", errors.poll(10, TimeUnit.SECONDS));
			writer.interrupt();
			peer.close();
		} finally {
			server.close();
		}
	}

	@Test
	public void completedWritesDoNotFireTheWriteTimeout() throws Exception {
		java.net.ServerSocket server = stalledServer();
		com.zalmemex.tblock.poa.rtp.RtspClient rtsp = controller.getRtsp();
		try {
			controller.setRtspSocketWriteTimeOut(200);
			String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/idle";
			assertTrue(rtsp.connect("127.0.0.1", server.getLocalPort(), url, 3000, 0));
			java.net.Socket peer = server.accept();
			controller.setState(1003);

			// One 100-byte packet fits in the buffers, so the write completes even though the peer
			// never reads.
			assertTrue(rtsp.sendInterleavedRtp(0, rtpPacket(100)));
			// Waiting 800 ms, four times the 200 ms timeout, without any error shows that a
			// completed write does not fire it.
			assertEquals(null, errors.poll(800, TimeUnit.MILLISECONDS));
			peer.close();
		} finally {
			server.close();
		}
	}
}
