/*
 * Drives a channel's lock and unlock handshake and manages audio capture and echo cancellation
 * around it. receive dispatches on dataType. The lock commands check the int status, move it to a
 * locking state, put an SDP built by buildSdp into the params map and re-enter receive with
 * another data type. A locked-channel command sets LOCKED, notifies the controller's listener and
 * starts the audio recorder, and an unlocked-channel command stops it. Audio data frames go to the
 * echo receiver; other frames are pushed onto this handler's own queue. The echo canceller is kept
 * on the controller, so starting or stopping it here replaces or clears the shared instance.
 */
package com.zalmemex.tblock.poa.echo;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.CaptureFactory;
import com.zalmemex.tblock.poa.core.Config;
import com.zalmemex.tblock.poa.core.EchoCanceller;
import com.zalmemex.tblock.poa.core.MediaFrame;
import com.zalmemex.tblock.poa.core.Receiver;
import com.zalmemex.tblock.poa.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.HashMap;
import java.util.Map;

public class EchoMessageHandler extends Receiver {
    /**
     * Set only by startAudioRecorder for SOS model 400, and set back to null each time it is
     * stopped and released.
     */
    protected Receiver audioRecorder = null;
    Handler handler;
    EchoMessageHandler self;

    /**
     * Target for audio data frames; while it is null, those frames are dropped.
     */
    private Receiver echoReceiver = null;

    /**
     * Starts unlocked; the lock cases in receive read it through getStatus to decide whether to
     * act.
     */
    int status = PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED;

    public EchoMessageHandler(Handler handler, Controller controller) {
        this.setHandler(handler);
        this.controller = controller;

        this.self = this;

        Logger.debug(this.getClass().getSimpleName(), "echoReceiver : " + echoReceiver);

        queue = new ReceiverQueue("EchoMessageHandler");
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setEchoReceiver(Receiver echoReceiver) {
        this.echoReceiver = echoReceiver;
    }

    public void setStatus(int status) {
        if(Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "setStatus : " + status);
        }

        this.status = status;
    }

    /**
     * Assembles SDP media lines from the controller's settings, each ending in CRLF: a video
     * section for AV types 1601 or 1602 and an audio section for 1600 or 1602. An encoding type
     * with no matching branch adds no m= line. For example, type 1601 with JPEG, rotation 90 and
     * 640x480 gives "framesize:480-640" followed by "a=rotated:90".
     */
    String buildSdp(String sps) {
        StringBuffer sdp = new StringBuffer();

        // 1601: video, 1602: audio + video
        if(controller.announceAVType == 1601
                || controller.announceAVType == 1602) {
            if(controller.videoEncodingType == 1) {

                sdp.append("m=video 0 RTP/AVP 26").append("\r\n");
                sdp.append("a=rtpmap:26 JPEG/90000").append("\r\n");

                // JPEG megia에서 회전 방향에 따라 width, height를 서로 바꿔줌

                if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
                    sdp.append("a=fmtp:26 framesize:" + controller.getVideoHeight() + "-" + controller.getVideoWidth()).append("\r\n");
                } else {
                    sdp.append("a=fmtp:26 framesize:" + controller.getVideoWidth() + "-" + controller.getVideoHeight()).append("\r\n");
                }

            } else if(controller.videoEncodingType == 3) {
                sdp.append("m=video 0 RTP/AVP 96").append("\r\n");
                sdp.append("a=rtpmap:96 H264/90000").append("\r\n");
                if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
                    sdp.append("a=fmtp:96 framesize:" + controller.getVideoHeight() + "-" + controller.getVideoWidth()).append("\r\n");
                } else {
                    sdp.append("a=fmtp:96 framesize:" + controller.getVideoWidth() + "-" + controller.getVideoHeight()).append("\r\n");
                }

                // The sps argument is appended verbatim; the lock cases pass "", which leaves
                // sprop-parameter-sets empty.
                sdp.append("a=fmtp:96 packetization-mode=1;profile-level-id=428028;sprop-parameter-sets=" + sps).append("\r\n");

            } else if(controller.videoEncodingType == 2) {
                sdp.append("m=video 0 RTP/AVP 97").append("\r\n");

                sdp.append("a=rtpmap:97 MP4V-ES/1000").append("\r\n");

                if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
                    sdp.append("a=fmtp:97 framesize:" + controller.getVideoHeight() + "-" + controller.getVideoWidth()).append("\r\n");
                } else {
                    sdp.append("a=fmtp:97 framesize:" + controller.getVideoWidth() + "-" + controller.getVideoHeight()).append("\r\n");
                }

