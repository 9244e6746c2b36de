/*
 * Supplies ViewPager pages of chat history, one for each FolderInfo in folderList, and backs each
 * page's ListView with a database cursor. instantiateItem queries the popup's chat database for
 * the folder's messages and stores the cursor as the page view's tag. It also records the ListView
 * and its adapter in the popup's per-position maps. destroyItem removes the view and closes that
 * tagged cursor. getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes the pager
 * rebuild every page, and the maps are cleared before that happens.
 */
package com.calritor.skytransceiver.popup;

import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.adapter.ChatCursorAdapter;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.db.FolderInfo;
import com.calritor.skytransceiver.service.PlayerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Used to inflate the chat pages that display the chat message history, one page per chat folder
 */
class ChatPagerAdapter extends PagerAdapter {
    final CommonPopup popup;
    List folderList = null;
    /**
     * Folder names are parsed with this year-month-day pattern in instantiateItem to produce the
     * date shown on each page.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public ChatPagerAdapter(CommonPopup popup, List fileList) {
        super();
        this.popup = popup;
        this.folderList = fileList;
    }

    /**
     * Does a linear search by folder name and returns the first index whose
     * getFolderNameDefaultGMT equals the argument's. It returns -1 when info or its name is null
     * or when nothing matches; with three folders where only the third matches, it returns 2.
     */
    public int indexOfFolder(FolderInfo info) {
        int result = -1;

        if (info != null && info.getFolderNameDefaultGMT() != null) {
            for (int i = 0; i < folderList.size(); i++) {
                FolderInfo info2Compare = (FolderInfo) folderList.get(i);
                if (info2Compare.getFolderNameDefaultGMT().equals(info.getFolderNameDefaultGMT())) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks the bounds instead of throwing, so a negative pos, or a pos at or beyond the size
     * (pos 3 in a list of 3), yields null.
     */
    public FolderInfo getFolderInfo(int pos) {
        FolderInfo currentFolder = null;

        if (pos >= 0 && folderList.size() > pos) {
            currentFolder = (FolderInfo) folderList.get(pos);
        }

        return currentFolder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug(wtConst.TAGS, "ChatAdapter - destroyItem position - " + position);
        ((ViewPager) container).removeView((View) object);
        // The tag is the cursor attached in instantiateItem, and closing it here releases the
        // query when the page leaves the pager.
        Object tag = ((View) object).getTag();
        if (tag instanceof Cursor) {
            ((Cursor) tag).close();
        }
    }

    @Override
    public int getCount() {
        // The page count comes from this adapter's folderList, which instantiateItem indexes
        // with the same position.
        return folderList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes every notifyDataSetChanged destroy and re-instantiate all live pages, which
        // re-runs each folder's chat query.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug(wtConst.TAGS, "ChatAdapter - instantiateItem position - " + position);

        // The page is written into the popup's shared layoutSettingsB field, so each page built
        // overwrites it and the field only refers to the latest page.
        popup.layoutSettingsB = (LinearLayout) popup.layoutInflater.inflate(R.layout.pager_chat, null, true);

        String folderName = ((FolderInfo) folderList.get(position)).getFolderNameDefaultGMT();
        Logger.debug(wtConst.TAGS, "chat folderName = " + folderName);

        // Reopens a readable handle if the database was closed, because the cursor query below
        // needs it open.
        if (!(popup.chatDatabase.isOpen())) {
            popup.chatDatabase = popup.chatDbHelper.getReadableDatabase();
        }

        // When currentChannelChatViewing is set, the query passes the popup's pttContext3;
        // otherwise it passes null for the context.
        if (PlayerService.currentChannelChatViewing) {
            //채널 접속중일떄만 아니면 모든 채팅
            popup.cursorChatList = popup.chatDbHelper.selectChatCursor(popup.chatDatabase, popup.pttContext3, folderName);
        } else {
            popup.cursorChatList = popup.chatDbHelper.selectChatCursor(popup.chatDatabase, null, folderName);
        }
        Logger.debug(CommonPopup.class.getSimpleName(), "instantiateItem chatCursor.getCount()=" + popup.cursorChatList.getCount());
        popup.layoutSettingsB.setTag(popup.cursorChatList);

        Date parsedDate = null;
        Logger.debug(wtConst.TAGS, "chatFolderList.get(position) = " + folderList.get(position) + " position = " + position);
        // A folder name that does not parse falls back to the current date, so the header still
        // shows a date.
        try {
            parsedDate = dateFormat.parse(folderName);
        } catch (ParseException e) {
            e.printStackTrace();
            parsedDate = new Date();
        }
        // Formats the date with the device's locale short-date format, using the popup as the
        // Context.
        String strDate = DateFormat.getDateFormat(popup).format(parsedDate).toString();

        Logger.debug(wtConst.TAGS, "strDate = " + strDate);

        popup.lvChatMembers = (ListView) popup.layoutSettingsB.findViewById(R.id.lvChatList);
        popup.chatAdapter = new ChatCursorAdapter(popup, popup.cursorChatList, 0);
        // Both maps are keyed by page position and are cleared in notifyDataSetChanged before
        // pages are rebuilt.
        popup.chatScrollStates.put(position, popup.lvChatMembers);
        popup.pttScrollStates.put(position, popup.chatAdapter);
        popup.lvChatMembers.setAdapter(popup.chatAdapter);
        // Jumps to the last row so the newest message is visible; for 10 rows this selects index
        // 9.
        popup.lvChatMembers.setSelection(popup.cursorChatList.getCount() - 1);

        ImageButton ibtnPrePage = (ImageButton) popup.layoutSettingsB.findViewById(R.id.ibtnPrepage);
        ImageButton ibtnNextPage = (ImageButton) popup.layoutSettingsB.findViewById(R.id.ibtnNextpage);

        TextView tvDate = (TextView) popup.layoutSettingsB.findViewById(R.id.tv_Date);
        tvDate.setText(strDate);

        // The first page disables previous and the last page disables next; with 3 folders, page 0
        // disables previous and page 2 disables next, and a single folder disables both.
        if (position - 1 < 0) {
            ibtnPrePage.setEnabled(false);
        }

        if (position + 1 >= getCount()) {
            ibtnNextPage.setEnabled(false);
        }

        // Each listener gets this page's position, so navigation is relative to the page that owns
        // the button.
        ibtnPrePage.setOnClickListener(new ChatNavClickListener(this, position));
        ibtnNextPage.setOnClickListener(new PagerButtonClickListener(this, position));

        ((ViewPager) container).addView(popup.layoutSettingsB, popup.pttListParams);

        return popup.layoutSettingsB;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        Logger.debug(wtConst.TAGS, "ChatAdapter - notifyDataSetChanged");
        // The cached views and adapters belong to pages about to be rebuilt, so they are dropped
        // before the pager re-instantiates them.
        popup.pttScrollStates.clear();
        popup.chatScrollStates.clear();
        super.notifyDataSetChanged();
    }
}
