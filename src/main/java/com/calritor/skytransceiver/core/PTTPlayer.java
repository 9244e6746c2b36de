/*
 * Wraps one PlayerController for push-to-talk channel and group-call work, and keeps client-side
 * state such as the session id, the local lock flag and the lock holder. Each operation that talks
 * to the controller does nothing while controller is null. initAndStart creates the controller, so
 * it has to come first. Start and stop work then runs on new threads through InitAndStartTask and
 * StopTask. Outgoing identifiers are mostly stripped of CR and LF and trimmed. The custom-message
 * senders pack their fields as NUL-terminated byte strings under the CMD_ command codes.
 */
package com.calritor.skytransceiver.core;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.content.Context;
import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.PlayerControllerFactory;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedByDuplicatedLoginListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelUnlockedListener;
import com.zalmemex.tblock.poa.core.listener.OnCustomMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupLockListener;
import com.zalmemex.tblock.poa.core.listener.OnKeepAliveReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;
import com.calritor.skytransceiver.activity.WalkieTalkie;
import com.calritor.skytransceiver.location.PTTLocationManager;
import com.calritor.skytransceiver.packet.AuthPacket;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.ssl.PTTSSLProtocolSocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;

public class PTTPlayer {

    /**
     * Fields are package-private, so other classes in this package, such as the listener relays
     * built below, can reach them.
     */
    PTTContext pttContext;
    Context context;
    Handler handler = null;
    PlayerController controller = null;
    WalkieTalkie.PlayerInitInfo initInfo = null;
    /**
     * Starts at -1, which getPeopleCount returns until the field is assigned.
     */
    int peopleCount = -1;
    /**
     * Command codes passed to sendCustomMessage; the senders in this class use START_CHANNEL,
     * UPDATE_CHANNEL, REQ_PLAYERS_INFO_2 and CALL_FUNCTION.
     */
    public static final byte CMD_PLAYERS_INFO = -32;
    public static final byte CMD_START_CHANNEL = -64;
    public static final byte CMD_UPDATE_CHANNEL = -63;
    public static final byte CMD_REQ_PLAYERS_INFO_2 = -60;
    public static final byte CMD_PLAYERS_INFO_2 = -31;
    public static final byte CMD_CALL_FUNCTION = -62;
    String lockerName = "";
    boolean started = false;
    /**
     * Zeroed before each join and after a leave call that returns normally; the leave request
     * sends whatever value it holds at that moment.
     */
    int sessionId = 0;
    /**
     * Set by requestChannelLock and cleared by requestChannelUnlock before the controller answers,
     * so it records what this client asked for rather than a confirmed lock.
     */
    boolean locked = false;
    String lockerId = "";
    String lockerUserName = "";
    /**
     * While starting is true, initAndStart starts nothing; both flags are also reported by
     * describeState.
     */
    boolean starting = false;
    boolean stopping = false;
    /**
     * The listener objects are built once per player, when it is constructed, and each receives a
     * reference to this player.
     */
    OnMessageReceivedListener messageListener = new PlayerMessageListener(
            this);
    OnTrackDataRenderedListener trackRenderedListener = new TrackDataRenderedRelay(this);
    OnStoppedListener stoppedListener = new StoppedRelay(this);
    OnErrorListener errorListener = new ErrorRelay(this);
    OnStartedListener startedListener = new StartedRelay(this);
    OnChannelJoinedListener channelJoinedListener = new ChannelJoinedRelay(
            this);
    OnChannelLeavedListener channelLeavedListener = new PTTPlayerLeaveListener(
            this);
    OnChannelLockedListener channelLockedListener = new PTTPlayerLockListener(
            this);
    OnChannelUnlockedListener channelUnlockedListener = new PTTPlayerUnlockListener(
            this);
    OnCustomMessageReceivedListener customMessageListener = new PlayerCustomMessageListener(
            this);
    OnTrackDataReceivedListener trackDataListener = new PlayerTrackDataListener(
            this);
    OnKeepAliveReceivedListener keepAliveListener = new PlayerKeepAliveListener(
            this);
    OnChannelLeavedByDuplicatedLoginListener duplicateLoginListener = new PlayerChannelLeaveListener(
            this);
    OnGroupListener groupListener = new GroupChannelRelay(this);
    OnGroupLockListener groupLockListener = new GroupLockRelay(this);

