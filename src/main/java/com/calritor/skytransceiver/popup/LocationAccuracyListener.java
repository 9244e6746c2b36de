/*
 * Stores the chosen location accuracy in the static PlayerService.bLocationHighAccuracy, and
 * re-applies the GPS-on state through the popup when GPS is already running.
 */
package com.calritor.skytransceiver.popup;

import android.widget.RadioGroup;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.service.PlayerService;

class LocationAccuracyListener implements RadioGroup.OnCheckedChangeListener {

    final CommonPopup popup;

    LocationAccuracyListener(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        Logger.debug(getClass().getSimpleName(), "onCheckedChanged checkedId=" + i);

        boolean gps = false;
        // Only the high-accuracy radio id sets the flag; any other id, including a cleared
        // selection, stores false.
        switch (i) {
            case R.id.radio_gps_accuracy_high:
                gps = true;
                break;
        }

        PlayerService.bLocationHighAccuracy = gps;
        if (PlayerService.isGpsOn) {
            popup.setGpsOn(true);
        }
    }
}
