/*
 * Runs on the popup's handler and turns messages from the player service, audio playback and
 * server queries into UI updates on the shared CommonPopup fields. Server-info responses and
 * failures feed a counter that clears the notification text. Badge updates refresh the read-all
 * button and are forwarded to walkieTalkieHandler. The what=1000 message drives sequential
 * playback by rescheduling itself after each clip, while what=1001 tears playback down. A
 * capture-end message reloads the PTT folders at once when nothing is playing; otherwise it sets
 * resumePending so the reload runs after playback finishes.
 */
package com.calritor.skytransceiver.popup;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.adapter.PttCursorAdapter;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.db.FolderInfo;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.DateUtil;

class PopupMessageHandler extends Handler {

    final CommonPopup popup;

    PopupMessageHandler(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug(CommonPopup.class.getSimpleName(), "handleMessage msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);

        switch (msg.what) {
            case 1:
                // Messages what=1 and what=2 do the same work and differ only in their log label.
                Logger.debug(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_HTTP result_connect_cnt=" + popup.unusedCounter);
                try {
                    popup.unusedCounter++;
                    // Because this uses ==, the notification is cleared exactly when the counter
                    // first reaches 5, for example after 3 successes and 2 counted failures. Later
                    // responses do not touch it again.
                    if (popup.unusedCounter == 5)
                        popup.tvNotification.setText("");

                    popup.listAdapter.setServerList(popup.serverInfoList);
                    popup.listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_HTTP Exception", e);
                }
                break;

            case 2:
                Logger.debug(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_UDP result_connect_cnt=" + popup.unusedCounter);
                try {
                    popup.unusedCounter++;
                    if (popup.unusedCounter == 5)
                        popup.tvNotification.setText("");

                    popup.listAdapter.setServerList(popup.serverInfoList);
                    popup.listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_UDP Exception", e);
                }
                break;

            case -1:
                Logger.debug(CommonPopup.class.getSimpleName(), "RESPONSE_FAIL result_connect_cnt=" + popup.unusedCounter);
                // A failure counts toward the same total only when arg1 is 1 or 2; other failures
                // leave the counter unchanged.
                if (msg.arg1 == 1 || msg.arg1 == 2) {
                    popup.unusedCounter++; // 실패시에도 카운트한다.
                }
                if (popup.unusedCounter == 5)
                    popup.tvNotification.setText("");
                break;

            case 1200:
                Logger.debug(CommonPopup.class.getSimpleName(), "PTT_BADGE_UPDATE - PlayerService.pttBadge - " + PlayerService.pttBadge);
                // channel_type is the scope set by ChannelTypeListener; any value other than 0 or
                // 1 leaves the button untouched.
                if (CommonPopup.channel_type == 1) {
                    if (popup.pttDbHelper.getBadgeCountOnAllChannel(popup.pttDatabase) > 0) {
                        popup.btnReadAll.setEnabled(true);
                        popup.btnReadAll.setBackgroundResource(R.drawable.btn_read_all_bg_selector);
                    } else {
                        popup.btnReadAll.setEnabled(false);
                        popup.btnReadAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                    }
                } else if (CommonPopup.channel_type == 0) {
                    if (popup.pttDbHelper.getBadgeCountOnCurrentChannel(popup.pttDatabase, popup.currentServerAddress, popup.currentChannelId, popup.currentServerId) > 0) {
                        popup.btnReadAll.setEnabled(true);
                        popup.btnReadAll.setBackgroundResource(R.drawable.btn_read_all_bg_selector);
                    } else {
                        popup.btnReadAll.setEnabled(false);
                        popup.btnReadAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                    }
                }

                // Forwarded after the local update, so the other handler also gets the badge
                // change.
                Message updateMsg = Message.obtain(popup.walkieTalkieHandler, 1200);
                updateMsg.sendToTarget();
                break;

            case 1000:

                // The current pager page is compared with lastPlayIndex, the page on which
                // playback was running.
                int currentPlayIdx = CommonPopup.pager.getCurrentItem();
                Logger.debug(CommonPopup.class.getSimpleName(), "MEDIA_COMPLETE currentPlayIdx - " + currentPlayIdx + " lastPlayIdx - " + popup.lastPlayIndex);
                // Playback continues only while the pager still shows that page. If the user
                // swiped away, the else branch stops everything and resets the old page's adapter.
                if (popup.lastPlayIndex == currentPlayIdx) {
                    PttCursorAdapter adapter = popup.pttAdapters.get(currentPlayIdx);
                    if (adapter != null) {

                        Cursor cursor = adapter.getCursor();
                        // Advances to the next row, or to -1 after the last one; with 4 rows the
                        // positions go 0, 1, 2, 3, then -1.
                        popup.savedListPosition = (popup.savedListPosition >= cursor.getCount() - 1 ? -1 : popup.savedListPosition + 1);
                        Logger.debug(wtConst.TAGS, "CommonPopup - MEDIA_COMPLETE playIdx - " + popup.savedListPosition + " cursor.getCount() = " + cursor.getCount());

                        // The finished clip's track is released before startPttPlayback creates
                        // the next one.
                        if (popup.audioTrack != null) {
                            popup.audioTrack.stop();
                            popup.audioTrack.flush();
                            popup.audioTrack.release();
                            popup.audioTrack = null;
                        }

                        if (popup.savedListPosition != -1) {

                            int playableTime = popup.startPttPlayback(popup.savedListPosition, currentPlayIdx);
                            // The next what=1000 is scheduled 500 ms after the clip's playable
                            // time, so a 2300 ms clip gives a 2800 ms delay and each completion
                            // starts the following clip.
                            popup.totalMilliseconds = playableTime + 500;
                            Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STOPPED totalMilsec = " + popup.totalMilliseconds);
                            popup.popupHandler.sendEmptyMessageDelayed(1000, popup.totalMilliseconds);
                            // currentFilePath is read after startPttPlayback returns and tells the
                            // adapter which file to mark as playing.
                            adapter.setPlayUri(true, popup.currentFilePath);
                            adapter.notifyDataSetChanged();

                            // The list scrolls only at rows 0, 3, 6 and so on, so it does not jump
                            // on every clip.
                            if ((popup.savedListPosition) % 3 == 0) {
                                ListView lv = popup.pttListViews.get(popup.lastPlayIndex);
                                if (lv != null)
                                    lv.setSelection(popup.savedListPosition);
                            }

                        } else {
                            // At the end of the list the play-all button, position and
                            // lastPlayIndex are reset, so a new play-all starts from row 0.
                            popup.btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                            popup.savedListPosition = 0;
                            popup.lastPlayIndex = -1;
                            adapter.setPlayUri(false, "");
                            adapter.notifyDataSetChanged();

                            if (popup.audioTrack != null) {
                                popup.popupHandler.removeMessages(1000);
                                popup.audioTrack.stop();
                                popup.audioTrack.flush();
                                popup.audioTrack.release();
                                popup.audioTrack = null;
                            }
                        }
                    }
                } else {
                    popup.btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                    popup.savedListPosition = 0;
                    // lastPlayIndex still names the page that was playing, so its adapter is
                    // cleared before the index is reset to -1.
                    PttCursorAdapter lastPlayAdapter = popup.pttAdapters.get(popup.lastPlayIndex);
                    if (lastPlayAdapter != null) {
                        lastPlayAdapter.setPlayUri(false, "");
                        lastPlayAdapter.notifyDataSetChanged();
                    }
                    popup.lastPlayIndex = -1;

                    if (popup.audioTrack != null) {
                        popup.popupHandler.removeMessages(1000);
                        popup.audioTrack.stop();
                        popup.audioTrack.flush();
                        popup.audioTrack.release();
                        popup.audioTrack = null;
                    }
                }
                Logger.debug(CommonPopup.class.getSimpleName(), "MEDIA_COMPLETE playIdx=" + popup.savedListPosition + ", currentPlayIdx - " + currentPlayIdx + " lastPlayIdx - " + popup.lastPlayIndex);

                // A reload deferred by the capture-end message runs only once playback has fully
                // stopped, which lastPlayIndex being -1 marks.
                if (-1 == popup.lastPlayIndex) {
                    if (popup.resumePending) {
                        popup.resumePending = false;
                        popup.refreshPttList();
                    }
                }

                break;

            case 1001:

                Logger.debug(CommonPopup.class.getSimpleName(), "MEDIA_STOP");
                // Pending completion messages are dropped first so no new clip starts after the
                // stop.
                popup.popupHandler.removeMessages(1000);
                if (popup.audioTrack != null) {
                    popup.audioTrack.stop();
                    popup.audioTrack.flush();
                    popup.audioTrack.release();
                    popup.audioTrack = null;
                }
                popup.btnPlayAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                popup.savedListPosition = 0;

                int pos = CommonPopup.pager.getCurrentItem();
                // Adapters of every page except the current one are stopped and cleared; the
                // current page's adapter is not touched here.
                for (Integer mkey : popup.pttAdapters.keySet()) {
                    if (pos != mkey) {
                        PttCursorAdapter adapter = popup.pttAdapters.get(mkey);
                        if (adapter != null) {
                            adapter.stopPlaying();
                            adapter.setPlayUri(false, "");
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Runs the same deferred reload as after completion, since playback is now
                // stopped.
                if (popup.resumePending) {
                    popup.resumePending = false;
                    popup.refreshPttList();
                }
                break;

            case PlayerService.MSG_PLAYER_SENDMESSAGE:
                Logger.debug(CommonPopup.class.getSimpleName(), "MSG_PLAYER_SENDMESSAGE");
                if (popup.chatDatabase != null) {
                    // currentChannelChatViewing picks between chat folders of the current channel
                    // and folders of all channels.
                    if (PlayerService.currentChannelChatViewing) {
                        popup.folderList = popup.chatDbHelper.selectChatFolders(popup.chatDatabase, popup.currentServerAddress, popup.currentChannelId);
                    } else {
                        popup.folderList = popup.chatDbHelper.selectChatFolders(popup.chatDatabase, null, null);
                    }

                    // A new pager adapter is built instead of updating the old one, and the chat
                    // pager then jumps to its last folder.
                    popup.chatFolderAdapter = new ChatPagerAdapter(popup, popup.folderList);
                    CommonPopup.chatPager.setAdapter(popup.chatFolderAdapter);
                    if (popup.folderList.size() > 0) {
                        CommonPopup.chatPager.setCurrentItem(popup.folderList.size() - 1);
                    }
                    popup.chatFolderAdapter.notifyDataSetChanged();
                }

                break;

            case 502:
                Logger.debug(CommonPopup.class.getSimpleName(), "RTSP_CONNECTED");
                // Chat controls change only for popup_type 6; other popup types ignore connection
                // changes.
                if (CommonPopup.popup_type == 6) {
                    popup.etChatInput.setEnabled(true);
                    popup.btnChatSend.setEnabled(true);
                    popup.requestFocusDelayed(popup.etChatInput);
                }
                break;

            case 503:
                Logger.debug(CommonPopup.class.getSimpleName(), "RTSP_DISCONNECTED");
                if (CommonPopup.popup_type == 6) {
                    popup.etChatInput.setEnabled(false);
                    popup.btnChatSend.setEnabled(false);
                    popup.toggleKeyboard(popup.etChatInput);
                }
                break;

            case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END:
                popup.isScrollAtEnd();

                int currentItem = CommonPopup.pager.getCurrentItem();
                final String playUrl;
                // banCount is used only in the log line.
                int banCount = popup.pttAdapters.size();

                PttCursorAdapter adapter = popup.pttAdapters.get(currentItem);
                if (adapter != null) {
                    playUrl = adapter.getPlayUrl();
                } else {
                    playUrl = "";
                }
                Logger.debug(CommonPopup.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END - currentItem=" + currentItem + ", size = " + banCount + ", playUrl=" + playUrl);

                // An empty play URL means the current page is not playing, so the folder list can
                // be reloaded now. Otherwise resumePending defers the reload to the end of
                // playback.
                if (playUrl.isEmpty()) {
                    Logger.debug(CommonPopup.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END - pttDB.isOpen() = " + popup.pttDatabase.isOpen());

                    // The database may have been closed, so a readable one is reopened before
                    // querying.
                    if (!popup.pttDatabase.isOpen()) {
                        popup.pttDatabase = popup.pttDbHelper.getReadableDatabase();
                    }

                    if (CommonPopup.channel_type == 0) {
                        popup.folderList = popup.pttDbHelper.selectPttFolders(popup.pttDatabase, popup.currentServerAddress, popup.currentChannelId, popup.currentServerId);
                    } else {
                        popup.folderList = popup.pttDbHelper.selectPttFolders(popup.pttDatabase, null, null, null);
                    }

                    popup.pttFolderAdapter.setFolders(popup.folderList);
                    if (popup.folderList.size() > 0) {
                        CommonPopup.pager.setCurrentItem(popup.folderList.size() - 1);
                    }
                    // The folder adapter is not notified while the PTT history is shown in the map
                    // popup, even though its folders were already replaced.
                    if (!CommonPopup.pttHistoryInShowMapPopup) {
                        popup.pttFolderAdapter.notifyDataSetChanged();
                    }

                    // Only the read-all background follows PlayerService.pttBadge here; its
                    // enabled state is left as it was.
                    if (PlayerService.pttBadge == 0) {
                        popup.btnReadAll.setBackgroundResource(R.drawable.btn_play_bg_selector);
                    } else {
                        popup.btnReadAll.setBackgroundResource(R.drawable.btn_read_all_bg_selector);
                    }
                } else {
                    popup.resumePending = true;
                }
                break;

            case PlayerService.MSG_RESPONSE_RECV_MESSAGE:
                Logger.debug(CommonPopup.class.getSimpleName(), "MSG_RESPONSE_RECV_MESSAGE");
                if (popup.chatDatabase != null) {
                    FolderInfo folderInfo = popup.chatFolderAdapter.getFolderInfo(CommonPopup.chatPager.getCurrentItem());
                    if (folderInfo != null) {
                        String yyyyMMdd = DateUtil.getCurrentDateToString("yyyy-MM-dd");
                        // Compares today's date, formatted yyyy-MM-dd, with the folder name. On a
                        // match the break leaves the switch after only notifying the adapter.
                        if (yyyyMMdd.equals(folderInfo.getFolderNameDefaultGMT())) {
                            // 동일한 폴더일 경우 pager는 업데이트할 필요 없음
                            // 단, 데이타 상태는 바껴야 함
                            popup.chatFolderAdapter.notifyDataSetChanged();
                            break;
                        } else {
                            // For any other folder the pager is set to its current index and then
                            // notified; a null folder or a null chat database skips both.
                            CommonPopup.chatPager.setCurrentItem(CommonPopup.chatPager.getCurrentItem());
                            popup.chatFolderAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case PlayerService.MSG_UPDATE_MEMBERLIST:
                Logger.debug(CommonPopup.class.getSimpleName(), "MSG_UPDATE_MEMBERLIST");
                if ((CommonPopup.popup_type == 6)) {
                    final String playerNames = popup.pttContext3.playerInfo.getPlayerNames();
                    if (popup.tvHeaderExtra != null) {
                        popup.tvHeaderExtra.setText(playerNames);
                    }
                    // The member count is shown only while the member list is hidden, as the
                    // talk_player label followed by present/total, such as (3/8).
                    if (popup.lvChatMembers != null && popup.lvChatMembers.getVisibility() == View.GONE && popup.tvMemberCount != null) {
                        popup.tvMemberCount.setText(popup.getString(R.string.talk_player) + " (" + popup.pttContext3.playerInfo.getPlayerCount() + "/" + popup.pttContext3.playerInfo.getTotalPlayerCount() + ")");
                    }
                }
                break;

            case PlayerService.MSG_CALL_STATE_OFFHOOK:
                // Off-hook and ringing both stop PTT playback through the same method.
                popup.stopPttPlayerWhilePhone();
                break;

            case PlayerService.MSG_CALL_STATE_RINGING:
                popup.stopPttPlayerWhilePhone();
                break;

            default:
                break;
        }
    }
}