    public PTTPlayer(Context context, PTTContext pttContext) {
        this.context = context;
        this.pttContext = pttContext;
    }

    /**
     * Removes every CR and LF, not only at the ends, then trims. Example: " ab\r\ncd " becomes "
     * abcd " and then "abcd". A null argument throws NullPointerException.
     */
    private String sanitize(String value) {
        return value
                .replace("\r", "")
                .replace("\n", "")
                .trim();
    }

    /**
     * Builds a keystore holding the certificate from authPacket.crt, if there is one, and makes a
     * PTTSSLProtocolSocketFactory's context the JVM-wide default SSLContext. Any exception is
     * logged and swallowed, so callers get no signal of failure.
     */
    static void applyCertificate(PTTPlayer player, AuthPacket authPacket) {
        Certificate certi = null;

        if (Logger.isDebugEnabled())
            Logger.debug(player.getClass().getSimpleName(),
                    "setDefaultSSLContext authPacket=" + authPacket);
        try {
            if (authPacket != null && authPacket.crt != null
                    && authPacket.crt.length() > 0) {
                CertificateFactory factory = CertificateFactory
                        .getInstance("X.509");

                // The header and footer wrap crt into PEM text, which CertificateFactory can
                // parse.
                StringBuffer sb = new StringBuffer();
                sb.append("-----BEGIN CERTIFICATE-----\n");
                sb.append(authPacket.crt + "\n");
                sb.append("-----END CERTIFICATE-----\n");

                InputStream stream = new BufferedInputStream(
                        new ByteArrayInputStream(sb.toString().getBytes()));
                certi = factory.generateCertificate(stream);
                stream.close();
            }

            // A fresh, empty keystore is used even when no certificate was parsed; the factory
            // then gets a keystore with no entries.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            if (certi != null)
                keyStore.setCertificateEntry("ca", certi);

            if (Logger.isDebugEnabled()) {
                for (Enumeration<String> enums = keyStore.aliases(); enums
                        .hasMoreElements(); ) {
                    String alias = enums.nextElement();
                    X509Certificate crt = (X509Certificate) keyStore
                            .getCertificate(alias);
                }
            }

            PTTSSLProtocolSocketFactory fact = new PTTSSLProtocolSocketFactory(
                    keyStore);

            // Replaces the process-wide default, so every later connection that uses the default
            // SSLContext is affected; if anything throws before this line, the previous default
            // stays.
            SSLContext.setDefault(fact.getSSLContext());
        } catch (Exception e) {
            Logger.error(player.getClass().getSimpleName(),
                    "setDefaultSSLContext Exception", e);
        }
    }

    /**
     * Builds a one-line state string for logs; the channel and group lock statuses are appended
     * with no separator. With no controller it reads " isStarting=false, isStopping=false,
     * state=null, lockState=nullnull".
     */
    final String describeState() {
        return (new StringBuffer())
                .append(" isStarting=").append(starting)
                .append(", isStopping=").append(stopping)
                .append(", state=").append(controller != null ? "" + controller.getState() : "null")
                .append(", lockState=").append(controller != null ? "" + controller.getChannelLockStatus() : "null").append(controller != null ? "" + controller.getGroupLockStatus() : "null")
                .toString();
    }

    /**
     * Creates the controller only when none exists, using the current handler and
     * initInfo.context; initInfo must already be set, which initAndStart does just before calling
     * this.
     */
    final PlayerController ensureController() {
        if (controller == null) {
            if (Logger.isDebugEnabled())
                Logger.debug(PTTPlayer.class.getSimpleName(),
                        "playerController is null. 11new playerController="
                                + controller);
            controller = PlayerControllerFactory.getPlayerController(null,
                    handler, initInfo.context);
        }
        return controller;
    }

    /**
     * True only when the context exists and its server info, channel info and getStmConfig result
     * are all non-null.
     */
    final boolean isContextReady() {
        return pttContext != null
                && pttContext.getServerInfo() != null
                && pttContext.getChannelInfo() != null
                && pttContext.getStmConfig() != null;
    }

    boolean isStarted() {
        return started;
    }

    boolean isLocked() {
        return locked;
    }

