/*
 * Holds the metadata of one recording: server and channel packets, locker id, name and time,
 * location, file paths and a byte count. The raw-data-end case in PlayerServiceHandler receives it
 * as message.obj and passes it to finishRecording.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.packet.ChannelInfoPacket;
import com.calritor.skytransceiver.packet.ServerInfoPacket;

class RecordingSession {

    public ServerInfoPacket serverInfo;
    public ChannelInfoPacket channelInfo;
    public String lockerId;
    public String lockerName;
    public String lockedTime;
    public String folderPath;
    public String filePath;
    public String fileName;
    public String location;
    public int dataLength;
    final PTTPlayerHandler owner;

    /**
     * Every field starts non-null, with empty strings, new packets and zero length, so a session
     * finished before being filled still carries usable values.
     */
    public RecordingSession(PTTPlayerHandler owner) {
      this.owner = owner;
      this.serverInfo = new ServerInfoPacket();
      this.channelInfo = new ChannelInfoPacket();
      this.lockerId = "";
      this.lockerName = "";
      this.lockedTime = "";
      this.folderPath = "";
      this.filePath = "";
      this.fileName = "";
      this.location = "";
      this.dataLength = 0;
    }
  }
