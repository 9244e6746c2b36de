/*
 * Copies debug output into rotating text files on external storage, but only while
 * PlayerService.appIsDebugMode is true. configure builds the shared static logger and file handler
 * once and writes a device-info header. write calls configure through PlayerService.instance when
 * no logger exists yet, while writeLog writes nothing until configure has run. destory writes a
 * footer, detaches and closes the handler and clears the logger, so a later write can set
 * everything up again. Each line written is also sent to the app's debug log, with tabs shown as
 * commas.
 */
package com.calritor.skytransceiver.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.zalmemex.tblock.android.util.Util;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.service.PlayerService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileLogger {

	static final SimpleDateFormat logDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	static final Date logDate = new Date ();
	
	/**
	 * Writes a header between separator lines with the app title, version, OS version, model,
	 * network type, carrier and mode, tab-separated, then the debug flag and log level; it must
	 * run after logger is set, because writeLog drops messages while logger is null.
	 */
	private static void logDeviceInfo(Context context) {

		com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(),
				"initWrite appIsDebugMode=" + PlayerService.appIsDebugMode
						+ ", logger=" + logger);
		
		if (PlayerService.appIsDebugMode) {
			
			try {
		
				writeLog("--------------------------------------------");
				
				StringBuffer info = new StringBuffer();
				info.append( context.getString(R.string.TITLE_NAME) + "\t");
				info.append( context.getString(R.string.TITLE_VERSION) + "\t");
				info.append( Util.getDeviceOsVersion() + "\t");
				
				info.append( Build.MODEL + "\t");
				info.append( PlayerService.networkType + "\t");
				info.append( PlayerService.carrierName + "\t");
				info.append( PlayerService.nMode + "\t");
				info.append( "DEBUG_MODE="
						+ PlayerService.appIsDebugMode + "\t");
				info.append( "LOG_LEVEL="
						+ com.zalmemex.tblock.android.util.Logger.LOG_LEVEL);

				writeLog(info.toString());
				writeLog("--------------------------------------------");

			} catch (Exception e) {
				com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "initInfo Exception", e);
			}
		}
		
	}
	
	private static Logger logger = null;
	private static FileHandler fileHandler = null;

	public static void configure(Context context) {
		
		com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(),
				"configure appIsDebugMode=" + PlayerService.appIsDebugMode
						+ ", logger=" + logger);
		
		// Once the logger is set up, the null check makes further calls do nothing; if setup
		// fails, the error is logged and logger stays null, so write tries again on its next call.
		if (PlayerService.appIsDebugMode && logger == null) {
			
			try {

				String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
							
				String logPath = externalStoragePath+"/"+wtConst.ROOT_DIRECT_NAME+"_DEBUG"+File.separator;
				final File logDir = new File(logPath);	
				
				final boolean result = logDir.mkdirs();

				// %g is replaced by the generation number; with a 10 MB limit and a count of 10,
				// the handler rotates through debug_log_0.txt to debug_log_9.txt and appends to an
				// existing file when it starts.
				logPath = logPath+"debug_log_%g.txt";
				
				/**
				 * public FileHandler (String pattern, int limit, int count, boolean append) throws IOException
					pattern
					The name of the output file. %g is replaced with a generation number for rotating logs when count > 1. Also % can be used to escape a % character.
					limit
					The approximate maximum amount to write (in bytes) before opening or switching to the next file when appending to a single log. The maximum is rounded to at least formatter head and tail sizes plus one byte.
					count
					The number of files to use when rotating the log.
					append
					true to append to an existing file.
				 * */
				
				
				fileHandler = new FileHandler(logPath, 10 * 1024 * 1024, 10, true); // 10MB
				fileHandler.setEncoding("UTF-8");
				fileHandler.setFormatter(new LogFormatter());
				
				logger = Logger.getLogger(FileLogger.class.getName());
				logger.addHandler(fileHandler);
				// Records are logged at Level.ALL, the lowest level, so the logger must also be
				// set to ALL or they would be filtered out; turning off parent handlers keeps
				// these records away from the root logger's handlers.
				logger.setLevel(Level.ALL);
				logger.setUseParentHandlers(false);
				
				logDeviceInfo(context);

			} catch (Exception e) {
				com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "configure Exception", e);
			}
		}
	}
	
	public static void destory() {
		try {
			// The footer is written before the handler is removed, because writeLog does nothing
			// once logger is null.
			writeLog("--------------------------------------------");
			writeLog("Destory DEBUG_MODE=" + PlayerService.appIsDebugMode);
			writeLog("--------------------------------------------");
			
			if (fileHandler != null) {
				if (logger != null) {
					// Logger.getLogger returns the same named instance each time, so removing the
					// handler stops a second FileHandler from piling up on it when configure runs
					// again.
					logger.removeHandler(fileHandler);
				}
				fileHandler.close();
				fileHandler = null;
			}
			logger = null;
		} catch (Exception e) {
			com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "destory Exception", e);
		}
	}
	
	public static void write(String... logMessage) {

		boolean isDebug = PlayerService.appIsDebugMode;
		
		try {
	
			if (isDebug ) {
				
				if(logger == null && PlayerService.instance!=null) {
					configure(PlayerService.instance);
				}
				
				if (logger != null) {
					
					StringBuffer buf = new StringBuffer();
					
					buf.append(PlayerService.networkType+"\t");
				
					for (String msg : logMessage) {
						buf.append(msg + "\t");
					}
		
					buf.append("\n");
					
					// With network type "WIFI" and messages "a" and "b", the record is WIFI, a and
					// b, each followed by a tab, and then a newline.
					logger.log(Level.ALL, buf.toString());
					
					if (com.zalmemex.tblock.android.util.Logger.isDebugEnabled()) {
						com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), ""+buf.toString().replaceAll("\t", ", "));
					}
				}
			}
		
		} catch (Exception e) {
			com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "writeLog Exception", e);
		}
	}

	
	public static void write(String first, String[] rest) {
		// Puts first ahead of rest in one array so that the call goes to the varargs overload.
		String[] logMessage = new String[rest.length + 1];
		logMessage[0] = first;
		System.arraycopy(rest, 0, logMessage, 1, rest.length);
		write(logMessage);
	}

	public static void writeLog(String message) {

		boolean isDebug = PlayerService.appIsDebugMode;
		
		if (isDebug) {
			try {

				if (logger != null) {
					
					StringBuffer buf = new StringBuffer();
					buf.append(message);
					buf.append("\n");
					
					logger.log(Level.ALL, buf.toString());
					
					if (com.zalmemex.tblock.android.util.Logger.isDebugEnabled()) {
						com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), ""+buf.toString().replaceAll("\t", ", "));
					}
				}
			} catch (Exception e) {
				com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "writeLog Exception", e);
			}
		}

	}
}
