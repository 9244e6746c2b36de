/*
 * Switches the PTT key between user mode and volume mode in the PTTKeyEvent singleton and shows or
 * hides the key-assignment layout to match.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;
import android.widget.RadioGroup;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.core.PTTKeyEvent;
import com.calritor.skytransceiver.core.PTTKeyEvent.PTT_BUTTON_MODE;
import com.calritor.skytransceiver.service.PlayerService;

class PttModeChangeListener implements RadioGroup.OnCheckedChangeListener {

    final CommonPopup popup;

    PttModeChangeListener(CommonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        Logger.debug(getClass().getSimpleName(), "radio_group_ptt_key onCheckedChanged checkedId=" + checkedId);
        PTT_BUTTON_MODE pttButtonMode = PTT_BUTTON_MODE.volume;

        // The unlock request goes to the running service first and is skipped when no service
        // instance exists.
        if (PlayerService.instance != null)
            PlayerService.instance.definedRequestUnLock();

        // Only radio_btn_ptt selects user mode; every other id selects volume, so the initial
        // value above is always overwritten.
        switch (checkedId) {
            case R.id.radio_btn_ptt:
                pttButtonMode = PTT_BUTTON_MODE.user;
                break;
            default:
                pttButtonMode = PTT_BUTTON_MODE.volume;
                break;
        }

        PTTKeyEvent.getInstance().setPTTButtonMode(pttButtonMode);

        Logger.debug(getClass().getSimpleName(), "radio_group_ptt_key pttButtonMode=" + pttButtonMode);
        if (PTT_BUTTON_MODE.user == pttButtonMode) {
            popup.layoutPttKey.setVisibility(View.VISIBLE);
        } else {
            PTTKeyEvent.getInstance().removeUserPTTButtonKey();
            popup.tvPttKey.setText("");
            popup.layoutPttKey.setVisibility(View.GONE);
        }

    }
}
