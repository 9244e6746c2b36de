/*
 * Keeps a local SQLite table named chat of chat messages, storing name, content, server name,
 * channel id and channel name as Base64 text, so any lookup by channel must encode the id the same
 * way. Callers share one helper from getInstance, and that call must run before any method that
 * reopens a closed database through the shared instance. insert first calls deleteIfOverMaxSize to
 * hold the row count at maxSize. The reserved1 column is a 0/1 flag: the badge counters count rows
 * holding 0, and the update methods set it to 1. The day queries shift stored times to device
 * local time before comparing them or grouping by date.
 */
package com.calritor.skytransceiver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.util.DateUtil;
import com.calritor.skytransceiver.util.FileLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 채팅 데이터베이스 헬퍼 클래스
 */
public class ChatDBHelper extends SQLiteOpenHelper {    
    /**
     * Created on the first getInstance call; later calls return it and ignore the context and
     * version they pass.
     */
    static ChatDBHelper instance;
    /**
     * Row cap checked by deleteIfOverMaxSize before each insert.
     */
    int maxSize = 1000;
    
    // reserved field //
    int reserved0 = 0;
    /**
     * reserved2, reserved3 and reserved4 are written into the last three columns of every inserted
     * row, and no shown code assigns them again.
     */
    int reserved2 = 0;
    String reserved3 = "";
    String reserved4 = "";

    private ChatDBHelper(Context context, int version) {
        super(context, "chat.db", null, version);
        Logger.debug(wtConst.TAGS, "ChatDBHelper constructor");
    }

    public static ChatDBHelper getInstance(Context context, int version) {
        Logger.debug(wtConst.TAGS, "ChatDBHelper getInstance");
        if (instance == null) instance = new ChatDBHelper(context, version);
        return instance;
    }

    /**
     * Loads the whole table into a cursor only to count it, then adds one for the row about to be
     * inserted. With 1000 rows the count becomes 1001, which is over 1000, so one row is deleted
     * and the insert restores 1000. At most one row goes per call, and it is the first row the
     * unordered SELECT returns.
     */
    public void deleteIfOverMaxSize(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(new StringBuffer()
                .append("SELECT * FROM chat").toString(), null);
        int count = cursor.getCount();
        count++;
        Logger.debug(wtConst.TAGS, "ChatDBHelper deleteIfOverMaxSize count - " + count);
        if(count > maxSize) {
            if (cursor.moveToNext()) {
                // Column 0 is _id, following the column order in onCreate.
                int _id  = cursor.getInt(0);
                Logger.debug(wtConst.TAGS, "ChatDBHelper delete row id = " + _id);
                db.delete("chat", "_id = ?", new String[]{Integer.toString(_id)});
            }
        }
        cursor.close();
    }

    /**
     * Counts rows with reserved1 = 0 across every channel and server.
     */
    public int getBadgeCountOnAllChannel(SQLiteDatabase db) {
        if(!db.isOpen()){
            db = instance.getReadableDatabase();
        }
        String where = " where reserved1 =0";
        String query = "SELECT COUNT(*) FROM chat"+where;

        Cursor c= db.rawQuery(query,null);
        c.moveToFirst();
        int count= c.getInt(0);
        c.close();
        Logger.debug(wtConst.TAGS,"getBadgeCountOnAllChannel badgeCount - " + count);

        // Any count above 99 is reported as 100. For example, 150 becomes 100, while 99 stays 99.
        if(count >99){
            count = 100;
        }

        return count;
    }

