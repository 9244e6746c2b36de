/*
 * Handles a thread's uncaught throwable by logging it, then writing a begin marker, the full stack
 * trace and an end marker through FileLogger under one name. It then passes the same thread and
 * throwable to the handler given at construction.
 */
package com.calritor.skytransceiver.util;

import android.content.Context;

import com.zalmemex.tblock.android.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception에 대한 핸들러
 */
public class PTTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler	previousHandler;
	private Context						context;

	/**
	 * 생성자<br>
	 * @param context 애플리케이션 Context
	 * @param previousHandler 중복되는 UncaughtExceptionHandler 핸들러
	 */
	public PTTUncaughtExceptionHandler( Context context, Thread.UncaughtExceptionHandler previousHandler ) {
		this.context		= context;
		this.previousHandler	= previousHandler;
	}

	@Override
	public void uncaughtException( Thread thread, Throwable ex ) {
		String fileName = "uncaughtException";

		Logger.error(this.getClass().getSimpleName(), "uncaughtException", ex);

		FileLogger.write(fileName, "begin");

		// If rendering the trace fails, that failure is logged and its message is written instead,
		// so the end marker and the hand-off still run.
		try{
			StringWriter sw		= new StringWriter();
			PrintWriter pw		= new PrintWriter(sw);

			ex.printStackTrace(pw);

			String stacktrace	= sw.toString();

			pw.close();

			FileLogger.write(fileName, stacktrace);
		}catch(Exception e){
			Logger.error(this.getClass().getSimpleName(), "uncaughtException Exception", e);
			FileLogger.write(fileName, "Exception", e.getMessage());
		}

		FileLogger.write(fileName, "end");

		// This call is unconditional, so previousHandler must not be null.
		previousHandler.uncaughtException(thread, ex);
	}
}
