/*
 * Handles the Done action of the user name field. A blank name is refused. Otherwise the name is
 * cleaned, shown again in the field, and stored through PTTContextManager with setUserNameAll. The
 * keyboard is then hidden and the activity's own info redrawn.
 */
package com.calritor.skytransceiver.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContextManager;

class UserNameEditorListener implements TextView.OnEditorActionListener
{
	final EditNameTouchListener touchListener;

	UserNameEditorListener( EditNameTouchListener touchListener )
	{
		this.touchListener = touchListener;
	}

	@Override
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
	{
		if( actionId == EditorInfo.IME_ACTION_DONE )
		{
			// Returning true for an empty or spaces-only name consumes the action, so focus stays
			// in the field.
			if( 0 == touchListener.walkieTalkie.userNameEdit.getText().toString().trim().length() )
			{
				return true;
			}
			
			touchListener.walkieTalkie.userNameEdit.clearFocus();
			touchListener.walkieTalkie.speakerButton.requestFocus();
			
			// Commas and asterisks are removed from the untrimmed text; for example, "a,b*c"
			// becomes "abc".
			String userName = touchListener.walkieTalkie.userNameEdit.getEditableText().toString().replaceAll(",","").replaceAll( "[*]", "" );
			Logger.debug(wtConst.TAGS, "userName : "+ userName);

			touchListener.walkieTalkie.userNameEdit.setText( userName );
            PTTContextManager.getInstance().setUserNameAll(userName);
            
            InputMethodManager imm = (InputMethodManager)touchListener.walkieTalkie.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(touchListener.walkieTalkie.userNameEdit.getWindowToken(), 0);
			touchListener.walkieTalkie.updateMyInfo();
		}
		

		// Other actions, and Done with a saved name, return false, leaving the default handling to
		// the editor.
		return false;
	}

}