    public int getBadgeCountOnCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId) {
        if(!db.isOpen()){
            db = instance.getReadableDatabase();
        }
        String where = " where channelId = ? AND serverAddress = ? AND reserved1 =0";
        String query = "SELECT COUNT(*) FROM chat"+where;

        // The channel id is Base64-encoded with DEFAULT flags, exactly as insert stores it, or the
        // match fails. serverAddress is stored as plain text.
        Cursor c= db.rawQuery(query, new String[]{
                Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT), String.valueOf(serverAddress)});
        c.moveToFirst();
        int count= c.getInt(0);
        c.close();
        Logger.debug(wtConst.TAGS,"getBadgeCountOnCurrentChannel badgeCount - " + count);

        if(count >99){
            count = 100;
        }

        return count;
    }

    /**
     * name, content, serverName, channelId and channelName must not be null, because getBytes is
     * called on each. A null pttContextId, time or serverAddress is stored as the text "null" by
     * String.valueOf.
     */
    public void insert(SQLiteDatabase db, String pttContextId, int isSender,
                       String time, String name, String content, String serverName,
                       String channelId, String channelName, String serverAddress,
                       int reserved1) {
        Logger.debug(wtConst.TAGS, "ChatDBHelper insert");
        FileLogger.write("chat", "begin", "insert");
        Logger.debug(wtConst.TAGS,
                "insert pttContextId=" + pttContextId + ", iSender = " + isSender + " time = " + time
                        + " name = " + name + " content = " + content + " serverName = " + serverName
                        + " channelId = " + channelId + " channelName = " + channelName + " serverAddress = " + serverAddress
        );

        // Trimming runs before the insert so the new row never pushes the table past maxSize.
        deleteIfOverMaxSize(db);

        // The values bind in the same column order as onCreate. The leading null lets
        // AUTOINCREMENT assign _id, and the 13 placeholders match the 13 array entries.
        db.execSQL("INSERT INTO chat VALUES (" +
                "null" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ");",
                new Object[]{
                        String.valueOf(pttContextId),
                        String.valueOf(isSender),
                        String.valueOf(time),
                        Base64.encodeToString(name.getBytes(), Base64.DEFAULT),
                        Base64.encodeToString(content.getBytes(), Base64.DEFAULT),
                        Base64.encodeToString(serverName.getBytes(), Base64.DEFAULT),
                        Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT),
                        Base64.encodeToString(channelName.getBytes(), Base64.DEFAULT),
                        String.valueOf(serverAddress),
                        String.valueOf(reserved1),
                        String.valueOf(reserved2),
                        String.valueOf(reserved3),
                        String.valueOf(reserved4)
                }
        );

        FileLogger.write("chat", "end", "insert");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(wtConst.TAGS, "ChatDBHelper onCreate");

        // The column order here sets the positional order used by the INSERT and by getInt(0) in
        // deleteIfOverMaxSize.
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE chat ")
                .append("( ")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT ")
                .append(", pttContextId TEXT ")
                .append(", isSender INTEGER ")
                .append(", time TEXT ")
                .append(", name TEXT ")
                .append(", content TEXT ")
                .append(", serverName TEXT ")
                .append(", channelId TEXT ")
                .append(", channelName TEXT ")
                .append(", serverAddress TEXT ")
                .append(", reserved1 INTEGER ")
                .append(", reserved2 INTEGER ")
                .append(", reserved3 TEXT ")
                .append(", reserved4 TEXT ")
                .append(");")
        ;
        db.execSQL(buf.toString());

        // These indexes cover the columns filtered or sorted on by the queries below.
        db.execSQL("CREATE INDEX _idIndex ON chat (_id);");
        db.execSQL("CREATE INDEX channelIdIndex ON chat (channelId);");
        db.execSQL("CREATE INDEX serverAddressIndex ON chat (serverAddress);");
        db.execSQL("CREATE INDEX timeIndex ON chat (time);");
        db.execSQL("CREATE INDEX reserved1Index ON chat (reserved1);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(wtConst.TAGS, "ChatDBHelper onUpgrade");
        // Any version change drops every stored message before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS chat");
        onCreate(db);
    }
    
    /**
     * Returns an open cursor, which the caller must close. It holds the rows of one local day,
     * optionally filtered by channel and server, sorted by stored time.
     */
    public Cursor selectChatCursor(SQLiteDatabase db, PTTContext pttContext, String dateTimeLocal) {
        Logger.debug(this.getClass().getSimpleName(), "selectChatCursor dateTimeLocal=" + dateTimeLocal);

        if (!db.isOpen()) {
            db = instance.getReadableDatabase();	
        }
    	
    	String channelId = null;
    	String serverAddress = null;
    	
    	if (pttContext != null) {
    	    // A missing channel info gives an empty id, which is still encoded and filtered on. A
    	    // null pttContext skips both the channel and server filters.
    	    channelId = pttContext.getChannelInfo() == null ? "" : pttContext.getChannelInfo().chId;
        	serverAddress = WalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), "");
        	
        	 // base64 encoding //
        	channelId = Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT);
    	}
    	
    	// 날짜가 없으면 오늘 //
    	String strStartDateLocal = DateUtil.getCurrentDateToString("yyyy-MM-dd");
    	String strEndDateLocal   = strStartDateLocal;
    	
        // dateTimeLocal must be a yyyy-MM-dd day string. Otherwise today is used, and the bounds
        // become that day plus " 00:00:00" through " 23:59:59".
        if (dateTimeLocal != null && dateTimeLocal.length() > 0) {
            strStartDateLocal = dateTimeLocal;
            strEndDateLocal   = dateTimeLocal;
        }
    	
        strStartDateLocal += (" 00:00:00");
        strEndDateLocal   += (" 23:59:59");
        
        StringBuffer buf = new StringBuffer();
        List<String> args = new ArrayList<String>();
        buf.append("\tSELECT \t* ");
		buf.append(" \tFROM\tchat ");
		// Takes the first 19 characters of the stored time. strftime('%s') reads them as UTC, and
		// datetime(..., 'localtime') turns the result into local time, which is then compared as
		// text against the local day bounds.
		buf.append(" \tWHERE \tdatetime(strftime('%s',substr(time, 1,19)), 'unixepoch', 'localtime') BETWEEN ? AND ? ");
		args.add(strStartDateLocal);
		args.add(strEndDateLocal);
		
		// servers.chId 가 null이 아니면 channelId로 검색 //
        if (channelId != null) {
        	// The leading tabs keep whitespace between the appended clauses.
        	buf.append("\tAND\t\tchannelId = ?");
        	args.add(channelId);
    	}
		
		// servers.server_address 가 null이 아니면 serverAddress로 검색 //
		if (serverAddress != null) {
        	buf.append("  AND \tserverAddress = ?");
        	args.add(serverAddress);
    	}
		        
		// Sorts by the raw stored text, not by the converted local time.
		buf.append("\tORDER BY time ASC");

        return db.rawQuery(buf.toString(), args.toArray(new String[args.size()]));
    }
    
    
    // 채팅이 있는 날짜만 가져오고, 오늘 날짜가 없으면 추가한다.
    public List selectChatFolders(SQLiteDatabase db, String serverAddress, String channelId) {
    	// Builds one FolderInfo per distinct local date that has rows, using the same UTC-to-local
    	// conversion as selectChatCursor. serverAddress and channelId are each optional filters.
    	List folderList = new ArrayList();
    	
    	if (!db.isOpen()) {
            db = instance.getReadableDatabase();	
        }

        StringBuffer buf = new StringBuffer();
        List<String> args = new ArrayList<String>();

        buf.append("\tSELECT \tsubstr(datetime(strftime('%s',substr(time, 1,19)), 'unixepoch', 'localtime'), 1, 10) ");
        buf.append(" \tFROM\tchat ");

        if (serverAddress != null) {
        	buf.append(" \tWHERE \tserverAddress = ?");
        	args.add(serverAddress);
    	}
        
        if (channelId != null) {
        	// Chooses AND or WHERE depending on whether the server filter already opened the WHERE
        	// clause.
        	buf.append(serverAddress != null ? "\tAND\t\tchannelId = ?" : " \tWHERE \tchannelId = ?");
        	args.add(Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT));
    	}   	
        
        // Grouping by the first 10 characters of the local datetime leaves one row per yyyy-MM-dd
        // date.
        buf.append("  GROUP BY substr(datetime(strftime('%s',substr(time, 1,19)), 'unixepoch', 'localtime'), 1, 10)");
		buf.append("\tORDER BY time ASC");   			
		
		Cursor cursor = db.rawQuery(buf.toString(), args.toArray(new String[args.size()]));
        String dateStr = "";
        while (cursor.moveToNext()) {        	
        	dateStr = cursor.getString(0);
        	folderList.add(new FolderInfo(dateStr));
        }
        
        String todayStr = DateUtil.getCurrentDateToString("yyyy-MM-dd");
		// dateStr holds the date from the last row read, or stays empty when no rows came back.
		// Today is appended unless that last date is already today, so the returned list is never
		// empty.
		if (dateStr.isEmpty() || !dateStr.equals(todayStr)) {
			folderList.add(new FolderInfo(todayStr));
		}

        cursor.close();   
        
        return folderList;
    }

    /**
     * Sets reserved1 to 1 on every row in every channel, so getBadgeCountOnAllChannel returns 0
     * afterward.
     */
    public void updateReadChat(SQLiteDatabase db) {
        if(!db.isOpen()){
            db = instance.getReadableDatabase();
        }
        String where = "UPDATE chat SET reserved1 = 1";
        db.execSQL(where);
    }

    public void updateReadChatCurrentChannel(SQLiteDatabase db, String severAddress, String channelId) {
        if(!db.isOpen()){
            db = instance.getReadableDatabase();
        }
        // Touches only rows still at 0 for one channel and server. The channel id is
        // Base64-encoded to match its stored form.
        String where = "UPDATE chat SET reserved1 = 1 where channelId = ? AND serverAddress = ? AND reserved1 =0" ;

        db.execSQL(where, new Object[]{
                Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT), String.valueOf(severAddress)});
    }
}
