/*
 * A dialog activity that asks for one line of text, either the current channel's password or a new
 * channel number, depending on the POPUP_TYPE in the launching intent's bundle. Confirm returns
 * the text as RESULT_OK under wtConst.RESULT, and cancel returns RESULT_CANCELED. Confirming the
 * current channel number unchanged is also returned as a cancel. Confirm starts disabled while
 * UserNameTextWatcher watches the field, and ShowKeyboardRunnable is posted on each resume. A
 * static reference to the cancel button lets closePopup dismiss the popup from elsewhere.
 */
package com.calritor.skytransceiver.popup;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.packet.ChannelInfoPacket;

public class TwoButtonEditPopup extends RootPopupActivity implements
        View.OnClickListener {
    Button cancelButton;
    Button confirmButton;
    EditText editText;
    boolean hasChanged = false;
    ChannelInfoPacket channelInfo = null;
    String popupType = null;
    /**
     * Static so closePopup can reach it without an instance; it refers to the cancel button of the
     * popup created most recently.
     */
    static Button closeButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_cancel:
            setResult(RESULT_CANCELED, null);
            finish();
            break;
        case R.id.btn_confirm:
            String result = editText.getText().toString();
            // Confirming the current channel's number (chNo, or chId when chNo is empty) is
            // reported as a cancel, so the caller only sees real changes.
            if (channelInfo != null && wtConst.POPUP_TYPE_CHANNEL_NUM.equals(popupType)
                    && result.equals(channelInfo.chNo.length() > 0 ? channelInfo.chNo : channelInfo.chId)) {
                setResult(RESULT_CANCELED, null);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra(wtConst.RESULT, result);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // FLAG_DIM_BEHIND with a dim amount of 0 leaves the area behind the window undimmed.
        layoutParams.dimAmount = 0.0f;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.two_button_edit_popup);

        editText = (EditText) findViewById(R.id.editText);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        // Confirm starts disabled, and this class never enables it itself.
        confirmButton.setEnabled(false);
        // Looks up the same view as cancelButton, so both listener registrations below target one
        // button.
        closeButton = (Button) findViewById(R.id.btn_cancel);

        channelInfo = PTTContextManager.getInstance().getChannelConfig();
        // The label reads "number. name", using chNo when it is non-empty and chId otherwise, and
        // only the password type shows it. With no channel config, it becomes ". " followed by the
        // name.
        StringBuilder channelName = new StringBuilder();
        if (channelInfo != null) {
            if (channelInfo.chNo.length() > 0) {
                channelName.append(channelInfo.chNo);
            } else {
                channelName.append(channelInfo.chId);
            }
        }

        channelName.append(". ").append(WalkieTalkie.changeChannelNameByCurLang());

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        Bundle remote = getIntent().getBundleExtra(wtConst.BUNDLE);
        if (remote != null) {
            // type must be non-null whenever a bundle is passed, or equals throws; unknown types
            // keep the default input settings.
            String type = remote.getString(wtConst.POPUP_TYPE);
            popupType = type;
            if (type.equals(wtConst.POPUP_TYPE_PASSWD)) {
                ((TextView) findViewById(R.id.channelName)).setText(channelName.toString());
                editText.setHint(getString(R.string.input_mountpoint_pass));
                TransformationMethod method = PasswordTransformationMethod
                        .getInstance();
                editText.setTransformationMethod(method);

            } else if (type.equals(wtConst.POPUP_TYPE_CHANNEL_NUM)) {
                editText.setHint(getString(R.string.input_channel_num));
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        editText.addTextChangedListener(new UserNameTextWatcher(this));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posts ShowKeyboardRunnable on the edit field 100 ms after each resume instead of running
        // it inside onResume.
        editText.postDelayed(new ShowKeyboardRunnable(this), 100);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the popup without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Dismisses the popup by simulating a cancel tap, so it finishes with RESULT_CANCELED just as
     * in onClick. It does nothing before any popup has been created, and any exception from the
     * click is printed and swallowed.
     */
    public static void closePopup() {
        if (closeButton != null) {
            try {
                closeButton.performClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
