/*
 * Base activity that registers each instance with RootActivityManager before super.onCreate and
 * unregisters it on destroy, so activityAllFinish can close it.
 */
package com.calritor.skytransceiver.activity;

import android.app.Activity;
import android.os.Bundle;

public class RootActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RootActivityManager.putActivity(this);
		
		super.onCreate(savedInstanceState);
	}
		
	@Override
	protected void onDestroy() {
		RootActivityManager.removeActivity(this);		
		
		super.onDestroy();
	}
}
