/*
 * Touch handler for WalkieTalkie's user-name field. It consumes ACTION_DOWN when the profile
 * already holds a user name or PlayerService runs in server mode, so the EditText never sees the
 * press. Otherwise it moves the cursor to the end, attaches an editor-action listener and lets the
 * touch through.
 */
package com.calritor.skytransceiver.activity;

import android.view.MotionEvent;
import android.view.View;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.service.PlayerService;

class EditNameTouchListener implements View.OnTouchListener {
	final WalkieTalkie walkieTalkie;
	
	EditNameTouchListener(WalkieTalkie walkieTalkie) {
		this.walkieTalkie = walkieTalkie;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;
		
		Logger.debug(wtConst.TAGS, "edit_name.setOnTouchListener - event.getAction - " + event.getAction());
		
		// Returning true consumes only ACTION_DOWN. Other actions fall through to the final return
		// false.
		if(walkieTalkie.pttContext.isProfileUserName()) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					return result;
				}				
			}
		} else {
			if(PlayerService.nMode == PlayerService.MODE_SERVER) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:{
						return result;
					}				
				}
			}else{
				// This runs for every touch action, not only ACTION_DOWN, so each event installs a
				// fresh UserNameEditorListener in place of the previous one.
				walkieTalkie.userNameEdit.setSelection(walkieTalkie.userNameEdit.getText().toString().length());
				//Call keyboard event for completion while editing username
				walkieTalkie.userNameEdit.setOnEditorActionListener(new UserNameEditorListener(this));
			}				
		}		
		
		// Returning false lets the EditText handle the touch normally.
		return false;
	}
}
