/*
 * Exercises three CommonPopup screens, the PTT history, the chat and the member list, each opened
 * through PopupTestSupport.open with its popup type over a current channel "lobby". Data is
 * written straight into the PTT and chat databases, and then the popup is told to refresh through
 * PTTContextManager's popup handler. The main looper is idled so that the handler messages and the
 * playback timing can run. Messages the popups send back to WalkieTalkie are captured by a handler
 * installed in setUp.
 */
package com.calritor.skytransceiver.popup;

import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.calritor.skytransceiver.popup.PopupTestSupport.channel;
import static com.calritor.skytransceiver.popup.PopupTestSupport.currentContext;
import static com.calritor.skytransceiver.popup.PopupTestSupport.host;
import static com.calritor.skytransceiver.popup.PopupTestSupport.open;
import static com.calritor.skytransceiver.popup.PopupTestSupport.popupType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PTT history (type 5), chat (type 6) and member list (type 21).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonPopupHistoryChatTest {

    static final String PTT_TIME = "yyyy-MM-dd HH:mm:ss.SSS z";
    static final String CHAT_TIME = "yyyy-MM-dd HH:mm:ss z";

    WalkieTalkie host;
    PTTContext ctx;
    /**
     * Copies of every message the WalkieTalkie handler receives, in arrival order; the chat test
     * reads the last one as the message it sent.
     */
    final List<Message> walkieTalkieMessages = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        PopupTestSupport.resetStatics();
        ctx = currentContext(channel("lobby", "1", "Lobby", "rtsp://127.0.0.1:41554/ptt/lobby"));
        PTTContextManager.getInstance().setWalkieTalkieHander(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) stores a copy because the looper recycles the original as
                // soon as handleMessage returns.
                walkieTalkieMessages.add(Message.obtain(msg));
            }
        });
        host = host();
    }

    /** The current time as the app stores it: GMT, PTT rows with milliseconds, chat rows without. */
    private static String gmtNow(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return f.format(new Date());
    }

    /** Runs the main looper, layout passes included. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Every text the rows of the list show. */
    private static List<String> shownTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            collect(adapter.getView(i, null, list), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A view that is not VISIBLE, whether GONE or INVISIBLE, is skipped together with all its
        // children, so hidden texts never count.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            texts.add(((TextView) v).getText().toString());
        // Children are visited depth-first in index order, so the texts come out in layout order
        // row by row.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }

    @Test
    public void pttHistoryPlaysAStoredRecordingToItsEnd() throws Exception {
        // one second of 8 kHz mono PCM16 behind a 44-byte wave header
        File wav = new File(host.getFilesDir(), "ptt1.wav");
        FileOutputStream out = new FileOutputStream(wav);
        // 8000 samples per second times 2 bytes each is 16000 bytes, which makes one second of
        // audio; with the 44-byte header that gives the 16044 bytes and the "00:00:01" duration
        // stored in the row below.
        out.write(new byte[44 + 16000]);
        out.close();
        PTTDBHelper helper = PTTDBHelper.getInstance(host, 7);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A RECEIVER row for channel "lobby" of "Open PTT". Its server address comes from the
        // current context's server info through WalkieTalkie.getCurrentServerAddress, as the chat
        // rows further down do too.
        helper.insert(db, PTTDBHelper.RECEIVER, gmtNow(PTT_TIME), "Lobby", "Bob", "00:00:01", host.getFilesDir().getPath(),
                wav.getPath(), "Open PTT", "lobby", "", 16044, gmtNow(PTT_TIME),
                WalkieTalkie.getCurrentServerAddress(ctx.getServerInfo(), ""), "open", 0);

        CommonPopup popup = open(host, CommonPopup.class, popupType(5), 10);
        idle();
        // pager is static, so the current page is read from the class; that page's adapter must
        // hold the single inserted row.
        int page = CommonPopup.pager.getCurrentItem();
        assertEquals(1, popup.pttAdapters.get(page).getCount());

        popup.findViewById(R.id.btn_play_all).performClick();
        assertNotNull(popup.audioTrack);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, popup.audioTrack.getPlayState());
        assertEquals(wav.getPath(), popup.currentFilePath);
        // The one second of audio (1000 ms) plus a 500 ms margin gives the expected total of 1500
        // ms.
        assertEquals(1000 + 500, popup.totalMilliseconds);

        // after the clip and its margin the play-all ends on the last row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // After 1600 ms have been idled, which is 100 ms past the 1500 ms total, the track is
        // released and lastPlayIndex is back to -1.
        assertNull(popup.audioTrack);
        assertEquals(-1, popup.lastPlayIndex);
    }

    @Test
    public void chatSendsTheTypedMessageAndShowsSentAndReceivedOnes() {
        CommonPopup popup = open(host, CommonPopup.class, popupType(6), 9);
        EditText input = (EditText) popup.findViewById(R.id.et_chat_input);
        View send = popup.findViewById(R.id.btn_send);
        // The chat input stays disabled until message 502 reaches the popup handler.
        assertFalse(input.isEnabled());

        // the channel's RTSP session comes up
        Message up = Message.obtain(null, 502);
        PTTContextManager.getInstance().sendPoupHanderMessage(up);
        // sendPoupHanderMessage only posts the message; idle() runs it on the main looper before
        // the input is checked.
        idle();
        assertTrue(input.isEnabled());
        input.setText("hello team");
        assertTrue(send.isEnabled());
        send.performClick();
        idle();
        Message sent = walkieTalkieMessages.get(walkieTalkieMessages.size() - 1);
        // Sending posts message 500 to the WalkieTalkie handler, with the typed text under
        // "message", and then clears the input.
        assertEquals(500, sent.what);
        assertEquals("hello team", sent.getData().getString("message"));
        assertEquals("", input.getText().toString());

        // the player stores the sent message, then a received one, and tells the popup each time
        ChatDBHelper chat = ChatDBHelper.getInstance(host, 6);
        SQLiteDatabase db = chat.getWritableDatabase();
        String address = WalkieTalkie.getCurrentServerAddress(ctx.getServerInfo(), "");
        // The row is written directly to the chat database; the popup only shows it after message
        // 9005 is handled, so the list is checked after both steps.
        chat.insert(db, ctx.ctxId, 1, gmtNow(CHAT_TIME), "Alice", "hello team", "Open PTT", "lobby", "Lobby", address, 1);
        PTTContextManager.getInstance().sendPoupHanderMessage(Message.obtain(null, 9005));
        idle();
        // The shown texts are also the assertion message, so a failure reports what the list
        // actually drew.
        assertTrue(shownTexts(popup.lvChatMembers).toString(), shownTexts(popup.lvChatMembers).contains("hello team"));

        chat.insert(db, ctx.ctxId, 0, gmtNow(CHAT_TIME), "Bob", "copy that", "Open PTT", "lobby", "Lobby", address, 1);
        // A second row with different participants is stored, and message 9103 makes the list show
        // it next to the earlier sent text.
        PTTContextManager.getInstance().sendPoupHanderMessage(Message.obtain(null, 9103));
        idle();
        List<String> texts = shownTexts(popup.lvChatMembers);
        assertTrue(texts.toString(), texts.contains("hello team"));
        assertTrue(texts.toString(), texts.contains("copy that"));
    }

    @Test
    public void chatToggleToTheCurrentChannelKeepsOnlyItsDays() {
        ChatDBHelper chat = ChatDBHelper.getInstance(host, 6);
        SQLiteDatabase db = chat.getWritableDatabase();
        SimpleDateFormat f = new SimpleDateFormat(CHAT_TIME, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        // 2 * 24 * 3600 * 1000L is 172,800,000 ms, so the row is dated two days before now in GMT;
        // the L keeps the multiplication in long.
        String twoDaysAgo = f.format(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        chat.insert(db, ctx.ctxId, 0, twoDaysAgo, "Dan", "other channel", "Open PTT", "ops", "Operations",
                WalkieTalkie.getCurrentServerAddress(ctx.getServerInfo(), ""), 1);
        // The static flag starts false, so the toggle below can be seen to turn it true.
        PlayerService.currentChannelChatViewing = false;

        CommonPopup popup = open(host, CommonPopup.class, popupType(6), 9);
        // With the "ops" row from two days ago included, the chat pager holds 2 pages; after the
        // toggle to the current channel only 1 is left.
        assertEquals(2, CommonPopup.chatPager.getAdapter().getCount());
        popup.findViewById(R.id.btn_chat_toggle).performClick();
        assertTrue(PlayerService.currentChannelChatViewing);
        assertEquals(1, CommonPopup.chatPager.getAdapter().getCount());
    }

    @Test
    public void memberListShowsTheChannelMembers() {
        // Carol is added before Bob, yet the list shows Bob first, so the popup does not keep
        // insertion order.
        ctx.playerInfo.putPlayerInifo("carol", "Carol");
        ctx.playerInfo.putPlayerInifo("bob", "Bob");
        CommonPopup popup = open(host, CommonPopup.class, popupType(21), 18);
        assertEquals("Lobby", ((TextView) popup.findViewById(R.id.tv_channel_title)).getText().toString());
        ListView list = (ListView) popup.findViewById(R.id.list_member);
        List<String> names = shownTexts(list);
        // Each row shows exactly one visible text, so the two names stand for two rows.
        assertEquals(2, names.size());
        assertEquals("Bob", names.get(0));
        assertEquals("Carol", names.get(1));
    }
}
