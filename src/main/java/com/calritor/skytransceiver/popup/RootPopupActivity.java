/*
 * Base class for popups. It writes begin and end FileLogger lines around onCreate, onDestroy,
 * onPause and onResume. Keys that PTTKeyEvent maps to a PTT key are forwarded to
 * WalkieTalkie.instance so they reach the main screen while a popup is showing, and all other keys
 * go to RootActivity's handling.
 */
package com.calritor.skytransceiver.popup;

import android.os.Bundle;
import android.view.KeyEvent;

import com.calritor.skytransceiver.activity.RootActivity;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.core.PTTKeyEvent;
import com.calritor.skytransceiver.util.FileLogger;

public class RootPopupActivity extends RootActivity
{
    private PTTContext pttContext;

    public RootPopupActivity()
    {
        // Captured when the object is constructed, before onCreate runs.
        this.pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Begin and end lines bracket the superclass call, so a begin with no matching end in the
        // log points to a failure inside that call.
        FileLogger.write("RootPopupActivity", "onCreate", "begin", getClass().getSimpleName());
        
        super.onCreate(savedInstanceState);
        
        FileLogger.write("RootPopupActivity", "onCreate", "end", getClass().getSimpleName());
    }
    
    @Override
    protected void onDestroy()
    {
        FileLogger.write("RootPopupActivity", "onDestroy", "begin", getClass().getSimpleName());
       
        super.onDestroy();

        FileLogger.write("RootPopupActivity", "onDestroy", "end", getClass().getSimpleName());
    }

    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isUsingAsPTT = false;

        // Any value above -1 from getPTTKey marks a PTT key; forwarding is skipped when the main
        // screen instance is null.
        if(-1 < PTTKeyEvent.getInstance().getPTTKey(keyCode))
        {
            if(WalkieTalkie.instance != null)
            {
                WalkieTalkie.instance.onKeyDown(keyCode, event);
            }

            // Only volume up and down are reported as consumed, so the system does not also change
            // the volume; other PTT keys are forwarded but return false. Example: a mapped
            // volume-down press returns true.
            if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                isUsingAsPTT = true;
            }
        }
        else
        {
            isUsingAsPTT = super.onKeyDown(keyCode, event);
        }

        return isUsingAsPTT;
    }

    @Override
    public boolean  onKeyUp(int keyCode, KeyEvent event)
    {
        boolean isUsingAsPTT = false;

        // Mirrors onKeyDown so the main screen receives the release that matches each forwarded
        // press.
        if(-1 < PTTKeyEvent.getInstance().getPTTKey(keyCode))
        {
            if(WalkieTalkie.instance != null)
            {
                WalkieTalkie.instance.onKeyUp(keyCode, event);
            }

            if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                isUsingAsPTT = true;
            }
        }
        else
        {
            isUsingAsPTT = super.onKeyUp(keyCode, event);
        }

        return isUsingAsPTT;
    } 
    
    @Override
    protected void onPause()
    {
        FileLogger.write("RootPopupActivity", "onPause", "begin", getClass().getSimpleName());
        
        super.onPause();

        FileLogger.write("RootPopupActivity", "onPause", "end", getClass().getSimpleName());
    }
    
    @Override
    protected void onResume()
    {
        FileLogger.write("RootPopupActivity", "onResume", "begin", getClass().getSimpleName());
        
        super.onResume();

        FileLogger.write("RootPopupActivity", "onResume", "end", getClass().getSimpleName());
    }
}
