/*
 * Stores rows through ChatDBHelper and PTTDBHelper, reads back today's rows as a cursor and checks
 * the views that ChatCursorAdapter and PttCursorAdapter build from them. A row's type decides
 * which part of its view shows. The chat type picks one of four bubble layouts, and a PTT row's
 * played state shows or hides the unplayed mark. Times are written in GMT in their stored form,
 * while the cursor is selected by the date DateUtil gives for today.
 */
package com.calritor.skytransceiver.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.db.ChatDBHelper;
import com.calritor.skytransceiver.db.PTTDBHelper;
import com.calritor.skytransceiver.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * The chat and PTT history lists show the rows the database helpers stored, each in its form.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAdaptersTest {

    Context context;
    FrameLayout parent;
    String today;

    @Before
    public void setUp() throws Exception {
        // Sets each helper's static instance field to null, so getInstance opens a fresh helper
        // with this test's context instead of one kept from an earlier test.
        for (Class<?> c : new Class<?>[] {ChatDBHelper.class, PTTDBHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        parent = new FrameLayout(context);
        today = DateUtil.getCurrentDateToString("yyyy-MM-dd");
    }

    /** Now in GMT, in the form the service and the player handler store. */
    private static String gmtNow(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return f.format(new Date());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void chatRowsShowInTheBubbleOfTheirSender() {
        ChatDBHelper helper = ChatDBHelper.getInstance(context, 6);
        SQLiteDatabase db = helper.getWritableDatabase();
        String time = gmtNow("yyyy-MM-dd HH:mm:ss z");
        // The second number is the message type; the checks below show 0 drawn in the own bubble,
        // 1 in the others' bubble, 2 as a system line and 3 as a sent message.
        helper.insert(db, "A", 0, time, "Alice", "hi all", "Open PTT", "lobby", "Lobby", "127.0.0.1:41022", 0);
        helper.insert(db, "A", 1, time, "Bob", "hello", "Open PTT", "lobby", "Lobby", "127.0.0.1:41022", 0);
        helper.insert(db, "A", 2, time, "", "Bob joined", "Open PTT", "lobby", "Lobby", "127.0.0.1:41022", 0);
        helper.insert(db, "A", 3, time, "Alice", "sent one", "Open PTT", "lobby", "Lobby", "127.0.0.1:41022", 0);

        // All four rows were stored just now, so today's selection returns them in insertion
        // order, as the positions below assume.
        Cursor cursor = helper.selectChatCursor(db, null, today);
        ChatCursorAdapter adapter = new ChatCursorAdapter(context, cursor, 0);
        assertEquals(4, adapter.getCount());

        // A null convertView makes the adapter inflate a new row.
        View mine = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, visibility(mine, R.id.chat_me));
        assertEquals(View.GONE, visibility(mine, R.id.chat_others));
        assertEquals("Alice", text(mine, R.id.chat_me_text2));
        assertEquals("hi all", text(mine, R.id.chat_me_text3));

        View other = adapter.getView(1, null, parent);
        assertEquals(View.VISIBLE, visibility(other, R.id.chat_others));
        assertEquals(View.GONE, visibility(other, R.id.chat_me));
        assertEquals("Bob", text(other, R.id.chat_others_text2));
        assertEquals("hello", text(other, R.id.chat_others_text3));

        // a recycled row takes the form of its new message
        View system = adapter.getView(2, other, parent);
        assertEquals(View.VISIBLE, visibility(system, R.id.chat_system));
        // The others' bubble shown for Bob must be hidden again when the view is reused.
        assertEquals(View.GONE, visibility(system, R.id.chat_others));
        assertEquals("Bob joined", text(system, R.id.chat_system_text2));

        View sent = adapter.getView(3, null, parent);
        assertEquals(View.VISIBLE, visibility(sent, R.id.chat_me_sendmessage));
        assertEquals("sent one", text(sent, R.id.chat_me_sendmessage_text2));
        cursor.close();
    }

    @Test
    public void pttRowsShowSenderChannelLengthPlaceAndUnplayedMark() {
        PTTDBHelper helper = PTTDBHelper.getInstance(context, 7);
        SQLiteDatabase db = helper.getWritableDatabase();
        String saved = gmtNow("yyyy-MM-dd HH:mm:ss.SSS z");
        // The location is stored as latitude|longitude; 35.5|139.75 is shown below in degrees,
        // minutes and seconds.
        helper.insert(db, PTTDBHelper.NOT_PLAYED, saved, "Lobby", "Bob", "00:00:03", "/ptt", "/ptt/1.wav",
                "Open PTT", "lobby", "35.5|139.75", 100, saved, "127.0.0.1:41022", "open", 0);
        // a played row of a 1:1 call (channel type 1)
        helper.insert(db, PTTDBHelper.RECEIVER, saved, "1:1 with Carol", "Carol", "00:00:07", "/ptt", "/ptt/2.wav",
                "Open PTT", "lobby", "", 200, saved, "127.0.0.1:41022", "open", 1);
        // a row without a server id is not stored
        helper.insert(db, PTTDBHelper.NOT_PLAYED, saved, "Lobby", "Dave", "00:00:01", "/ptt", "/ptt/3.wav",
                "Open PTT", "lobby", "", 100, saved, "127.0.0.1:41022", "", 0);

        Cursor cursor = helper.selectPttCursor(db, null, today);
        PttCursorAdapter adapter = new PttCursorAdapter(context, cursor, 0, new Handler(Looper.getMainLooper()));
        // Three inserts give two rows, because Dave's row with an empty server id was not stored.
        assertEquals(2, adapter.getCount());

        View unplayed = adapter.getView(0, null, parent);
        assertEquals("Bob", text(unplayed, R.id.ptt_call_status));
        assertEquals("Lobby", text(unplayed, R.id.status));
        assertEquals("00:00:03", text(unplayed, R.id.ptt_package));
        // Seconds are formatted with the default locale's decimal separator. 35.5 gives 35° and
        // 0.5×60 = 30 minutes, and 139.75 gives 139° and 45 minutes, both with 0 seconds.
        String seconds = String.format("%.2f", 0.0);
        assertEquals("35°30´" + seconds + "˝N 139°45´" + seconds + "˝E", text(unplayed, R.id.textview_latlong));
        // The unplayed mark shows for a NOT_PLAYED row.
        assertEquals(View.VISIBLE, visibility(unplayed, R.id.readcheck));

        View played = adapter.getView(1, null, parent);
        assertEquals("Carol", text(played, R.id.ptt_call_status));
        assertEquals("1:1 with Carol", text(played, R.id.status));
        // An empty location leaves the coordinates text empty, and a RECEIVER row has no unplayed
        // mark.
        assertEquals("", text(played, R.id.textview_latlong));
        assertEquals(View.GONE, visibility(played, R.id.readcheck));
        cursor.close();
    }
}
