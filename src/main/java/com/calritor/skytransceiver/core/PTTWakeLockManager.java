/*
 * Holds one process-wide partial wake lock for devices whose model is on an allow list.
 * setValidWakeLocking sets isWakeLocking from the built-in model list or, failing that, from the
 * comma-separated wakeLockModels of the provisioning packet. wakeLockStart takes a lock only when
 * that flag is set and none is held, and wakeLockStop releases it. create must run before
 * wakeLockStart, because the lock is obtained through the stored Context.
 */
package com.calritor.skytransceiver.core;

import android.content.Context;

import com.calritor.skytransceiver.packet.IxnoNor;
import com.calritor.skytransceiver.util.FileLogger;

public class PTTWakeLockManager {
  public void create(Context con) {
    this.context = con;
    isWakeLocking = true;

    FileLogger.write("wakeCreate", "wakelocking=" + String.valueOf(isWakeLocking), "wakeLock=" + wakeLock);
  }
  
  public void destory() {
    wakeLockStop();
    isWakeLocking = true;
  }
  
  public void setValidWakeLocking(IxnoNor stmConfig) {
    // The flag is cleared first, so a device on neither list ends up false.
    isWakeLocking = false;

    if (isWakeLocking == false) {
      for (String modelName: DEFAULT_WAKELOCK_MODEL_ARRAY) {
        if (android.os.Build.MODEL.equalsIgnoreCase(modelName.trim())) {
          isWakeLocking = true;
          break;
        }
      }
    }
    
    // The provisioning list is checked only when the built-in list gave no match; matching ignores
    // case and surrounding spaces, so "abc, XYZ" matches a model reported as xyz.
    if (isWakeLocking == false && stmConfig != null && stmConfig.provisionInfoPacket != null) {
      if (stmConfig.provisionInfoPacket.wakeLockModels.length() > 0) {
        String[] modelNameArr = stmConfig.provisionInfoPacket.wakeLockModels.split(",");
        if (modelNameArr != null && modelNameArr.length > 0) {
          for (String modelName : modelNameArr) {
            if (android.os.Build.MODEL.equalsIgnoreCase(modelName.trim())) {
              isWakeLocking = true;
              break;
            }
          }
        }
      }
    }
    
    FileLogger.write("setValidWakeLocking", "wakelocking=" + isWakeLocking);
  }
  
  public void wakeLockStart() {
    FileLogger.write("wakeLockStart", "wakelocking=" + String.valueOf(isWakeLocking), "wakeLock=" + wakeLock);
    // A second start while a lock is held does nothing, so each acquire pairs with one release.
    if(isWakeLocking == true && wakeLock == null) {
      // A partial wake lock keeps the CPU running while the screen may turn off; it is taken
      // without a timeout and held until wakeLockStop.
      wakeLock = ((android.os.PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
      wakeLock.acquire();
    }
  }

  public void wakeLockStop() {
    FileLogger.write("wakeLockStop", "wakelocking=" + String.valueOf(isWakeLocking), "wakeLock=" + wakeLock);
    if(wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }
  
  
  private PTTWakeLockManager() { }
  
  public static PTTWakeLockManager getInstance() {
    if(instance == null) {
      instance = new PTTWakeLockManager();
    }
    return instance;
  }
  
  private static PTTWakeLockManager instance = null;

  private android.os.PowerManager.WakeLock wakeLock = null;
  
  private Context context = null;

  /**
   * Starts true, so until setValidWakeLocking runs, wakeLockStart takes a lock on any device.
   */
  boolean isWakeLocking = true;
  
  public final static String[] DEFAULT_WAKELOCK_MODEL_ARRAY = { "F-05F" };

}
