/*
 * Keeps a static, synchronized list of live RootActivity instances in creation order and can
 * finish them all at once. putActivity and removeActivity are driven by RootActivity's lifecycle.
 * activityAllFinish walks the list backwards, finishing and removing each activity, and spares
 * WalkieTalkie instances unless told to finish them.
 */
package com.calritor.skytransceiver.activity;

import android.app.Activity;

import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RootActivityManager {
	
	/**
	 * Raw list of Activity objects. add does not check for duplicates, and remove drops only the
	 * first match.
	 */
	private static List activities = Collections.synchronizedList(new ArrayList());	
	
	public static void activityAllFinish(boolean finishWalkieTalkie) {
		Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish finishWalkieTalkie="+finishWalkieTalkie+", size="+activities.size());
		
		// The explicit lock is needed because iterating a synchronizedList is not atomic. The
		// inner get and remove calls take the same monitor again.
		synchronized(activities) {
			// Walking from the end means remove(i) never shifts indices still to be visited. For
			// example, [A, W, B] with finishWalkieTalkie false removes B at 2, keeps W at 1 and
			// removes A at 0, leaving [W].
			for (int i=activities.size()-1; i>=0; i--) {
				Activity activity = (Activity)activities.get(i);
				Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish ("+i+"), activity="+activity);
				if(activity instanceof WalkieTalkie) {
					if(finishWalkieTalkie) {
						Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish activity="+activity);	
						activity.finish();
						activities.remove(i);
					}					
				} else {
					Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish activity="+activity);		
					// finish only schedules destruction. When RootActivity.onDestroy later calls
					// removeActivity, the entry is already gone and remove returns false.
					activity.finish();	
					activities.remove(i);
				}				
			}
		}					
	}
		
	public static void putActivity(Activity activity) {
		Logger.debug(RootActivityManager.class.getSimpleName(), "putActivity activity="+activity);
		
		boolean result = activities.add(activity);
		Logger.debug(RootActivityManager.class.getSimpleName(), "putActivity activity="+activity+", result="+result);		
	}
	
	public static void removeActivity(Activity activity) {
		Logger.debug(RootActivityManager.class.getSimpleName(), "removeActivity activity="+activity);
		
		boolean result = activities.remove(activity);	
		Logger.debug(RootActivityManager.class.getSimpleName(), "removeActivity activity="+activity+", result="+result);		
	}
}
