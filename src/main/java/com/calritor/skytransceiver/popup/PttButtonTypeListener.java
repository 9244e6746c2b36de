/*
 * Maps the chosen PTT button type to a number (single 1, double 2, anything else 0), puts it in
 * the static PlayerService.pttButtonType and persists it through the popup.
 */
package com.calritor.skytransceiver.popup;

import android.widget.RadioGroup;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.service.PlayerService;

class PttButtonTypeListener implements RadioGroup.OnCheckedChangeListener {

    final CommonPopup popup;

    PttButtonTypeListener(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int ptt_type = 0;
        switch (checkedId) {
            case R.id.radio_ptt_type_single:
                ptt_type = 1;
                break;
            case R.id.radio_ptt_type_double:
                ptt_type = 2;
                break;
        }
        // The static field is set before saving, so the running service sees the new type even if
        // saving does not finish.
        PlayerService.pttButtonType = ptt_type;
        popup.savePttButtonType(ptt_type);
    }
}