    public void ack(String callerID, String callerName, String calleeID,
                    String groupID, int acceptStatus, String lastCallerID) {
        if (controller != null) {
            callerID = sanitize(callerID);
            callerName = sanitize(callerName);
            calleeID = sanitize(calleeID);
            // The group session id is taken from the group channel at call time rather than from
            // the arguments.
            controller.ack(callerID, callerName, calleeID, pttContext.getGroupChannel().getGroupSessionID(), groupID, acceptStatus, lastCallerID);
        }
    }

    /**
     * Runs only with a controller and a connected group channel. If this client holds or is
     * acquiring the group lock, it sends an unlock first; that unlock reads the group session id,
     * so it must run before the id is cleared below.
     */
    public void bye(String userID, String userName) {
        if (controller != null && pttContext.getGroupChannel().isGroupChannelConnected()) {
            // 그룹 락이 걸려 있으면 먼저 해제한다
            int lockStatus = this.pttContext.getCurrentLockStatus();
            if (lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME) {
                this.unlockGroup(userID, userName);
            }
            FileLogger.write("BYE_GROUP_CHANNEL", "request bye");
            // The id is read before being cleared so the bye message still names the session being
            // left, while later calls see a cleared id.
            int groupSessionID = pttContext.getGroupChannel().getGroupSessionID();
            pttContext.getGroupChannel().clearGroupSessionID();
            pttContext.getGroupChannel().clearGroupChannelUserID();
            userID = sanitize(userID);
            userName = sanitize(userName);
            controller.bye(userID, userName, groupSessionID);

        }
    }

    public void cancel(String requestUserID, String requestUserName, String cancelUserID) {
        if (controller != null) {

            requestUserID = sanitize(requestUserID);
            requestUserName = sanitize(requestUserName);
            cancelUserID = sanitize(cancelUserID);
            controller.cancel(requestUserID, requestUserName, cancelUserID, pttContext.getGroupChannel().getGroupSessionID());

        }
    }

    public void createGroup(String callerID, String callerName) {
        if (controller != null) {
            callerID = sanitize(callerID);
            callerName = sanitize(callerName);
            FileLogger.write("CREATE_GROUP_CHANNEL", "create group request");
            controller.createGroup(callerID, callerName);
        }
    }

    public PlayerController getController() {
        return controller;
    }

    public String getLockerName() {
        return lockerName;
    }

    public int getPeopleCount() {
        return peopleCount;
    }

