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
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.CommonUtil;
import com.calritor.skytransceiver.util.DateUtil;
import com.calritor.skytransceiver.util.FileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  ptt db helper
 */
public class PTTDBHelper extends SQLiteOpenHelper {
    static PTTDBHelper instance;
    Context context;
    
    // reserved and extensible fields //
    int reserved1 = 0;
    int reserved2 = 0;
    String reserved3 = "";
    String reserved4 = "";
    
    public static final int RECEIVER = 0;
    public static final int SENDER   = 1;
    public static final int NOT_PLAYED = 2;

    private PTTDBHelper(Context context, int version) {
        super(context, "ptt.db", null, version);
        this.context = context;
        
        
        Logger.debug(wtConst.TAGS, "PTTDBHelper constructor");
    }

    public static PTTDBHelper getInstance(Context context, int version) {
        Logger.debug(wtConst.TAGS, "PTTDBHelper getInstance");
        if (instance == null) instance = new PTTDBHelper(context,version);
        return instance;
    }
    
    
    /**
     * 삭제한 파일 크기의 합이 needSize 이상이 될 때까지 ptt 레코드를 삭제합니다.
     * 
     * @param db
     * @param needSize - 삭제해야 하는 여유 공간의 용량입니다. 
     * @return List - 삭제된 레코드의 파일 path가 담겨져 있습니다. 
     */
    public List deleteList(SQLiteDatabase db, long needSize) {
    	
    	List<String> pathList = new ArrayList<String>();
    	
    	Cursor rawQueryCursor = db.rawQuery("SELECT _id, filePath, fileSize FROM ptt", null);
		
		Logger.debug(wtConst.TAGS, "deleteList needSize = " + needSize + ", cursor=" + rawQueryCursor.getCount());
		
		int totalFileSize = 0;
		while (rawQueryCursor.moveToNext()) {
			int id = rawQueryCursor.getInt(0);
			String path = rawQueryCursor.getString(1);
			int fileSize = rawQueryCursor.getInt(2);
			Logger.debug(wtConst.TAGS, "deleteList _id = " + id + " filePath = " + path + " savedFileSize = " + fileSize);
			
			totalFileSize += fileSize;
			if (totalFileSize >= needSize) {
				// 삭제할 파일의 합이 삭제할 용량보다 같거나 크다면 딜리트 리스트에 담고 루프를 빠져 나옴니다. //
				db.delete("ptt", "_id = ?", new String[]{ Integer.toString(id) });
				pathList.add(path);
				Logger.debug(wtConst.TAGS, "deleteList totalSize = " + totalFileSize);
				break;
			}
			else {
				db.delete("ptt", "_id = ?", new String[]{ Integer.toString(id) });
				pathList.add(path);
			}
		}
		
		return pathList;
    }
    
	
	/**
	 * 저장 폴더 용량이 최대치를 넘으면 넘은 만큼 ptt 파일과 DB 내용을 삭제함.
	 */
	public void deletePttFileAndDB() {
		SQLiteDatabase db = instance.getWritableDatabase();
		long folderDiskSize = CommonUtil.folderMemoryCheck(PlayerService.storage_path);
		long maxStorageValBytes = ((long) PlayerService.maxStorageVal * 1024 * 1024);

		Logger.debug(this.getClass().getSimpleName(), "deletePttFileAndDB folderDiskSize=" + folderDiskSize + ", maxStorageValBytes=" + maxStorageValBytes);
		
		if (folderDiskSize > maxStorageValBytes) {
			long needSize = ((maxStorageValBytes - folderDiskSize) * -1);
			Logger.debug(this.getClass().getSimpleName(), "deletePttFileAndDB needSize=" + needSize);
			
			List<String> deleteList = deleteList(db, needSize);
			
			for (String path : deleteList) {
				File pttFile = new File(path);
	            if (pttFile.exists()) {
	            	if (pttFile.isFile()) {
	            		pttFile.delete();
	            	}
	            }
			}
		}
	}
    
    public int getBadgeCountOnAllChannel(SQLiteDatabase db) {
    	
    	if(!db.isOpen()){
    		db = instance.getReadableDatabase();
    	}
    	
        // 읽지 않은 ptt 갯수 가져오기 //
    	String query= "SELECT COUNT(*) FROM ptt WHERE isSender = '2'";
        
    	Cursor c=db.rawQuery(query,null);
    	c.moveToFirst();
    	
    	int count=c.getInt(0);
    	c.close();
    	Logger.debug(wtConst.TAGS,"getBadgeCountOnAllChannel badgeCount - " + count);
    	
        return count;
    }
    
