/*
 * Connects an RTSP proxy session to its server, runs the handshake, then reads server responses
 * until the thread is interrupted or the session is stopped. Response code 2 yields an RTP packet
 * that may be decrypted, is counted in statistics and is queued on the session's pendingRequests;
 * code 3 passes an RTCP packet to the controller; code -1 aborts. Any failure marks the session as
 * buffering, and the finally block then either restarts the server while errorCount stays within
 * retryCount or reports an error to the controller. All state is shared through fields of the
 * session, and run reads the serverConnection that connect assigns.
 */
package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtpPacket;
import com.zalmemex.tblock.poa.rtp.RtspTransport;

class ServerListenerThread extends Thread {
    final RtspProxyPlayer session;

    public ServerListenerThread(final RtspProxyPlayer t_session) {
        super();
        this.session = t_session;
    }

    /**
     * Replaces the session's transport with the controller's RTSP object and opens it with the
     * session's URL and port and the controller's timeouts; returns true only when that connect
     * succeeds, after notifying any connected listener, and returns false with the exception
     * logged on any failure.
     */
    public boolean connect(final String t_clientIP){
        boolean returnValue = false;
        try {
            session.serverConnection = (RtspTransport) session.controller.getRtsp();
            if (session.serverConnection.connect(session.dataSourceUrl,  session.dataSourcePort, t_clientIP, session.controller.getRtspSocketConnectTimeOut(), session.controller.getRtspSocketSoTimeOut())) {
                if(session.controller.getOnConnectedListener() != null){
                    session.controller.getOnConnectedListener().onConnected();
                }
                returnValue = true;
            }
        } catch (final Exception e) {
            Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: "+e.getMessage(), e);
        }
        return returnValue;
    }

    @Override
    public void run() {
        long last_timestamp = 0;
        RtpPacket rtpPacket = null;

        session.controller.notifyReceiverStarted(this.getClass().getSimpleName());
        // buffering is set true only in the catch blocks, so a normal exit through interruption or
        // serverStopped skips both retry and error reporting in the finally block.
        session.buffering = false;
        boolean is404 = false;

        try {
            try {
                session.performRtspHandshake();
            } catch (Exception e) {
                Logger.error(this.getClass().getSimpleName(), "ServerListenerThread doRtspSessionProcess ERROR", e);
                // The status code is read before the exception is rethrown so that a 404 during
                // the handshake skips the retry path below.
                is404 = session.serverConnection.statusCode.equals("404");
                throw new PoaException(new ErrorObject("E0003", "ServerListenerThread doRtspSessionProcess ERROR"), e);
            }

            while (!currentThread().isInterrupted() && !session.serverStopped) {
                final int received = session.serverConnection.receiveResponse();
                // Every response except RTCP resets errorCount, so a stream that is working again
                // clears failures counted across earlier restarts; RTCP alone does not count as
                // progress.
                if (received == 3 == false) {
                    session.errorCount = 0;
                }
                // serverStopped is checked again after the blocking receive so a response that
                // arrives during shutdown is not processed.
                if (session.serverStopped) {
                    break;
                }

                if (session.serverConnection.statusCode.equals("404")) {
                    is404 = true;
                    throw new PoaException(new ErrorObject("E0010", "404 not found recv"));
                }

                if (received == 1) {
                    // nothing to do for this response type
                } else if (received == 2) {
                    // receive buffer data
                    rtpPacket = session.serverConnection.getRtpPacket();
                    // Decrypt data when key and iv exists.
                    if(rtpPacket != null && session.controller.getCryptoIV() != null && session.controller.getEncryptionKey() != null){
                        // Decryption runs only when both the IV and the key are set, and it starts
                        // at the payload offset so the RTP header is passed through.
                        rtpPacket.data = session.controller.decrypt(rtpPacket.data, rtpPacket.payloadOffset);
                    }
                    if (rtpPacket != null) {
                        // Packets of the session's payload type record event 1200 with their
                        // timestamp; other types record 1201 once per new timestamp, e.g. two such
                        // packets in a row with timestamp 500 count once.
                        if (rtpPacket.payloadType == session.payloadType) {
                            if (Statistics.enabled)
                                session.statistics.updateStatistics(1200, rtpPacket.timestamp);
                        } else {
                            if (Statistics.enabled && last_timestamp != rtpPacket.timestamp) {
                                session.statistics.updateStatistics(1201, 0);
                            }
                            last_timestamp = rtpPacket.timestamp;
                        }

                        // The packet is queued whatever its payload type.
                        session.pendingRequests.add(rtpPacket);

                        if (Statistics.enabled)
                            session.statistics.updateStatistics(1205, session.pendingRequests.size());
                    }
                } else if (received == 3) {
                    // RTCP.
                    if (Logger.isDebugEnabled())
                        Logger.debug(this.getClass().getSimpleName(), "recv RTCP request from Server.");
                    final RtcpPacket rtcpPacket = session.serverConnection.getRtcpPacket();
                    // RTCP goes to the same receive entry as media, with no data and type 255.
                    session.controller.receive(null, 0, 0, 0L, 255, rtcpPacket);
                } else if (received == -1) {
                    throw new PoaException(new ErrorObject("E0022", "RTP Error received"));
                }
            }
        } catch (final PoaException ex) {
            Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: " + ex.getMessage() + ": " + session.controller.getState(), ex);
            session.controller.notifyReceiverStopped(this.getClass().getSimpleName());
            session.buffering = true;
        } catch (final Exception ex) {
            Logger.error(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: " + ex.getMessage() + ": " + session.controller.getState(), ex);
            session.controller.notifyReceiverStopped(this.getClass().getSimpleName());
            // An interrupt does not set buffering, and neither does any other exception unless the
            // controller is started or initialized, so no restart follows in those cases.
            if (!(ex instanceof InterruptedException)) {
                try {
                    if (session.controller != null
                            && (session.controller.getState() == PoaConst.CONTROLLER_STATE_STARTED
                                || session.controller.getState() == PoaConst.CONTROLLER_STATE_INITIALIZED))
                        session.buffering = true;
                } catch (final Exception ex2) {
                    if (Logger.isErrorEnabled())
                        Logger.error(this.getClass().getSimpleName(),
                                Thread.currentThread().getName() + " : " + this.getClass().getSimpleName() + ":: "
                                        + ex2.getMessage(), ex2);
                }
            }
        } finally {
            // Runs on every exit, including after a catch block has already sent the stopped
            // notice.
            session.controller.notifyReceiverStopped(this.getClass().getSimpleName());
            if (session.buffering) {
                session.errorCount++;
                // With retryCount 3, failures bring errorCount to 1, 2 and 3, and each calls
                // restartServer; a fourth failure in a row (4 > 3) resets the count and reports
                // E0003 "ERROR 2", while a 404 reports E0010 at once. If restartServer returns
                // false, the count resets and E0003 "ERROR 1" is reported.
                if (session.retryCount >= session.errorCount && !is404) {
                    if (!session.restartServer()) {
                        session.errorCount = 0;
                        session.controller.onError(new PoaException(new ErrorObject("E0003", "ServerListenerThread run ERROR 1")));
                    }
                } else {
                    session.errorCount = 0;
                    if (is404)
                        session.controller.onError(new PoaException(new ErrorObject("E0010", "404 not found recv")));
                    else
                        session.controller.onError(new PoaException(new ErrorObject("E0003", "ServerListenerThread run ERROR 2")));
                }
            }
        }
    }
}
