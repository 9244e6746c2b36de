/*
 * Reports free and total storage, in bytes, for the internal data directory and for external
 * storage, and formats a byte count for display. Each size method builds a fresh StatFs on its
 * directory and multiplies the block size by the block count. The external methods first check the
 * mount state and return -1 when storage isn't mounted.
 */
package com.calritor.skytransceiver.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryStatus {
	public static boolean externalMemoryAvailable(){
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED
				);
	}
	
	public static long getAvailableInternalMemorySize(){
		File path	= Environment.getDataDirectory();
		StatFs stat	= new StatFs(path.getPath());
		long blockSize	= stat.getBlockSize();
		long availBlocks	= stat.getAvailableBlocks();
		// The product is computed as a long, so large volumes don't wrap the way an int product
		// would.
		return	availBlocks*blockSize;
	}
	
	public static long getTotalInternalMemorySize(){
		File		path		= Environment.getDataDirectory();
		StatFs 		stat		= new StatFs(path.getPath());
		long 		blockSize	= stat.getBlockSize();
		long 		totalBlocks	= stat.getBlockCount();
		return totalBlocks*blockSize;
	}
	
	public static long getAvailableExternalMemorySize(){
		long			retValue = -1;
		
		if ( externalMemoryAvailable() ) {
			File 		path		= Environment.getExternalStorageDirectory();
			StatFs 		stat		= new StatFs(path.getPath());
			long 		blockSize	= stat.getBlockSize();
			long 		availBlocks	= stat.getAvailableBlocks();
			retValue	= availBlocks*blockSize;
		} else {
			retValue		= -1;
		}
		
		return retValue;
	}
	
	
	public static long getTotalExternalMemorySize(){
		long retValue = -1;
		
		if ( externalMemoryAvailable() ) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			retValue	= totalBlocks*blockSize;
		} else {
			retValue = -1;
		}
		
		return retValue;
	}
	
	public static String formatSize(long size){
		  String	suffix		= null;

		  // Divides by 1024 at most twice, truncating each time: 5,000,000 becomes 4882 and then
		  // 4, giving "4MiB", while anything under 1024 gets no suffix.
		  if(size >= 1024){
		    suffix = "KiB";
		    size	/= 1024;
		    if(size >= 1024){
		      suffix = "MiB";
		      size /= 1024;
		    }
		  }

		  StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		  // Inserts a comma every three digits from the right, so an unscaled 1000 gives "1,000"
		  // and 2,000,000,000 bytes gives "1,907MiB".
		  int	commaOffset	= resultBuffer.length() - 3;
		  while(commaOffset > 0){
		    resultBuffer.insert(commaOffset, ',');
		    commaOffset -= 3;
		  }

		  if	(suffix !=  null )	resultBuffer.append(suffix);
		  return	resultBuffer.toString();
	}
}
