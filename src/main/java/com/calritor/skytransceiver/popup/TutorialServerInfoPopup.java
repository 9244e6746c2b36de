/*
 * A RelativeLayout that inflates its tutorial layout into itself, whichever of the three
 * constructors runs, and measures it so its size is known before layout. Callers hook up the close
 * button through setOnCloseClickListener.
 */
package com.calritor.skytransceiver.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.calritor.skytransceiver.R;

public class TutorialServerInfoPopup extends RelativeLayout
{
    private View popupView;

    public TutorialServerInfoPopup(Context context)
    {
        super(context);
        initView();
    }

    public TutorialServerInfoPopup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public TutorialServerInfoPopup(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as the attached root, so popupView is this layout itself with the
        // tutorial content as its children.
        popupView = inflater.inflate(R.layout.tutorial_server_info_popup, this);
        popupView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero-size UNSPECIFIED specs let the content report its natural wrap-content size.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popupView.measure(measuredWidth, measuredHeight);
    }

    public void setOnCloseClickListener(OnClickListener listener)
    {
        // btn_close must exist in the inflated layout; otherwise findViewById returns null and
        // this line throws.
        popupView.findViewById(R.id.btn_close).setOnClickListener(listener);
    }
}
