/*
 * Reloads the voice-message folder pager when the user switches between the current-channel and
 * all-channel views, and stores the choice in the static CommonPopup.channel_type (0 for current,
 * 1 for all), which PopupMessageHandler reads later. Both branches run the same steps. They query
 * folders with or without the server, channel and server-id filter, hand them to the folder
 * adapter, and jump the pager to the last folder. They then set the read-all button from the
 * matching badge count and stop any playback, so the old list cannot keep playing.
 */
package com.calritor.skytransceiver.popup;

import android.widget.RadioGroup;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.adapter.PttCursorAdapter;
import com.calritor.skytransceiver.client.wtConst;

class ChannelTypeListener implements RadioGroup.OnCheckedChangeListener {

    final CommonPopup popup;

    ChannelTypeListener(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any other checked id falls to default and changes nothing, so channel_type keeps its
        // previous value.
        switch (checkedId) {
            case R.id.radio_current_channel:
                Logger.debug(wtConst.TAGS, "radio_current_channel");
                CommonPopup.channel_type = 0;
                popup.folderList = popup.pttDbHelper.selectPttFolders(popup.pttDatabase, popup.currentServerAddress, popup.currentChannelId, popup.currentServerId);
                popup.pttFolderAdapter.setFolders(popup.folderList);
                popup.pttFolderAdapter.notifyDataSetChanged();
                // With an empty folder list the pager stays where it was; with 3 folders it moves
                // to index 2.
                if (popup.folderList.size() > 0) {
                    CommonPopup.pager.setCurrentItem(popup.folderList.size() - 1);
                }

                // Read-all is enabled only when unread badges exist for this scope; the disabled
                // state reuses the play button background.
                if (popup.pttDbHelper.getBadgeCountOnCurrentChannel(popup.pttDatabase, popup.currentServerAddress, popup.currentChannelId, popup.currentServerId) > 0) {
                    popup.btnReadAll.setEnabled(true);
                    popup.btnReadAll.setBackgroundResource(R.drawable.btn_read_all_bg_selector);
                } else {
                    popup.btnReadAll.setEnabled(false);
                    popup.btnReadAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                }

                popup.btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                // This is read after setCurrentItem, so it is the adapter of the page just
                // selected, not necessarily the page that was playing.
                int currentItem = CommonPopup.pager.getCurrentItem();
                PttCursorAdapter adapter = popup.pttAdapters.get(currentItem);
                if (adapter != null) {
                    adapter.stopPlaying();
                }

                popup.pttFolderAdapter.notifyDataSetChanged();

                // Removing pending what=1000 messages before releasing the track keeps
                // PopupMessageHandler's completion chain from starting the next clip; this only
                // runs when a track exists.
                if (popup.audioTrack != null) {
                    popup.popupHandler.removeMessages(1000);
                    popup.audioTrack.stop();
                    popup.audioTrack.flush();
                    popup.audioTrack.release();
                    popup.audioTrack = null;
                }

                break;

            case R.id.radio_all_channel:
                Logger.debug(wtConst.TAGS, "radio_all_channel");
                CommonPopup.channel_type = 1;
                // Null filters select folders across every server and channel.
                popup.folderList = popup.pttDbHelper.selectPttFolders(popup.pttDatabase, null, null, null);
                popup.pttFolderAdapter.setFolders(popup.folderList);
                popup.pttFolderAdapter.notifyDataSetChanged();
                if (popup.folderList.size() > 0) {
                    CommonPopup.pager.setCurrentItem(popup.folderList.size() - 1);
                }
                if (popup.pttDbHelper.getBadgeCountOnAllChannel(popup.pttDatabase) > 0) {
                    popup.btnReadAll.setEnabled(true);
                    popup.btnReadAll.setBackgroundResource(R.drawable.btn_read_all_bg_selector);
                } else {
                    popup.btnReadAll.setEnabled(false);
                    popup.btnReadAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                }

                popup.btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                int currentItemAll = CommonPopup.pager.getCurrentItem();
                PttCursorAdapter adapter_ = popup.pttAdapters.get(currentItemAll);
                if (adapter_ != null) {
                    adapter_.stopPlaying();
                }
                popup.pttFolderAdapter.notifyDataSetChanged();

                if (popup.audioTrack != null) {
                    popup.popupHandler.removeMessages(1000);
                    popup.audioTrack.stop();
                    popup.audioTrack.flush();
                    popup.audioTrack.release();
                    popup.audioTrack = null;
                }
                break;

            default:
                break;
        }
    }
}
