/*
 * Shows history one page per FolderInfo, where each page lists the rows for that folder's date
 * from a database cursor. instantiateItem inflates a page into popup.layoutSettingsA, queries
 * popup.pttDbHelper for the folder and builds a PttCursorAdapter. It registers the ListView and
 * adapter in the popup's maps by position and tags the page with its cursor, which destroyItem
 * closes when the page leaves. notifyDataSetChanged empties those maps, and getItemPosition
 * returns POSITION_NONE, so every page is rebuilt after a data change.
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
import com.calritor.skytransceiver.adapter.PttCursorAdapter;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.db.FolderInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class HistoryPagerAdapter extends PagerAdapter {

    SimpleDateFormat dateFormat;
    List folders;
    final CommonPopup popup;

    public HistoryPagerAdapter(CommonPopup popup1, List foders)
    {
        super();

        popup = popup1;

        // Folder names are parsed with this pattern to get the date shown in the title.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        folders = null;

        folders = foders;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug(wtConst.TAGS, "HistoryAdapter - destroyItem position - " + position);
        ((ViewPager) container).removeView((View) object);
        // The page's tag holds the cursor set in instantiateItem, so each query is closed together
        // with its page.
        Object tag = ((View) object).getTag();
        if (tag instanceof Cursor) {
            ((Cursor) tag).close();
        }
    }

    public int getCount() {
        return folders.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug(wtConst.TAGS, "HistoryAdapter - instantiateItem position - " + position);
        popup.layoutSettingsA = (LinearLayout)popup.layoutInflater.inflate(R.layout.popup_bottom_ptt, null, true);

        FolderInfo folder = (FolderInfo)folders.get(position);

        String folderName = folder.getFolderNameDefaultGMT();
        String folderStartSearch = folder.getStartTimeGMT0();
        String folderEndSearch = folder.getEndTimeGMT0();
        Logger.debug(wtConst.TAGS, "getEndTimeDefaultGMT = " + folder.getEndTimeDefaultGMT());
        Logger.debug(wtConst.TAGS, "folderStartSearch = " + folderStartSearch);
        Logger.debug(wtConst.TAGS, "folderEndSearch = " + folderEndSearch);

        // The shared database is reopened for reading if an earlier close left it shut.
        if(popup.pttDatabase.isOpen() == false){
            popup.pttDatabase = popup.pttDbHelper.getReadableDatabase();
        }

        // With channel_type 1 the query gets null in place of popup.pttContext3.
        if( CommonPopup.channel_type == 1 ) {
            popup.cursorPttList = popup.pttDbHelper.selectPttCursor(popup.pttDatabase, null, folderName);
        } else {
            popup.cursorPttList = popup.pttDbHelper.selectPttCursor(popup.pttDatabase, popup.pttContext3, folderName);
        }

        Logger.debug(CommonPopup.class.getSimpleName(), (new StringBuilder())
                .append("instantiateItem pttCursor.getCount()=")
                .append(popup.cursorPttList.getCount()).toString());

        // A folder name that does not parse as yyyy-MM-dd falls back to the current date, so the
        // title shows today.
        Date date = null;
        try {
            date = dateFormat.parse(folderName);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        // Formats the parsed date in the device locale's date format for the page title.
        java.text.DateFormat dateformat2 = DateFormat.getDateFormat(popup);
        String folderNameTitle = dateformat2.format(date).toString();
        ListView view = (ListView)popup.layoutSettingsA.findViewById(R.id.lisview_ptt);
        PttCursorAdapter adapter = new PttCursorAdapter(popup, popup.cursorPttList, 0, popup.popupHandler);

        popup.pttListViews.put(position, view);

        popup.pttAdapters.put(position, adapter);

        view.setAdapter(adapter);
        view.setSelection(popup.cursorPttList.getCount() - 1);

        Logger.debug(wtConst.TAGS, "pttHistoryIndexFromPopup=" + CommonPopup.pttHistoryViewPosition);
        // A saved scroll position applies only to the first page built after the maps were
        // cleared; resetting it to -1 makes it a one-time use.
        if (popup.pttAdapters.size() == 1 && CommonPopup.pttHistoryViewPosition >= 0) {
            view.setSelection(CommonPopup.pttHistoryViewPosition);
            CommonPopup.pttHistoryViewPosition = -1;
        }

        ImageButton btnLeft = (ImageButton)popup.layoutSettingsA.findViewById(R.id.btn_left);
        ImageButton btnRight = (ImageButton)popup.layoutSettingsA.findViewById(R.id.btn_right);
        TextView lblTitle = (TextView)popup.layoutSettingsA.findViewById(R.id.lbl_title);

        lblTitle.setText(folderNameTitle);

        // Left is disabled on the first page and right on the last one; with a single folder, both
        // are disabled.
        if ((position - 1) < 0) {
            btnLeft.setEnabled(false);
        }

        if ((position + 1) >= getCount()) {
            btnRight.setEnabled(false);
        }

        btnLeft.setOnClickListener(new PagerPrevListener(this, position));
        btnRight.setOnClickListener(new PagerNextListener(this, position));

        // layoutSettingsA is overwritten by each call, so it holds only the page built last; the
        // returned view is the object that isViewFromObject compares against.
        popup.layoutSettingsA.setTag(popup.cursorPttList);
        ((ViewPager) container).addView(popup.layoutSettingsA, popup.pttListParams);

        return popup.layoutSettingsA;
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == ((View)object);
    }

    @Override
    public void notifyDataSetChanged() {
        Logger.debug(wtConst.TAGS, "HistoryAdapter - notifyDataSetChanged");
        // The maps are cleared before the pager rebuilds its pages so no entry refers to a
        // discarded page.
        popup.pttAdapters.clear();
        popup.pttListViews.clear();
        super.notifyDataSetChanged();
    }

    public void setFolders(List folders1) {
        folders = folders1;
    }
}
