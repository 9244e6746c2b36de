/*
 * Custom RelativeLayout that inflates the tutorial lock-info layout into itself from each of its
 * three constructors. The owner then attaches a click listener to the close button inside that
 * layout.
 */
package com.calritor.skytransceiver.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.calritor.skytransceiver.R;

public class TutorialLockInfoPopup extends RelativeLayout
{
    private View lockInfoView;
    
    public TutorialLockInfoPopup(Context context)
    {
        super(context);
        
        inflateView();
    }
    
    public TutorialLockInfoPopup(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        inflateView();
    }
    
    public TutorialLockInfoPopup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        inflateView();
    }
    
    private void inflateView()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Passing this view as the root attaches the inflated layout to it and returns the root
        // itself, so later findViewById calls search the inflated children.
        lockInfoView = inflater.inflate(R.layout.popup_tutorial_lock_info, this);
    }
    
    public void setOnCloseClickListener(View.OnClickListener onClickListener)
    {
        // Every constructor runs inflateView first, so the view is already there; if the layout
        // has no view with that id, this call throws.
        lockInfoView.findViewById(R.id.btnLockInfoClose).setOnClickListener(onClickListener);
    }
}