    /**
     * Stores initInfo and handler, then creates the controller on the caller's thread so other
     * methods can use it at once. Only after that does it run InitAndStartTask on a new thread, so
     * this returns before start-up finishes. While starting is true, the call only logs.
     */
    public void initAndStart(WalkieTalkie.PlayerInitInfo initInfo, Handler handler) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(), "initAndStart begin" + describeState());
        FileLogger.write("initAndStart", "begin", "isCall=" + PlayerService.isCalling, describeState());
        if (!starting) {
            this.initInfo = initInfo;
            this.handler = handler;
            this.controller = ensureController();
            new Thread(new InitAndStartTask(this)).start();
        }
        FileLogger.write("initAndStart", "end", describeState());
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(), "initAndStart end" + describeState());
    }

    public void invite(String requestUserID, String rejectUserID, String message) {
        if (controller != null) {
            requestUserID = sanitize(requestUserID);
            rejectUserID = sanitize(rejectUserID);
            message = sanitize(message);
            int groupID = this.pttContext.getGroupChannel().getGroupSessionID();
            FileLogger.write("INVITE_USER", "invite user request");
            FileLogger.write("===========================\n invite", "\n callerID : " + rejectUserID + "\n calleeID : " + requestUserID + "\n GroupSessionID : " + groupID + "\n===========================");
            controller.invite(requestUserID, rejectUserID, message, this.pttContext.getGroupChannel().getGroupSessionID());
        }
    }

    /**
     * Mutes local audio, then sends the group lock request; true only means a request was sent,
     * not that the lock was granted.
     */
    public boolean lockGroup(String requestUserID, String requestUserName, String calleeID, String calleeName, int locktype) {
        boolean lockAllow = false;
        if (controller != null) {
            requestUserID = sanitize(requestUserID);
            requestUserName = sanitize(requestUserName);
            controller.enableAudio(false);
            controller.lockGroup(requestUserID, requestUserName, calleeID, calleeName, this.pttContext.getGroupChannel().getGroupSessionID(), locktype);
            lockAllow = true;
        }
        return lockAllow;
    }

    public void requestChannelJoin() {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "requestChannelJoin");

        if (controller != null) {
            try {
                // The token stays empty when there is no auth packet.
                String token = "";
                if (initInfo != null && initInfo.authPacket != null)
                    token = initInfo.authPacket.token;
                String userId = pttContext.getServerInfo().userId;
                String userName = pttContext.getUserName();

                userId = userId.replace("\r", "").replace("\n", "")
                        .trim();
                userName = userName.replace("\r", "").replace("\n", "")
                        .trim();
                FileLogger.write("join", this.controller.getDataSourceUri(), userId, describeState());
                // Reset before joining, so a leave sends 0 unless sessionId is assigned after this
                // point.
                sessionId = 0;
                // When the provision supports duplicate checking, joinChannel2 is sent with the
                // auth token; otherwise joinChannel is sent without it. A null initInfo throws
                // here and is caught and logged below.
                if (PlayerService
                        .isSupportedDuplicateCheckServer(initInfo.provision)) {
                    this.controller.joinChannel2(userId, userName, token);
                } else {
                    this.controller.joinChannel(userId, userName);
                }
            } catch (Exception e) {
                Logger.error(this.getClass().getSimpleName(),
                        "requestChannelJoin Exception", e);
            }
        }
    }

    public void requestChannelLeave() {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "requestChannelLeave");

        if (controller != null) {
            try {
                String token = "";
                if (initInfo != null && initInfo.authPacket != null)
                    token = initInfo.authPacket.token;
                // The user id comes from initInfo.curServer, whereas join takes it from
                // pttContext's server info.
                String userId = initInfo.curServer.userId;
                String userName = pttContext.getUserName();
                userId = userId.replace("\r", "").replace("\n", "")
                        .trim();
                userName = userName.replace("\r", "").replace("\n", "")
                        .trim();
                FileLogger.write("leave", controller.getDataSourceUri(),
                        userId, sessionId + "", describeState());
                if (PlayerService
                        .isSupportedDuplicateCheckServer(initInfo.provision)) {
                    this.controller.leaveChannel2(userId, userName,
                            sessionId, token);
                } else {
                    this.controller.leaveChannel(userId, userName, sessionId);
                }
                // Reached only if the leave call returned normally; if it throws, sessionId keeps
                // its value.
                sessionId = 0;

            } catch (Exception e) {
                Logger.error(this.getClass().getSimpleName(),
                        "requestChannelLeave Exception", e);
            }
        }
    }

    /**
     * Returns true whenever a controller exists, meaning the request was sent, not that the lock
     * was granted.
     */
    public boolean requestChannelLock(String senderID, String senderName,
                                      String locatin, String pttUserId) {

        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "requestChannelLock senderId=" + senderID + ", senderName="
                            + senderName + ", location=" + locatin);
        boolean lockAllow = false;

        if (controller != null) {

            FileLogger.write("lock", controller.getDataSourceUri(),
                    senderID, locatin, describeState());
            // Lock state is recorded before the request is sent and holds the raw, unsanitized
            // sender values.
            locked = true;
            lockerId = senderID;
            lockerUserName = senderName;

            senderID = senderID.replace("\r", "").replace("\n", "").trim();
            senderName = senderName.replace("\r", "").replace("\n", "")
                    .trim();

            // Local audio is muted before the lock request goes out.
            controller.enableAudio(false);
            controller.requestChannelLock(senderID, senderName, locatin, pttUserId);
            lockAllow = true;

        }

        return lockAllow;

    }

    public boolean requestChannelUnlock(String userID, String userName) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "requestChannelUnlock senderId=" + userID
                            + ", senderName=" + userName);
        boolean unlockAllow = false;
        if (controller != null) {
            FileLogger.write("unlock", controller.getDataSourceUri(),
                    userID, describeState());
            // Cleared even when no unlock message ends up being sent.
            locked = false;
            int lockStatus = controller.getChannelLockStatus();
            userID = sanitize(userID);
            userName = sanitize(userName);

            // The unlock is sent only while this client holds or is acquiring the channel lock.
            // Example: if another user holds the lock, nothing is sent and the method returns
            // false, though locked is already false.
            if (lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME) {
                controller.requestChannelUnlock(userID, userName);
                unlockAllow = true;
            }
        }
        return unlockAllow;
    }

    public void requestGroupLockInfo(String isLock, String groupID, int requestUserID) {
        if (this.controller != null) {
            isLock = sanitize(isLock);
            groupID = sanitize(groupID);
            this.controller.requestGroupLockInfo(isLock, groupID, this.pttContext.getGroupChannel().getGroupSessionID());
        }
    }

    public void responseToCanceled(String inviteUserID, String inviteUserName, String calleeID, int cancelID, String cancelName) {
        if (controller != null) {
            inviteUserName = sanitize(inviteUserName);
            inviteUserID = sanitize(inviteUserID);
            calleeID = sanitize(calleeID);
            controller.responseToCanceled(inviteUserID, inviteUserName, calleeID, pttContext.getGroupChannel().getGroupSessionID(), cancelID, cancelName);
        }
    }

    public void responseToInvited(String userID, String userName, String inviteID, int acceptStatus, int clientAction, String message) {
        if (controller != null) {
            userName = sanitize(userName);
            userID = sanitize(userID);
            inviteID = sanitize(inviteID);
            FileLogger.write("INVITED", "request Invited, groupSessionID : " + pttContext.getGroupChannel().getGroupSessionID());
            controller.responseToInvited(userID, userName, inviteID, acceptStatus, clientAction, message);
        }
    }

    /**
     * Packs four NUL-terminated fields (user id, user name, pttID, text), taking the user from
     * pttContext2 rather than the field; the +4 covers the four terminators. Example: "ab", "c",
     * "d", "" gives 2+1+1+0+4 = 8 bytes: a b 0 c 0 d 0 0. Lengths count bytes from getBytes, so
     * multi-byte names are sized correctly.
     */
    public void sendCallFunction(PTTContext pttContext2, String pttID, String text) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(), "sendCallFunction");
        if (controller != null) {
            byte[] userIdData = pttContext2.getServerInfo().userId.getBytes();
            byte[] userNameData = pttContext2.getUserName().getBytes();
            byte[] pttIDData = pttID.getBytes();
            byte[] textData = text.getBytes();
            int length = userIdData.length + userNameData.length
                    + pttIDData.length + textData.length
                    + 4;
            ByteBuffer buffer = ByteBuffer.allocate(length);
            buffer.put(userIdData);
            buffer.put((byte) 0x00);
            buffer.put(userNameData);
            buffer.put((byte) 0x00);
            buffer.put(pttIDData);
            buffer.put((byte) 0x00);
            buffer.put(textData);
            buffer.put((byte) 0x00);

            controller.sendCustomMessage(CMD_CALL_FUNCTION, buffer.array(), length);
        }

    }

    /**
     * Sends the sanitized user id and name, the auth token (empty without an auth packet) and the
     * given timestamp string.
     */
    public void sendKeepAliveAck(PTTContext pttContext2, String timestamp) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "sendKeepAliveAck locationInfo=" + timestamp);
        if (controller != null) {
            String token = "";
            if (initInfo != null && initInfo.authPacket != null)
                token = initInfo.authPacket.token;
            String userId = pttContext2.getServerInfo().userId;
            String userName = pttContext2.getUserName();
            userId = userId.replace("\r", "").replace("\n", "").trim();
            userName = userName.replace("\r", "").replace("\n", "").trim();
            FileLogger.write("sendKeepAliveAck", controller.getDataSourceUri(),
                    userId, userName, timestamp);
            controller.sendKeepAliveAck(userId, userName, token, timestamp);
        }
    }

    /**
     * Packs the user id and name, each NUL-terminated, into a buffer of their byte lengths plus 4.
     * ByteBuffer.allocate zero-fills, so the two unwritten bytes at the end stay 0, and all length
     * bytes are sent.
     */
    public void sendPlayerInfo2(PTTContext pttContext2) {
        if (controller != null) {
            FileLogger.write("sendPlayerInfo2", this.controller.getDataSourceUri());
            byte[] userIdData = pttContext2.getServerInfo().userId.getBytes();
            byte[] userNameData = pttContext2.getUserName().getBytes();

            int length = userIdData.length + userNameData.length + 4;
            ByteBuffer buffer = ByteBuffer.allocate(length);
            buffer.put(userIdData);
            buffer.put((byte) 0x00);
            buffer.put(userNameData);
            buffer.put((byte) 0x00);

            controller.sendCustomMessage(CMD_REQ_PLAYERS_INFO_2, buffer.array(), length);

        }
    }

    public void sendStartChannelMessage(PTTContext pttContext2, String appVersion) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "sendStartChannelMessage");
        if (controller != null) {
            FileLogger.write("startChannel", controller.getDataSourceUri());
            // The location fields are joined with "|".
            String locationInfo = PTTLocationManager.getInstance()
                    .getCurrentLocationString("|");
            // A missing location becomes an empty field, keeping all four fields and terminators.
            if (locationInfo == null)
                locationInfo = "";
            byte[] userIdData = pttContext2.getServerInfo().userId.getBytes();
            byte[] userNameData = pttContext2.getUserName().getBytes();
            // The app version is sent with an "Android/" prefix.
            byte[] appVerData = ("Android/" + appVersion).getBytes();
            byte[] locationData = locationInfo.getBytes();

            int length = userIdData.length + userNameData.length
                    + appVerData.length + locationData.length + 4;
            ByteBuffer buffer = ByteBuffer.allocate(length);
            buffer.put(userIdData);
            buffer.put((byte) 0x00);
            buffer.put(userNameData);
            buffer.put((byte) 0x00);
            buffer.put(appVerData);
            buffer.put((byte) 0x00);
            buffer.put(locationData);
            buffer.put((byte) 0x00);

            controller.sendCustomMessage(CMD_START_CHANNEL, buffer.array(),
                    length);

        }
    }

    /**
     * Packs user id, user name and the given location, each NUL-terminated, into their byte
     * lengths plus 4. The last byte stays 0 from allocation and is sent too.
     */
    public void sendUpdateChannelMessage(PTTContext pttContext2,
                                         String locationInfo) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "sendUpdateChannelMessage locationInfo=" + locationInfo);
        if (controller != null) {
            FileLogger.write("updateChannel", controller.getDataSourceUri(),
                    locationInfo);
            byte[] userIdData = pttContext2.getServerInfo().userId.getBytes();
            byte[] userNameData = pttContext2.getUserName().getBytes();
            byte[] locationData = locationInfo.getBytes();

            int length = userIdData.length + userNameData.length + locationData.length + 4;
            ByteBuffer buffer = ByteBuffer.allocate(length);
            buffer.put(userIdData);
            buffer.put((byte) 0x00);
            buffer.put(userNameData);
            buffer.put((byte) 0x00);
            buffer.put(locationData);
            buffer.put((byte) 0x00);

            controller.sendCustomMessage(CMD_UPDATE_CHANNEL, buffer.array(), length);
        }
    }

    /**
     * Picks the stop mode from PlayerService.isCalling: true during a call, false otherwise.
     */
    public void stop() {

        if (PlayerService.isCalling) {
            this.stop(true);
        } else {
            this.stop(false);
        }


    }

    /**
     * Runs StopTask on a new thread only when a controller exists and returns at once, so the
     * "end" log may show state from before the task has run.
     */
    public void stop(boolean isPlayerNull) {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(),
                    "stop begin" + describeState() + ", isPlayerNull=" + isPlayerNull);
        FileLogger.write("stop", "begin", describeState(), "isPlayerNull=" + isPlayerNull, "isCall=" + PlayerService.isCalling);

        if (controller != null) {
            new Thread(new StopTask(this, isPlayerNull)).start();
        }

        FileLogger.write("stop", "end", describeState());
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(), "stop end" + describeState());
    }

    /**
     * Sends the group unlock only while this client holds or is acquiring the group lock, checked
     * through the controller's group lock status. Returns true only when the request was sent.
     */
    public boolean unlockGroup(String userID, String userName) {
        boolean unBlockAllow = false;
        if (controller != null) {
            int lockStatus = this.controller.getGroupLockStatus();
            userID = sanitize(userID);
            userName = sanitize(userName);
            if (lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKED_BY_ME) {
                this.controller.unlockGroup(userID, userName, this.pttContext.getGroupChannel().getGroupSessionID());
                unBlockAllow = true;
            }
        }
        return unBlockAllow;
    }

}