    public int getBadgeCountOnCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId, String serverId) {
    	
    	if(!db.isOpen()){
    		db = instance.getReadableDatabase();
    	}
    	
    	String query= "SELECT COUNT(*) FROM ptt WHERE serverAddress = ? and channelId = ? and serverId = ? and isSender = '2'";
        
    	Cursor c=db.rawQuery(query, new String[]{
    			String.valueOf(serverAddress),
    			Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT),
    			Base64.encodeToString(serverId.getBytes(), Base64.DEFAULT)});
    	c.moveToFirst();
    	
    	int count=c.getInt(0);
    	c.close();
    	Logger.debug(wtConst.TAGS,"getBadgeCountOnCurrentChannel badgeCount - " + count);
    	
        return count;
    }

    public int getPTTCount(SQLiteDatabase db, String endedTime) {
        Logger.debug(wtConst.TAGS,"PTTDBHelper getPTTCount");

    	String query= "SELECT savedTime FROM ptt WHERE lockedTime like ?";
    	Cursor cursor = db.rawQuery(query, new String[]{ "%" + endedTime + "%" });
    	
    	Logger.debug(wtConst.TAGS,"getPTTCount = "+cursor.getCount());
    	
    	int count = cursor.getCount();
    	cursor.close();
        return count;
    }

    public Cursor getPTTInfo(SQLiteDatabase db, String endedTime) {
    	if (!db.isOpen()) {
            db = instance.getReadableDatabase();	
        }
    	
    	Logger.debug(wtConst.TAGS, "date = "+endedTime);
    	
    	String query= "SELECT * FROM ptt WHERE savedTime like ?";
    	
    	Cursor cursor = db.rawQuery(query, new String[]{ "%" + endedTime + "%" });
    	
    	return cursor;
    }
    
    public void insert(SQLiteDatabase db, int isSender, String lockedTime, String lockedChannel, 
    		String lockedName, String playTime, String folderPath, String filePath,
    		String serverName, String channelId, String location, int fileSize, 
    		String savedTime, String serverAddress, String serverId, int channelType) {
    	
        Logger.debug(wtConst.TAGS,
        				"PTTDBHelper insert iSender = " + isSender 		+ " lockedTime = " + lockedTime 
        		+ " lockedChannel = " + lockedChannel          			+ " lockedName = " + lockedName
        		+ " playTime = " + playTime 				   			+ " folderPath = " + folderPath
    			+ " filePath = " + filePath 				  			+ " serverName = " + serverName
    			+ " channelId =" + channelId 							+ " location = " + location
    			+ " fileSize = " + fileSize 				  			+ " savedTime = " + savedTime
    			+ " serverAddress = " + serverAddress 					+ " serverId = " + serverId
        );
        
        FileLogger.write("ptt", "begin", "insert");

        boolean isOk = false;
        if (channelId == null || channelId.length() <= 0
        || serverAddress == null || serverAddress.length() <= 0
        || serverId == null || serverId.length() <= 0
        || filePath == null || filePath.length() <= 0) {

            // ptt data가 invalid 하면 write 하지 않는다. //
            isOk = false;
        }
        else {
            String iSender = String.valueOf(isSender);
            String lcTime  = String.valueOf(lockedTime);
            String lcChannel = Base64.encodeToString(lockedChannel.getBytes(), Base64.DEFAULT);
            String lcName = Base64.encodeToString(lockedName.getBytes(), Base64.DEFAULT);
            String pyTime = String.valueOf(playTime);
            String fPath = String.valueOf(folderPath);
            String pttPath = filePath;
            String sName = Base64.encodeToString(serverName.getBytes(), Base64.DEFAULT);
            String scId = Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT);
            String lcLocation = String.valueOf(location);
            String fSize = String.valueOf(fileSize);
            String svTime = String.valueOf(savedTime);
            String sAddress = serverAddress;
            String sId = Base64.encodeToString(serverId.getBytes(), Base64.DEFAULT);
            String scType = String.valueOf(channelType);
            String rv1 = String.valueOf(reserved1);
            String rv2 = String.valueOf(reserved2);
            String rv3 = String.valueOf(reserved3);
            String rv4 = String.valueOf(reserved4);

            db.execSQL("INSERT INTO ptt VALUES (" +
                    "null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new Object[]{
                            iSender,   lcTime,     lcChannel,
                            lcName,    pyTime,     fPath,      pttPath,
                            sName,     scId,       lcLocation, fSize,
                            svTime,    sAddress,   sId,        scType,
                            rv1,       rv2,        rv3,        rv4 });
            isOk = true;
        }

        FileLogger.write("ptt", "end", "insert", lockedTime, ""+isOk);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(wtConst.TAGS, "PTTDBHelper onCreate");
        
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE ptt ")
	        .append("( ")
	        .append("_id INTEGER PRIMARY KEY AUTOINCREMENT ")
	        .append(", isSender INTEGER ")
	        .append(", lockedTime TEXT ")
	        .append(", lockedChannel TEXT ")
	        .append(", lockedName TEXT ")
	        .append(", playTime TEXT ")
	        .append(", folderPath TEXT ")
	        .append(", filePath TEXT ")
	        .append(", serverName TEXT ")
	        .append(", channelId TEXT ")
	        .append(", location TEXT ")
	        .append(", fileSize INTEGER ")
	        .append(", savedTime TEXT ")
	        .append(", serverAddress TEXT ")
	        .append(", serverId TEXT ")
	        .append(", channelType INTEGER ")
	        .append(", reserved1 INTEGER ")
	        .append(", reserved2 INTEGER ")
	        .append(", reserved3 TEXT ")
	        .append(", reserved4 TEXT ")
	        .append(");")
        ;
        db.execSQL(buf.toString());
        
        // index //
        db.execSQL("CREATE INDEX _idIndex ON ptt (_id);");
        db.execSQL("CREATE INDEX lockedTimeIndex ON ptt (lockedTime);");
        db.execSQL("CREATE INDEX savedTimeIndex ON ptt (savedTime);");
        db.execSQL("CREATE INDEX channelIdIndex ON ptt (channelId);");
        db.execSQL("CREATE INDEX serverAddressIndex ON ptt (serverAddress);");
        db.execSQL("CREATE INDEX serverIdIndex ON ptt (serverId);");
        db.execSQL("CREATE INDEX isSenderIndex ON ptt (isSender);");
        db.execSQL("CREATE INDEX filePathIndex ON ptt (filePath);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 6:
                db.execSQL(new StringBuilder()
                        .append("ALTER TABLE ")
                        .append("ptt")
                        .append(" ADD COLUMN ")
                        .append("channelType ")
                        .append("INTEGER DEFAULT ")
                        .append("0")
                        .toString());
                break;

            default:
                db.execSQL("DROP TABLE IF EXISTS ptt");
                this.onCreate(db);
                break;
        }
    }
    
    public Cursor selectPttCursor(SQLiteDatabase db, PTTContext pttContext, String dateTimeLocal) {
    	Logger.debug(this.getClass().getSimpleName(), "selectPttCursor" 
    			+ " pttContext=" + pttContext + ", dateTimeLocal=" + dateTimeLocal);

    	if (!db.isOpen()) {
            db = instance.getReadableDatabase();	
        }
    	
    	String channelId = null;
    	String serverId = null;
    	String serverAddress = null;
    	if (pttContext != null) {
    		channelId = pttContext.getChannelInfo() != null ? pttContext.getChannelInfo().chId : "";
    		serverId = pttContext.getServerInfo() != null ? pttContext.getServerInfo().serverId : "";
        	serverAddress = WalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), "");
        	
        	 // base64 encoding //
        	channelId = Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT);
        	serverId = Base64.encodeToString(serverId.getBytes(), Base64.DEFAULT);
    	}
    	
    	// 날짜가 없으면 오늘 //
    	String strStartDateLocal = DateUtil.getCurrentDateToString("yyyy-MM-dd");
    	String strEndDateLocal = strStartDateLocal;
    	
        if (dateTimeLocal != null && dateTimeLocal.length() > 0) {
            strStartDateLocal = dateTimeLocal;
            strEndDateLocal   = dateTimeLocal;
        }
    	
        strStartDateLocal += (" 00:00:00");
        strEndDateLocal   += (" 23:59:59");
        
        StringBuffer buf = new StringBuffer();
        List<String> args = new ArrayList<String>();
        buf.append("\tSELECT \t* ");
		buf.append(" \tFROM\tptt ");
		buf.append(" \tWHERE \tdatetime(strftime('%s',substr(savedTime, 1,19)), 'unixepoch', 'localtime') BETWEEN ? AND ? ");
		args.add(strStartDateLocal);
		args.add(strEndDateLocal);
		
		// servers.chId 가 null이 아니면 channelId로 검색 //
		if (channelId != null) {
			buf.append("\tAND\t\tchannelId = ?");
			args.add(channelId);
		}
		
		// servers.server_address 가 null이 아니면 serverAddress로 검색 //
		if (serverAddress != null) {
			buf.append("  AND \tserverAddress = ?");
			args.add(serverAddress);
		}

        // serverId 가 null이 아니면 serverId로 검색 //
        if (serverId != null) {
            buf.append("  AND \tserverId = ?");
            args.add(serverId);
        }
		
		buf.append("\tORDER BY savedTime ASC");
		
        return db.rawQuery(buf.toString(), args.toArray(new String[args.size()]));
    }
    
    
    // ptt가 있는 날짜만 가져오고, 오늘 날짜가 없으면 추가한다.
    public List selectPttFolders(SQLiteDatabase db, String serverAddress, String channelId, String serverId) {
    	Logger.debug(this.getClass().getSimpleName(), "selectPttFolders"
    			+ " serverAddress=" + serverAddress + ", channelId=" + channelId + ", serverId=" + serverId);

    	List folderList = new ArrayList();
    	
    	if (!db.isOpen()) {
            db = instance.getReadableDatabase();	
        }
        
        StringBuffer buf = new StringBuffer();
        List<String> args = new ArrayList<String>();

        buf.append("\tSELECT \tsubstr(datetime(strftime('%s',substr(savedTime, 1,19)), 'unixepoch', 'localtime'), 1, 10) ");
        buf.append(" \tFROM\tptt ");

        if (serverAddress != null) {
			buf.append(" \tWHERE \tserverAddress = ?");
			args.add(serverAddress);
        }
        
        if (channelId != null) {
			buf.append("\tAND\t\tchannelId = ?");
			args.add(Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT));
        }

        if (serverId != null) {
            buf.append("\tAND\t\tserverId = ?");
            args.add(Base64.encodeToString(serverId.getBytes(), Base64.DEFAULT));
        }
        
        buf.append("  GROUP BY substr(datetime(strftime('%s',substr(savedTime, 1,19)), 'unixepoch', 'localtime'), 1, 10)");
		buf.append("\tORDER BY savedTime ASC");   			
		
		Cursor cursor = db.rawQuery(buf.toString(), args.toArray(new String[args.size()]));
        String dateStr = "";
        while (cursor.moveToNext()) {        	
        	dateStr = cursor.getString(0);
        	folderList.add(new FolderInfo(dateStr));
        }

        String todayStr = DateUtil.getCurrentDateToString("yyyy-MM-dd");
		if (dateStr.isEmpty() || !dateStr.equals(todayStr)) {
			folderList.add(new FolderInfo(todayStr));
		}

        cursor.close();   
        
        return folderList;
    }
    
    public void updateReadAllPttOnAllChannel(SQLiteDatabase db) {    	
        if(!db.isOpen()){
            db = instance.getWritableDatabase();
        }
        
       
        // 읽지 않은 ptt를 모두 읽음으로 표시 //
    	String where= "UPDATE ptt SET isSender = '0' WHERE isSender = '2'";        

        db.execSQL(where);
    }

    public void updateReadAllPttOnCurrentChannel(SQLiteDatabase db, String serverAddress, String channelId, String serverId) {

		
        if(!db.isOpen()){
            db = instance.getWritableDatabase();
        }
        
        
        // 현재 채널의 읽지 않은 ptt를 읽음으로 표시 //
    	String where= "UPDATE ptt SET isSender = '0' WHERE serverAddress = ? and channelId = ? and serverId = ? and isSender = '2'";
        

        db.execSQL(where, new Object[]{
        		String.valueOf(serverAddress),
        		Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT),
        		Base64.encodeToString(serverId.getBytes(), Base64.DEFAULT)});
    }

}
