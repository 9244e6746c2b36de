/*
 * Binds chat cursor rows to list rows, inflating one chat_list_item per row. newView inflates a
 * row once and caches its four bubble layouts and their text views in a ChatViewHolder stored as
 * the view's tag. bindView runs for each row, including recycled ones: it reads that tag, decodes
 * the Base64 name and message, turns the stored time into a local time-of-day string and shows the
 * layout chosen by the sender code in column 2. The currentHolder field is shared by both methods
 * and only holds whichever holder was last created or bound.
 */
package com.calritor.skytransceiver.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.client.wtUIConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatCursorAdapter extends CursorAdapter {

	LayoutInflater inflater;
	SimpleDateFormat dateFormat;
	/**
	 * Scratch reference reassigned on every newView and bindView call; it carries no per-row state
	 * from one call to the next.
	 */
	ChatViewHolder currentHolder;

	/**
	 * Chat의 ListView 항목 구성을 위한 Cursor 어댑터
	 * Constructor
	 */
	public ChatCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
		// Expects full date, time and zone text; the zone used for parsing is reset in bindView
		// before every parse.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Logger.debug(wtConst.TAGS, "ChatCursorAdapter - bindView");

		// DB 에서 select 해온 문자열.. 
		String pttContextId = cursor.getString(1);
		// Column 1 holds the context id that picks the text colour, and column 2 the sender code:
		// 3 sent, 2 system, 1 others, 0 mine. Column 0 is not read.
		int isSender = cursor.getInt(2);
		String timeFromMysql = cursor.getString(3);
		// Name and message are stored Base64-encoded, and new String decodes the bytes with the
		// platform default charset. A value that is not valid Base64 makes decode throw
		// IllegalArgumentException, which bindView does not catch.
		String nickname = new String(Base64.decode(cursor.getString(4), Base64.DEFAULT));
		String message =  new String(Base64.decode(cursor.getString(5), Base64.DEFAULT));

		Logger.info(wtConst.TAGS, "TimeZone.getDefault() = " + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));

		String timezone_string = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

		// TimeZone.getTimeZone falls back to GMT when the short display name is not an ID it
		// recognises, so the parse zone depends on how that name reads on the device.
		dateFormat.setTimeZone(TimeZone.getTimeZone(timezone_string));

		//dateFormat instance 를 자바 날짜 객체로 변환.
		Date date = null;
		try {
			// A string that does not fit the pattern makes the row show the current time instead
			// of failing the bind.
			date = dateFormat.parse(timeFromMysql);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}

		// 자바 날짜 객체를 안드로이드 날짜 문자열로 .. 
		// 로케일에 맞게.. 본인의 타임존 기준으로 된 값이 나옴.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTime(date);
		// Only the time of day is shown, formatted for the device locale and its 12/24-hour
		// setting, and the date part is dropped.
		String time  = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);


		if (Logger.isDebugEnabled()) {
			Logger.debug(wtConst.TAGS, "############ dbStrng ############");
			Logger.debug(wtConst.TAGS, "pttContextId = " + pttContextId);
			Logger.debug(wtConst.TAGS, "isSender = " + isSender);
			Logger.debug(wtConst.TAGS, "time = " + time);
			Logger.debug(wtConst.TAGS, "name = " + nickname);
			Logger.debug(wtConst.TAGS, "content = " + message);
			Logger.debug(wtConst.TAGS, "#################################");
		}

		// This is the holder newView attached, so bindView relies on every row view having come
		// from newView.
		currentHolder = (ChatViewHolder) view.getTag();

		// 나의 메시지 
		if( isSender == 3) {

			// Each branch makes its own layout visible and hides the other three, because a
			// recycled row may still show the layout of its previous item. A code outside 0 to 3
			// matches no branch and leaves the recycled row as it was.
			currentHolder.sentLayout.setVisibility(View.VISIBLE);

			currentHolder.meLayout.setVisibility(View.GONE);			
			currentHolder.othersLayout.setVisibility(View.GONE);			
			currentHolder.systemLayout.setVisibility(View.GONE);

			// Text colour is set only for the ids A, B and 1_1; any other id keeps whatever colour
			// the recycled view last had.
			if ("A".equals(pttContextId)) {
				currentHolder.sentMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
				currentHolder.sentTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
			}
			else if ("B".equals(pttContextId)) {
				currentHolder.sentMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
				currentHolder.sentTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
			}
			else if ("1_1".equals(pttContextId)) {
				currentHolder.sentMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_1);
				currentHolder.sentTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_1);
			}

			currentHolder.sentMessageText.setText(message);
			currentHolder.sentTimeText.setText(time);
		
			
		// 시스템 메시지 
		} else if( isSender == 2) {
			// System rows show only message and time; the decoded nickname is not displayed here
			// or in sent rows.
			currentHolder.systemLayout.setVisibility(View.VISIBLE);

			currentHolder.meLayout.setVisibility(View.GONE);			
			currentHolder.othersLayout.setVisibility(View.GONE);			
			currentHolder.sentLayout.setVisibility(View.GONE);

			if ("A".equals(pttContextId)) {
				currentHolder.systemMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
				currentHolder.systemTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_A);
			}
			else if ("B".equals(pttContextId)) {
				currentHolder.systemMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
				currentHolder.systemTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_B);
			}
			else if ("1_1".equals(pttContextId)) {
				currentHolder.systemMessageText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_1);
				currentHolder.systemTimeText.setTextColor(wtUIConst.CHAT_SYSTEM_MSG_1);
			}		

			currentHolder.systemMessageText.setText(message);
			currentHolder.systemTimeText.setText(time);

		// 다른 사용자의 메시지 
		} else if( isSender == 1){
			// Rows from other users show the name, message and time inside a bubble.
			currentHolder.othersLayout.setVisibility(View.VISIBLE);

			currentHolder.meLayout.setVisibility(View.GONE);			
			currentHolder.systemLayout.setVisibility(View.GONE);
			currentHolder.sentLayout.setVisibility(View.GONE);

			if ("A".equals(pttContextId)) {
				// All three ids set the same bubble drawable, and any other id keeps the recycled
				// row's background.
				currentHolder.othersMessageText.setBackgroundResource(R.drawable.chat_bubble_others_channel_a);
			}
			else if ("B".equals(pttContextId)) {
				currentHolder.othersMessageText.setBackgroundResource(R.drawable.chat_bubble_others_channel_a);
			}
			else if ("1_1".equals(pttContextId)) {
				currentHolder.othersMessageText.setBackgroundResource(R.drawable.chat_bubble_others_channel_a);
			}

			currentHolder.othersMessageText.setText(message);
			currentHolder.othersNameText.setText(nickname);
			currentHolder.othersTimeText.setText(time);

		// 내 메시지
		} else if( isSender == 0){
			// Own messages use the me bubble, name, message and time views, in the same way as the
			// others layout.
			currentHolder.meLayout.setVisibility(View.VISIBLE);

			currentHolder.othersLayout.setVisibility(View.GONE);			
			currentHolder.systemLayout.setVisibility(View.GONE);
			currentHolder.sentLayout.setVisibility(View.GONE);

			if ("A".equals(pttContextId)) {
				currentHolder.meMessageText.setBackgroundResource(R.drawable.chat_bubble_me_channel_a);
			}
			else if ("B".equals(pttContextId)) {
				currentHolder.meMessageText.setBackgroundResource(R.drawable.chat_bubble_me_channel_a);
			}
			else if ("1_1".equals(pttContextId)) {
				currentHolder.meMessageText.setBackgroundResource(R.drawable.chat_bubble_me_channel_a);
			}			

			currentHolder.meMessageText.setText(message);
			currentHolder.meNameText.setText(nickname);
			currentHolder.meTimeText.setText(time);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Logger.debug(wtConst.TAGS, "ChatCursorAdapter - newView");

		// Passing false lets the list attach the row itself, while the parent still supplies the
		// layout params.
		View rootView = inflater.inflate(R.layout.chat_list_item, parent, false);
		currentHolder = new ChatViewHolder(this, rootView);

		// 말풍선 형태 LinearLayout. 
		currentHolder.meLayout = (LinearLayout) rootView.findViewById(R.id.chat_me);
		currentHolder.othersLayout = (LinearLayout) rootView.findViewById(R.id.chat_others);
		currentHolder.systemLayout = (LinearLayout) rootView.findViewById(R.id.chat_system);		
		currentHolder.sentLayout = (LinearLayout) rootView.findViewById(R.id.chat_me_sendmessage);

		// 내 메시지.
		currentHolder.meTimeText = (TextView) rootView.findViewById(R.id.chat_me_text1);	
		currentHolder.meNameText = (TextView) rootView.findViewById(R.id.chat_me_text2);
		currentHolder.meMessageText = (TextView) rootView.findViewById(R.id.chat_me_text3);

		// 다른 사용자 메시지.
		currentHolder.othersTimeText = (TextView) rootView.findViewById(R.id.chat_others_text1);	
		currentHolder.othersNameText = (TextView) rootView.findViewById(R.id.chat_others_text2);
		currentHolder.othersMessageText = (TextView) rootView.findViewById(R.id.chat_others_text3);

		// 시스템 메시지.
		currentHolder.systemTimeText = (TextView) rootView.findViewById(R.id.chat_system_text1);	
		currentHolder.systemMessageText = (TextView) rootView.findViewById(R.id.chat_system_text2);

		// 내가 보낸 메시지.
		currentHolder.sentTimeText = (TextView) rootView.findViewById(R.id.chat_me_sendmessage_text1);	
		currentHolder.sentMessageText = (TextView) rootView.findViewById(R.id.chat_me_sendmessage_text2);

		// Caching the holder in the tag lets bindView skip findViewById on every scroll.
		rootView.setTag(currentHolder);		 
		return rootView;
	}

}
