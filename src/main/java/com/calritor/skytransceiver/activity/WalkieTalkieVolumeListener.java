/*
 * Turns user drags on a volume seek bar into a saved preference and a coarse audio level. Only
 * changes flagged as coming from the user are acted on. Each one stores the raw progress under
 * "audioVolume" and passes PTTAudioManager a level of progress divided by ten, raised to at least
 * 1 for small nonzero values.
 */
package com.calritor.skytransceiver.activity;

import android.widget.SeekBar;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.service.PlayerService;

class WalkieTalkieVolumeListener implements SeekBar.OnSeekBarChangeListener {

	final WalkieTalkie talkie;

	WalkieTalkieVolumeListener(WalkieTalkie talkie) {
		this.talkie = talkie;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(wtConst.TAGS, "progress = " + progress + " fromUser = " + fromUser);
		}

		// Progress set from code, for example when restoring the saved value, is logged but
		// neither saved nor applied.
		if (fromUser) {
			PlayerService.saveIntPreference(talkie, "audioVolume", progress);

			// Progress 0 gives 0, 1 to 10 give 1 so a barely moved bar is not silent, and above
			// that integer division rounds down, e.g. 37 gives 3 and 19 gives 1.
			int volume = 0;
			if (0 < progress && progress <= 10) {
				volume = 1;
			} else {
				volume = progress / 10;
			}
			PTTAudioManager.getInstance().setAudioVolume(volume);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
