/*
 * Click listener that forwards every click on its view to LicenseCheckActivity.onResult.
 */
package com.zalmemex.tblock.poa.ui;

import android.view.View;

class ClickDelegate implements View.OnClickListener {
    final LicenseCheckActivity control;

    ClickDelegate(LicenseCheckActivity control) {
        this.control = control;
    }

    @Override
    public void onClick(View v) {
        control.onResult();
    }
}
