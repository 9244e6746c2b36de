package com.calritor.skytransceiver.core;

/**
 * Holds one group-channel recording: server and channel names, who held the group lock and when,
 * where the WAV file goes and how many frame bytes were written. Strings start as empty text.
 */
class RecordingInfo {

    public int dataLength;
    public String serverName;
    public String serverId;
    public String serverAddress;
    public String channelName;
    public String channelId;
    public String filePath;
    public String folderPath;
    public String fileName;
    public String location;
    public String lockerName;
    public String lockerId;
    public String lockedTime;
    final PTTGroupChannel owner;

    public RecordingInfo(PTTGroupChannel owner) {
      this.owner = owner;
      this.dataLength = 0;
      this.serverName = "";
      this.serverId = "";
      this.serverAddress = "";
      this.channelName = "";
      this.channelId = "";
      this.filePath = "";
      this.folderPath = "";
      this.fileName = "";
      this.location = "";
      this.lockerName = "";
      this.lockerId = "";
      this.lockedTime = "";
    }
  }
