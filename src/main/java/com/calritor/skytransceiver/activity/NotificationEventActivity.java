/*
 * Trampoline activity opened from a notification. It tries to bring an existing task of this app
 * to the front. It then starts WalkieTalkie in a new task when no task was moved or
 * WalkieTalkie.instance is null, and finishes itself in every case. On API 21 and above it
 * searches getAppTasks by base-intent package; on older versions it checks the top activity of up
 * to three running tasks. An exception in the first phase is logged and does not stop the launch
 * check or finish().
 */
package com.calritor.skytransceiver.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;

public class NotificationEventActivity extends RootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onCreate");

		boolean moveTask = false;
		try {
			ActivityManager am = (ActivityManager) NotificationEventActivity.this.getSystemService(ACTIVITY_SERVICE);

			// SDK_INT > 20 means API 21 or later, where getAppTasks exists. Older versions fall
			// back to getRunningTasks.
			if (Build.VERSION.SDK_INT > 20) {
				List<ActivityManager.AppTask> recentTasks = am.getAppTasks();

				for (ActivityManager.AppTask task : recentTasks) {
					String packageName = task.getTaskInfo().baseIntent.getComponent().getPackageName();
					Logger.debug(getClass().getSimpleName(), "onCreate packageName=" + packageName);

					if (packageName.equals(getPackageName())) {
				    		// Only the first matching task is moved; break ends the search.
				    		am.moveTaskToFront(task.getTaskInfo().id, 0);
				    		moveTask = true;
				    		break;
				    }
				}
			} else {
				List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(3);

				if (recentTasks != null && !recentTasks.isEmpty()) {
					for (ActivityManager.RunningTaskInfo task : recentTasks) {
						Logger.debug(getClass().getSimpleName(), "onCreate packageName=" + task.topActivity.getPackageName());

						if (task.topActivity.getPackageName().equals(getPackageName())) {
							am.moveTaskToFront(task.id, 0);
							moveTask = true;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "onCreate Exception", e);
		}

		try {
			Logger.debug(getClass().getSimpleName(), "onCreate moveTask="+moveTask+", WalkieTalkie.instance="+WalkieTalkie.instance);

			// A moved task alone is not enough: WalkieTalkie.instance must also be set, otherwise
			// WalkieTalkie is launched anew.
			if (!moveTask || WalkieTalkie.instance == null) {
				Intent intent = new Intent(this, WalkieTalkie.class);
				intent.setAction(Intent.ACTION_MAIN);
			    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    // CLEAR_TOP together with SINGLE_TOP clears activities above an existing
			    // WalkieTalkie and hands it the intent instead of creating a second instance.
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			    startActivity(intent);
			}

		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "onCreate Exception", e);
		}

		// finish() is called unconditionally, so this activity never stays on the back stack.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onDestroy");

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (Logger.isInfoEnabled()) Logger.info(getClass().getSimpleName(), "onResume");

		super.onResume();
	}

}
