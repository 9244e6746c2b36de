/*
 * Handles a tap on a list row's play control and picks one of three cases on the adapter's shared
 * AudioTrack: switch to a different file, pause or resume the current one, or start playback
 * fresh. The end of playback is timed, not detected: message 0 is posted on the row's handler
 * after adapter.position milliseconds. The adapter's delayHandler remembers which handler's
 * pending message 0 must be cancelled on the next tap. The listener reads and writes adapter
 * fields directly (playUrl, position, pausedHeadPosition, audioTrack), so it depends on the
 * adapter keeping that state between clicks.
 */
package com.calritor.skytransceiver.adapter;

import android.media.AudioTrack;
import android.os.Handler;
import android.view.View;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.service.PlayerService;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class PttPlayClickListener implements View.OnClickListener {

    final PttCursorAdapter adapter;
    private final String playTime;
    private final String filePath;
    private final int mode;
    private final Handler handler;

    PttPlayClickListener(PttCursorAdapter adapter, int mode, String filePath, Handler handler, String time) {
        this.adapter = adapter;
        this.mode = mode;
        this.filePath = filePath;
        this.handler = handler;
        this.playTime = time;
    }

    @Override
    public void onClick(View v) {
        // Mode 2 rows also reset their play state to 0 for this file and report a badge change
        // with message 1200; message 1001 below is sent on every click, whichever branch follows.
        if (mode == 2) {
            adapter.changePlayState(0, filePath);
            // 뱃지가 0보다 클 때만 감소시킨다.
            if (PlayerService.pttBadge > 0) {
                PlayerService.pttBadge--;
                adapter.playbackHandler.sendEmptyMessage(1200);
            }
        }
        adapter.playbackHandler.sendEmptyMessage(1001);

        Logger.debug(wtConst.TAGS, "play_url = " + adapter.playUrl);
        Logger.debug(wtConst.TAGS, "filePath = " + filePath);

        adapter.playButton = adapter.currentHolder.playImage;
        // Seeded with this row's handler on the first click so the removeMessages calls below
        // never run on null; it is overwritten again at the end of onClick.
        if (adapter.delayHandler == null) {
            adapter.delayHandler = handler;
        }

        // Switch case: a track exists and a different file was played last, so the old track is
        // torn down and this file is started from its beginning.
        if (adapter.audioTrack != null
                && adapter.playUrl.length() != 0
                && !adapter.playUrl.equals(filePath)) {
            if (adapter.audioTrack != null) {
                Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + adapter.audioTrack.getPlayState());
                adapter.playUrl = filePath;
                // stop() on an uninitialized AudioTrack throws IllegalStateException, so teardown
                // is skipped for such a track.
                if (adapter.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    adapter.audioTrack.stop();
                    adapter.audioTrack.flush();
                    adapter.audioTrack.release();
                }
                adapter.startPlayer(filePath);
                Logger.debug(wtConst.TAGS, "playTime = " + playTime);
                Date date;
                try {
                    // If playTime does not parse, the current date is used, so the delay comes
                    // from the clock's hour, minute and second.
                    date = adapter.timeFormat.parse(playTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    date = new Date();
                }
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTime(date);

                int hour = cal.get(Calendar.HOUR);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);

                Logger.debug(wtConst.TAGS, "hour = " + hour);
                Logger.debug(wtConst.TAGS, "min = " + min);
                Logger.debug(wtConst.TAGS, "sec = " + sec);

                // Duration in ms plus a 500 ms margin: a playTime read as 0 h 1 min 5 s gives 1000
                // * 65 + 500 = 65500 ms before message 0 fires; Calendar.HOUR is the 0–11 hour of
                // the half-day.
                adapter.position = 1000 * ((hour * 60 * 60) + ((min * 60)+sec));
                adapter.position += 500;

                Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STOPPED totalMilsec = " + adapter.position);
                // Cancels the previous row's pending end message before scheduling this one, so
                // only one timer is live.
                adapter.delayHandler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, adapter.position);
                adapter.currentHolder.playImage.setImageResource(R.drawable.pause_item);
            }
        }
        else if (adapter.audioTrack != null
                && adapter.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            // Same file, or no earlier file, and the track is not stopped: a playing track is
            // paused and a paused one resumed; any other state does nothing here.
            if (adapter.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + adapter.audioTrack.getPlayState());
                // The end timer is stopped while paused; resume re-posts it with the remaining
                // time.
                adapter.delayHandler.removeMessages(0);
                adapter.audioTrack.pause();
                // position becomes the remaining time. The head position is read as frames at 8000
                // per second, and the frames played since the last pause are taken off: a 65500 ms
                // clip first paused at 16000 frames leaves 65500 - 2000 = 63500 ms.
                int headPosition = adapter.audioTrack.getPlaybackHeadPosition();
                adapter.position = (int) (adapter.position - (headPosition - adapter.pausedHeadPosition) / 8000.0f * 1000.0f);
                // The next pause then subtracts only the frames played since this one.
                adapter.pausedHeadPosition = headPosition;
                Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STARTED totalMilsec = " + adapter.position);
                adapter.currentHolder.playImage.setImageResource(R.drawable.play_item);
            }
            else if (adapter.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + adapter.audioTrack.getPlayState());
                // The head moves forward 0x2C frames before play resumes; setPlaybackHeadPosition
                // is allowed only while the track is paused or stopped, as it is here.
                adapter.audioTrack.setPlaybackHeadPosition(adapter.audioTrack.getPlaybackHeadPosition() + 0x2C);
                adapter.audioTrack.play();
                adapter.currentHolder.playImage.setImageResource(R.drawable.pause_item);
                Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_PAUSED totalMilsec = " + adapter.position);
                adapter.delayHandler.removeMessages(0);
                // position now holds the time left after the last pause, so the timer fires when
                // the rest of the clip should end.
                handler.sendEmptyMessageDelayed(0, adapter.position);
            }
        }
        else {
            if (adapter.audioTrack != null) {
                Logger.debug(wtConst.TAGS, "audioTrack.getPlayState() = " + adapter.audioTrack.getPlayState());
            }

            // Fresh start: no track yet, or the track is stopped; playUrl is set first so the next
            // tap compares against this file.
            adapter.playUrl = filePath;
            if (adapter.startPlayer(filePath) == 1) {
                Logger.debug(wtConst.TAGS, "playTime = " + playTime);
                Date date;
                try {
                    date = adapter.timeFormat.parse(playTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    date = new Date();
                }
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTime(date);

                int hour = cal.get(Calendar.HOUR);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);

                Logger.debug(wtConst.TAGS, "hour = " + hour);
                Logger.debug(wtConst.TAGS, "min = " + min);
                Logger.debug(wtConst.TAGS, "sec = " + sec);

                adapter.position = 1000 * ((hour * 60 * 60) + ((min * 60)+sec));
                adapter.position += 500;

                Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STOPPED totalMilsec = " + adapter.position);
            }
            else {
                // When startPlayer does not return 1, no duration is computed and the end message
                // fires after 500 ms.
                adapter.position = 500;
            }
            adapter.delayHandler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, adapter.position);
            adapter.currentHolder.playImage.setImageResource(R.drawable.pause_item);
        }

        // This row's handler becomes the one whose message 0 is cancelled on the next tap, on any
        // row.
        adapter.delayHandler = handler;
        adapter.notifyDataSetChanged();
    }
}