                // Integer division, so a bitrate of 512000 gives b=AS:500.
                sdp.append("b=AS:" + controller.getVideoBitrate() / 1024 ).append("\r\n");

            }

            if(controller.getCameraRotation() != 0) { // 0 the media  does not have any rotation applied.
                sdp.append("a=rotated:" + controller.getCameraRotation()).append("\r\n");
            }
        }

        // 1600: audio, 1602: audio + video
        if(controller.announceAVType == 1600
                || controller.announceAVType == 1602) {
            if(controller.audioEncodingType == 3) {
                sdp.append("m=audio 0 RTP/AVP 113").append("\r\n");
                // AMR takes its clock rate from the controller's capture sample rate, whereas the
                // iLBC and speex lines are fixed at 8000.
                sdp.append("a=rtpmap:113 AMR/"+controller.getAudioCaptrueSampleRate()).append("\r\n");
                sdp.append("a=fmtp:113 octet-align=1").append("\r\n");
                sdp.append("a=maxptime: 20").append("\r\n");
            } else if(controller.audioEncodingType == 4) {
                sdp.append("m=audio 0 RTP/AVP 97").append("\r\n");
                sdp.append("a=rtpmap:97 iLBC/8000").append("\r\n");
                sdp.append("a=fmtp:97 mode=20").append("\r\n");
            } else if(controller.audioEncodingType == 5) {
                // The speex branch is the only one that puts port 8008 in the m= line instead of
                // 0.
                sdp.append("m=audio 8008 RTP/AVP 97").append("\r\n");
                sdp.append("a=rtpmap:97 speex/8000").append("\r\n");
                sdp.append("a=fmtp:97 mode=3").append("\r\n");
            }
            // ptime is written only for speex, at 20 ms per packed frame, so a
            // multiSendCntForAudio of 3 gives "a=ptime:60".
            if(Config.multiSendCntForAudio > 1) {
                if(controller.audioEncodingType == 5) {
                    sdp.append("a=ptime:" + Config.multiSendCntForAudio * 20).append("\r\n");
                }
            }
        }

        return sdp.toString();
    }

    @Override
    public Map prepare(Map config) {
        return null;
    }

    @Override
    public void receive(byte[] data, int offset, int length, long ts, int dataType, Object context) {
        switch(dataType) {
            // Acts only from UNLOCKED or GROUP_UNLOCKED; in any other status the command is
            // ignored. context must be a HashMap for the cast to succeed.
            case -111: { // RTCP_COMMAND_LOCK_GROUP
                Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_LOCK_GROUP");
                HashMap params = (HashMap)context;

                if(this.getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED
                        || this.getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_UNLOCKED) {

                    Logger.debug(this.getClass().getSimpleName(), "packetizeMessage : RTCP_COMMAND_LOCK_GROUP");

                    // Status moves to GROUP_LOCKING before the SDP is put under "SDP" and receive
                    // is re-entered, so the re-entered call already sees the new status and the
                    // SDP.
                    this.setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_GROUP_LOCKING);

                    String sdp =this.buildSdp("");
                    params.put("SDP", sdp);

                    this.receive(null, 0, 0, 0, -110, params);

                    if(Logger.isDebugEnabled()) {
                        Logger.debug(this.getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_GROUP 2 : sdp="+sdp);
                    }
                }
            }
            break;
            // These two command types are accepted and deliberately do nothing.
            case -108:
            case -107:
                break;
            // Unlike the group lock, this case acts only from UNLOCKED.
            case PoaConst.RTCP_COMMAND_LOCK_CHANNEL: {
                Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_LOCK_CHANNEL");
                HashMap params = (HashMap)context;

                if(this.getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKED) {

                    if(Logger.isDebugEnabled()) {
                        Logger.debug(this.getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL");
                    }

                    this.setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING);

                    String sdp =this.buildSdp("");
                    params.put("SDP", sdp);

                    this.receive(null, 0, 0, 0, 18, params);

                    if(Logger.isDebugEnabled()) {
                        Logger.debug(this.getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL 2 : sdp="+sdp);
                    }
                }
            }
            break;
            // Sets LOCKED without checking the current status. Location and LockedTime default to
            // "" when absent, and SenderID and SenderName are passed on as found, possibly null.
            case PoaConst.RTCP_COMMAND_LOCKED_CHANNEL: {
                Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_LOCKED_CHANNEL");
                HashMap params = (HashMap)context;

                String senderId = (String)params.get("SenderID");
                String senderName = (String)params.get("SenderName");
                String sdp = (String)params.get("SDP");
                String location = "";
                String lockPass = "";
                String lockedTime = "";

                if(params.get("Location") != null) {
                    location = (String)params.get("Location");
                }

                if(params.get("LockPassword") != null) {
                    lockPass = (String)params.get("LockPassword");
                }

                if(params.get("LockedTime") != null) {
                    lockedTime = (String)params.get("LockedTime");
                }

                this.setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED);

                if(controller.getOnChannelLockedListener() != null) {
                    controller.getOnChannelLockedListener().onChannelLocked(senderId, senderName, location, lockedTime, true, null, null, true);
                }

                // The recorder starts only after the listener has been told the channel is locked.
                this.startAudioRecorder();

            }
            break;
            // The status moves to UNLOCKING only from LOCKED, but the re-entry with type 23
            // happens in every status.
            case PoaConst.RTCP_COMMAND_UNLOCK_CHANNEL:
                Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_UNLOCK_CHANNEL");

                HashMap params = (HashMap)context;
                if(this.getStatus() == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED) {

                    this.setStatus(PoaConst.RTCP_MESSAGE_HANDLER_STATUS_UNLOCKING);

                    String senderId = (String)params.get("SenderID");
                    String senderName = (String)params.get("SenderName");
                }

                this.receive(null, 0, 0, 0, 23, params);
                break;

            case PoaConst.RTCP_COMMAND_UNLOCKED_CHANNEL:
                Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_UNLOCKED_CHANNEL");

                HashMap params2 = (HashMap)context;
                String senderId = (String)params2.get("SenderID");
                String senderName = (String)params2.get("SenderName");

                // Capture is stopped before the unlocked listener is called.
                this.stopAudioRecorder();

                if(controller.getOnChannelUnlockedListener() != null) {
                    controller.getOnChannelUnlockedListener().onChannelUnlocked(senderId, senderName);
                }

                break;

            // Audio data goes only to the echo receiver, never onto this handler's own queue.
            case PoaConst.QUEUE_ELEMENT_TYPE_AUDIO_DATA:
                if(echoReceiver != null) {
                    echoReceiver.queue.push(new MediaFrame(data, offset, length, dataType, ts, context));
                }
                break;

            default:
                // Every other data type, including the types re-entered by the lock and unlock
                // cases, is wrapped in a MediaFrame and queued here.
                this.queue.push(new MediaFrame(data, offset, length, dataType, ts, context));
        }
    }

    @Override
    public void release() {
        // Only the echo receiver is released here; the audio recorder is released in
        // stopAudioRecorder and stop.
        if (echoReceiver!= null) {
            echoReceiver.release();
        }
    }

    @Override
    public void start() {
        // Starting sets up only the echo canceller; the recorder waits for a locked-channel
        // command.
        this.startEchoCanceller();
    }

    @Override
    public void stop() {
        // The echo receiver stops first, then queued packets are discarded and the queue reference
        // dropped; a recorder still held is stopped and released, and the canceller goes last.
        if(echoReceiver!= null) {
            echoReceiver.stop();
        }

        if(this.queue != null) {
            this.queue.clear();
        }

        // Dropping the queue reference leaves receive's default branch with no queue to push to
        // after a stop.
        this.queue = null;

        if(audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }

        this.stopEchoCanceller();
    }

    /**
     * Acts only for AV types 1600 and 1602, and both branches disable audio and echo cancelling on
     * the controller. With SOS model 400 and a recorder held, it also stops and releases the
     * recorder and then the echo canceller.
     */
    protected void stopAudioRecorder() {
        if(Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":: stopAudioRecorder :" +
                    "Config.announceAVType=" + controller.announceAVType +
                    ":audioRecorder=" + audioRecorder);
        }

        if(controller.announceAVType == 1600
                || controller.announceAVType == 1602) {

            if(controller.getSosModel() == 400) {
                controller.enableAudio(false);
                controller.setEchoCancelling(false);

                if(audioRecorder != null) {
                    if(Logger.isDebugEnabled()) {
                        Logger.debug(this.getClass().getSimpleName(), "stopAudioRecorder");
                    }

                    audioRecorder.stop();
                    audioRecorder.release();
                    audioRecorder = null;

                    this.stopEchoCanceller();
                }
            } else {
                controller.enableAudio(false);
                controller.setEchoCancelling(false);
            }
        }

    }

    /**
     * Counterpart of stopAudioRecorder. For SOS model 400 the echo canceller is started before the
     * capturer is created, and the controller flags are set afterwards unless starting the
     * recorder failed with a PoaException.
     */
    protected void startAudioRecorder() {
        if(Logger.isDebugEnabled()) {
            Logger.debug(this.getClass().getSimpleName(), "startAudioRecorder : audioEncodingType=" + controller.audioEncodingType);
        }

        if(controller.announceAVType == 1600
                || controller.announceAVType == 1602) {
            if(controller.getSosModel() == 400) {

                this.startEchoCanceller();

                Map config = new HashMap();
                // The capturer is created with this handler as its receiver, so captured data
                // comes back through receive.
                audioRecorder = CaptureFactory.createCapturer(this, controller, true, config);

                try {
                    audioRecorder.start();
                } catch(PoaException e) {
                    // A PoaException stops and releases the recorder and is reported to the
                    // controller; audio is then left disabled.
                    audioRecorder.stop();
                    audioRecorder.release();
                    audioRecorder = null;

                    this.controller.onError(e);
                    return;
                } catch (Exception e) {
                    // Any other exception is only printed, when warn logging is on. Execution then
                    // falls through, the recorder is kept and both flags are set to true.
                    if(Logger.isWarnEnabled()) {
                        e.printStackTrace();
                    }
                }

                controller.setEchoCancelling(true);
                controller.enableAudio(true);

            } else {
                controller.setEchoCancelling(true);
                controller.enableAudio(true);
            }
        }
    }

    /**
     * Does nothing while enableAudioEchoCancellation is false, so a canceller set earlier stays in
     * place in that case.
     */
    protected void stopEchoCanceller() {
        Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler - stopEchoCanceller controller.enableAudioEchoCancellation : " + controller.enableAudioEchoCancellation);
        if(controller.enableAudioEchoCancellation && controller.getEchoCanceller() != null) {
            controller.getEchoCanceller().stop();
            controller.getEchoCanceller().release();

            controller.setEchoCanceller(null);
        }
    }

    /**
     * Any existing canceller is stopped, released and cleared before a new one is created, so the
     * controller holds at most one. The new canceller is prepared with null and only then started.
     */
    protected void startEchoCanceller() {
        Logger.debug(this.getClass().getSimpleName(), "EchoMessageHandler - startEchoCanceller controller.enableAudioEchoCancellation : " + controller.enableAudioEchoCancellation);
        if(controller.enableAudioEchoCancellation) {

            if(controller.getEchoCanceller() != null) {
                controller.getEchoCanceller().stop();
                controller.getEchoCanceller().release();

                controller.setEchoCanceller(null);
            }

            controller.setEchoCanceller(new EchoCanceller(null, controller));
            controller.getEchoCanceller().prepare(null);
            controller.getEchoCanceller().start();
        }

    }

    public int getStatus() {
        return status;
    }
}
