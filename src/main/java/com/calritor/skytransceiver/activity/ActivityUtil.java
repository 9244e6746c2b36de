/*
 * Reports whether this app's package owns the top activity of the most recent running task, as
 * listed by ActivityManager.getRunningTasks(1). Any exception is logged and yields false, and the
 * result is logged in every case because the log call sits in finally.
 */
package com.calritor.skytransceiver.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityUtil {
	
	private static List tasks = Collections.synchronizedList(new ArrayList());
	
	/**
	 * Compares the package of task 0's top activity with context.getPackageName(). A null or empty
	 * task list gives false.
	 */
	public static boolean isCurrentAppForegroundPackage(Context context) {
		boolean foregroundPackage = false;
		try {                
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);		
		    List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);	           
		    if ( task != null && task.size() > 0) { 
		    	ComponentName componentInfo = task.get(0).topActivity;	    
		    		// check foreground process 
			    String topActivityName = componentInfo.getPackageName();		    	
			    // check activity name
			    String activityName = componentInfo.getClassName();
			    String pName = context.getPackageName();             
			    if(pName.equals(topActivityName)){
			    	foregroundPackage = true;                 
			    } else {
			    	foregroundPackage = false;
			    }
		    } else {
		    	foregroundPackage = false;
		    }
		} catch (Exception e) {
			// Any exception, such as a null service or a null top activity, skips the assignments
			// and leaves foregroundPackage at its initial false.
			Logger.error(ActivityUtil.class.getSimpleName(), "isTopForegroundPackage Exception", e);
		} finally {
			Logger.debug(ActivityUtil.class.getSimpleName(), "isTopForegroundPackage foregroundPackage="+foregroundPackage);		
		}	
		
		return foregroundPackage;
	}

}
