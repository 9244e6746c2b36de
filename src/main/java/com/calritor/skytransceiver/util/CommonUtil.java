/*
 * Static helpers for deleting stored files, measuring folder size, probing connectivity, checking
 * the OS version, converting units, making identifiers and appending text records. The deletion
 * path starts at deleteAllHistory, which works out two root folders and passes each to
 * deletePttFiles; deletePttFiles runs deleteRecursively only when the path exists. The other
 * methods stand alone and share no state. Most of them catch their own exceptions and return
 * false, 0 or an empty result instead of throwing.
 */
package com.calritor.skytransceiver.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.popup.CommonPopup;
import com.calritor.skytransceiver.service.PlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
    
	/**
	 * Deletes children depth-first and then the directory itself, and returns false at the first
	 * delete that fails, which leaves the remaining entries in place; a path that is not a
	 * directory is not touched and reports true.
	 */
	static boolean deleteRecursively(File directory) {
		
		boolean result = true;
		
		if (directory.isDirectory()) {
		
			String[] children = directory.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(directory, children[i]);
				if(child.isDirectory()) {
					result = deleteRecursively(child);
					
					if(!result)
						return result;
				}else {
					
					result = child.delete();
					
					if(!result)
						return result;
				}
				
			}
			result = directory.delete();
		}

		return result;
	}
	
	public static void deleteAllHistory(final Context context) {
		
		// Relative fallback for when primary external storage is not mounted; deletePttFiles
		// deletes nothing here unless such a path exists relative to the working directory.
		String sdPath = "unmounted/";
		
		String externSdcardState = Environment.getExternalStorageState();
		
	    if(externSdcardState.equals(Environment.MEDIA_MOUNTED))  {
	    	
	    	sdPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+wtConst.ROOT_DIRECT_NAME;
	    }
	    
		deletePttFiles(context, sdPath);
		Logger.debug(wtConst.TAGS, "mSdPath = " + sdPath);
		
		String externelSdPath = CommonPopup.getMicroSDCardDirectory()+wtConst.ROOT_DIRECT_NAME;
		Logger.debug(wtConst.TAGS, "externelSdPath = " + externelSdPath);
		deletePttFiles(context, externelSdPath);
        
	}
	/**
	 * Calls delete on each direct entry without going deeper, so File.delete removes only files
	 * and empty subfolders; when the folder is missing, listFiles returns null and the loop is
	 * skipped.
	 */
	public static void deleteFolder(File folder) {
		
		try {
			File[] files = folder.listFiles();
			if(files!=null) {
				int cnt = files.length;
				if (cnt > 0) {
					for (int i = 0; i < cnt; i++) {
						if (files[i].exists()) {
							if (files[i].isFile()) {
								files[i].delete();
							} else {
								files[i].delete();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean deletePttFiles(final Context context, final String fileName) {
		
		boolean result = false;
		final File pttFiles = new File(fileName);
		Logger.debug(wtConst.TAGS, "pttFiles.exists() = " + pttFiles.exists());
		if(pttFiles.exists()) {
			result = deleteRecursively(pttFiles);
		}
		return result;
	}
	
	
	
	/**
	 * Runs one ping and blocks the calling thread until the process exits; exit value 0 means a
	 * reply came back and gives true, while a non-zero exit, an interrupt or a process that fails
	 * to start gives false.
	 */
	public static boolean executeCammand() {
		boolean isConnect = false;
		System.out.println(" executeCammand");
		Runtime runtime = Runtime.getRuntime();
		try {
			Process mIpProcess = runtime
					.exec("/system/bin/ping -c 1 www.google.com");
			final int mExitValue = mIpProcess.waitFor();
			System.out.println(" mExitValue " + mExitValue);

			if(mExitValue == 0) {
				isConnect = true;
			}else {
				isConnect = false;
			}

		} catch (final InterruptedException e) {
			e.printStackTrace();
			System.out.println(" Exception:" + e);
		} catch (final IOException e) {
			e.printStackTrace();
			System.out.println(" Exception:" + e);
		}
		return isConnect;
	}
	
	/**
	 * 특정 폴더 사용량 체크
	 */
	public static long folderMemoryCheck(String target) {

		// Adds up file lengths recursively; a path that is missing or is a plain file makes
		// listFiles return null, so the result is 0.
		File file = new File(target);

		long totalSize = 0L;

		File[] files = file.listFiles();

		if (files != null) {
			for (File childFile : files) {
				if (childFile.isDirectory()) {

					totalSize += folderMemoryCheck(childFile.getAbsolutePath());

				} else {

					totalSize += childFile.length();

				}
			}
		}

		return totalSize;

	}	
	
	public static String generateRandomUUID() {
		return UUID.randomUUID().toString();
	}

	public static String generateRandomUserName() {
		final StringBuffer mEndpointId = new StringBuffer();
		mEndpointId.append("A-");

		final Calendar cal = Calendar.getInstance();
		// The day of month is offset by 30 and the zero-based month by 20, so both parts always
		// have two digits; day 5 of March gives "35" and "22", and with a random suffix of 0 to
		// 9999 the result looks like "A-3522-417".
		final String dayStr = Integer.toString(cal.get(Calendar.DAY_OF_MONTH) + 30);
		final String monthStr = Integer.toString(cal.get(Calendar.MONTH) + 20);
		final Random random = new Random();

		mEndpointId.append(dayStr).append(monthStr);
		mEndpointId.append("-" + Integer.toString(random.nextInt(10000)));
		return mEndpointId.toString();
	}

	public static boolean getApplicationDebuggable(Context context) {
		boolean result = false;
		if (Build.VERSION_CODES.JELLY_BEAN >= Build.VERSION.SDK_INT
				&& context != null) {

			try {
				ApplicationInfo applicationInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), 128);
				result = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("getApplicationDebuggable context=" + context
				+ ", result=" + result);
		return result;
	}
	

	
	  /**
	* i 폰 버전을 구한다
	* 사용법 if(higherVersion3dot1())
	* @return true(버전이 3.1이상 일때)
	*/
	public static boolean higherVersion3dot1() {
	   boolean result = false;
	   
	   String version = Build.VERSION.RELEASE;
	   Log.d("VERSION", "before version = " + version);
	   Log.d("VERSION", "before version length = " + version.length());
	   // Release strings of five or more characters, such as "4.0.3", are cut to their first three
	   // characters, "4.0", so parseFloat gets a plain major.minor value; shorter ones such as
	   // "4.4" or "9" are parsed whole and give 4.4 and 9.0, and either branch returns true from
	   // 3.1 upward.
	   if (version != null && version.length() >= 5) {
	    Log.d("VERSION", "version length = " + version.length());
	    version = version.substring(0, 3);
	    Log.d("VERSION", "version = " + version);
	    
	    float fVersion = Float.parseFloat(version);
	    Log.d("VERSION", "float version = " + fVersion);
	    
	    if (fVersion >= 3.1f) {
	     result = true;
	    }
	    
	   } else if (version != null && version.length() >= 1) {
	    float fVersion = Float.parseFloat(version.substring(0, version.length()));
	    Log.d("VERSION", "else float version = " + fVersion);
	    
	    if (fVersion >= 3.1f) {
	     result = true;
	    }
	   }
	   
	   return result;
	}	
	
	public static int getDpToPixel(Context context, final int dp) {
		float result = 0f;
		try {
			// Multiplies dp by the display's density scale, so 10 dp at density 2.0 gives 20 px;
			// the float is truncated, and any failure gives 0.
			result =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, context.getResources().getDisplayMetrics());
		}
		catch (Exception e) {}
		return (int)result;
	}
	
	
	public static int getPixelToDp(Context context, final int pixel) {
		float result = 0f;
		try {
		    
		    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		    // densityDpi / 160 is the scale relative to the baseline density, so at 480 dpi the
		    // factor is 3 and 90 px becomes 30 dp.
		    result = pixel / (displayMetrics.densityDpi / 160f);
		    
		}
		catch (Exception e) {}
		return (int)result;
	}	

	
	  /**
	   * IP 유효성 체크
	   * */
	  public static boolean isIPAddress(final String value) {
	             boolean ret = false;
	             try {
	              final String regex = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
	              final Pattern mPattern = Pattern.compile(regex);
	              final Matcher mMatcher = mPattern.matcher(value);

	              return mMatcher.matches();
	              
	             } catch (Exception e) {
	                 e.printStackTrace();
	             }
	          
	          return ret;
	  }	

	  /**
	   * Appends one record per call to logFileName under PlayerService.DIR_UUID and creates the
	   * folder first. Each record is a time line, then logDesc and first, then last on a labelled
	   * line, written in the platform default charset. The stream is closed in finally even when
	   * the write fails.
	   */
	  public static void saveLog(final Context context, final String logFileName, final String logDesc, final String first, final String last) {
		  FileOutputStream fos = null;

		   File logFile = new File(PlayerService.DIR_UUID);
		   
		   if (!logFile.isDirectory()) logFile.mkdirs(); 

		   logFile = new File(PlayerService.DIR_UUID+"/"+logFileName);

		   try {
			   fos = new FileOutputStream(logFile, true);

			   final StringBuffer buf = new StringBuffer();
			   
			   buf.append("Time : " + java.util.Calendar.getInstance().getTime() + "\n");
   
			   buf.append(logDesc + ", " +first + "\n거리 : " + last + "\n");

			   fos.write(buf.toString().getBytes());
			   buf.delete(0, buf.length());
		   }catch (Exception e) {
			   e.printStackTrace();
		   }finally{
			   
			   if (fos != null) {
				   try {
					   fos.close();
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
			   }
		   }
	  }
	  
}
