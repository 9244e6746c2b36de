/*
 * Base for version managers that subclasses complete with isValid and apply, each taking a
 * parameter map and the current Activity. getVersionName reads the installed package's versionName
 * and returns null when the lookup throws NameNotFoundException, logging it only if error logging
 * is enabled.
 */
package com.zalmemex.tblock.android.service;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Map;

public abstract class AbstractApplVersionManager {
    
    protected String versionName;
    protected String serviceName;

    public static String getVersionName(Activity activity) {
	String rv = null;
	try {
	    rv = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    if (Logger.isErrorEnabled()) {
		Logger.error("ApplVersionManager", e.getMessage(), e);
	    }
	}
	return rv;
    }

    public abstract void apply(Map param, Activity activity);
    public String getServiceName() {
        return serviceName;
    }
    public abstract boolean isValid(Map param, Activity activity);
}
