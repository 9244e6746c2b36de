/*
 * Handles messages for MultiPlayerActivity. On 1100 (error) and 1105 (started) it dismisses and
 * clears the screen's progress dialog. For 1100 it also logs the errorCode from the message
 * Bundle. The other listed codes and any unknown code are accepted and ignored.
 */
package com.zalmemex.tblock.poa.ui;

import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;

/**
 * Handler used by the {@link MultiPlayerActivity}
 */
class ErrorMessageHandler extends Handler {
    final MultiPlayerActivity owner;
    
    /**
     * @param owner parent MultiPlayerActivity
     */
    ErrorMessageHandler(MultiPlayerActivity owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage (Message msg) {
        if (msg.what == 1100) {
            // error
            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                // Clearing the field after dismiss stops a later 1100 or 1105 from dismissing the
                // same dialog again, because both branches test it for null first.
                owner.progressDialog = null;
            }

            String errorCode = msg.getData().getString("errorCode");
            Logger.error(getClass().getSimpleName(), "errorCode : " + errorCode);
        }
        else if (msg.what == 1101) {
        }
        else if (msg.what == 1110) {
        }
        else if (msg.what == 1102) {
        }
        else if (msg.what == 1103) {
        }
        else if (msg.what == 1104) {
        }
        else if (msg.what == 1109) {
        }
        else if (msg.what == 1105) {
            // started
            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
            }
        }
        else if (msg.what == 1290) {
        }
        else {
        }
    }    // end - handleMessage method

}    // end - ErrorMessageHandler class
