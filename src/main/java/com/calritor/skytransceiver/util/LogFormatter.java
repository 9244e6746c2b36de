package com.calritor.skytransceiver.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats FileLogger's records as the record time, a tab, then the message (which already ends in
 * a line break).
 */
class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		synchronized (FileLogger.logDate) {
			FileLogger.logDate.setTime(record.getMillis());
			return FileLogger.logDateFormat.format(FileLogger.logDate) + "\t" + record.getMessage();
		}
	}
}
