package com.calritor.skytransceiver.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One day folder of the chat and PTT history, named by its local date "yyyy-MM-dd". The day's
 * start and end can also be had in GMT+0, "yyyy-MM-dd HH:mm:ss".
 */
public class FolderInfo {
    private final String folderName;

    public FolderInfo(String localDate) {
        folderName = localDate;
    }

    public String getFolderNameDefaultGMT() {
        return folderName;
    }

    public String getEndTimeDefaultGMT() {
        return folderName + " 23:59:59";
    }

    public String getStartTimeGMT0() {
        return toGMT0(folderName + " 00:00:00");
    }

    public String getEndTimeGMT0() {
        return toGMT0(getEndTimeDefaultGMT());
    }

    /** Returns the local time as GMT+0 text, or the text unchanged when it does not parse. */
    private static String toGMT0(String localTime) {
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = localFormat.parse(localTime);
            return gmtFormat.format(date);
        } catch (ParseException e) {
            return localTime;
        }
    }
}
