/*
 * Drives push-to-talk locking from touches on a view, according to the lock mode held in
 * PlayerService.pttButtonType. In auto and press-and-hold modes a press locks and any release,
 * outside touch or cancel unlocks. In toggle mode a press does nothing and a release flips the
 * lock through LockOrUnlockPress. Each handled event is bracketed by begin and end FileLogger
 * entries carrying the numeric action code, and other actions such as moves are ignored.
 */
package com.calritor.skytransceiver.activity;

import android.view.MotionEvent;
import android.view.View;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

class WalkieTalkieTouchListener implements View.OnTouchListener {

	final WalkieTalkie talkie;

	WalkieTalkieTouchListener(WalkieTalkie talkie) {
		this.talkie = talkie;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The mode is read fresh on every event, so a mode change between a press and its release
		// can leave a lock taken in one mode and released under another branch.
		int pttButtonType = PlayerService.pttButtonType;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.debug(wtConst.TAGS, "MotionEvent.ACTION_DOWN");

			FileLogger.write("onTouch", "begin", "" + event.getAction());
			// Toggle mode is left out here on purpose: it acts only once the finger comes off.
			if (pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO || pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD) {
				talkie.LockPress(0);
			}
			FileLogger.write("onTouch", "end", "" + event.getAction());

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Logger.debug(wtConst.TAGS, "MotionEvent.ACTION_UP");

			FileLogger.write("onTouch", "begin", "" + event.getAction());
			// Cancel and outside touches take the same path as a lift, so a gesture stolen by a
			// parent still unlocks in hold modes.
			if (pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO || pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD) {
				talkie.UnLockPress(0);
			} else if (pttButtonType == PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE) {
				talkie.LockOrUnlockPress(0);
			}
			FileLogger.write("onTouch", "end", "" + event.getAction());
		}
		// Returning false leaves the event unconsumed, so the view's own onTouchEvent handling
		// still runs.
		return false;
	}
}
