package com.zalmemex.tblock.poa.core;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.RtspException;
import com.zalmemex.tblock.poa.rtp.RtpPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;

/**
 * @class public class PlayerReceiver extends StreamReceiver
 * @brief Player's receiver 
 */
public class PlayerReceiver extends StreamReceiver
{
    protected PlayerController playerController;
    private DatagramSocket audioSocket;
    private DatagramSocket videoSocket;
    
    /**
     * @fn PlayerReceiver(Receiver audioReceiver, Receiver videoReceiver, Controller baseController)
     * @param audioReceiver - audio receiver
     * @param videoReceiver - video receiver
     * @param baseController - base controller
     * @brief constructor for PlayerReceiver
     */
    public PlayerReceiver(Receiver audioReceiver, Receiver videoReceiver, Controller baseController)
    {
        super(audioReceiver, videoReceiver, baseController);
        this.playerController = (PlayerController) baseController;
    }

    /**
     * @fn reset()
     * @return void
     * @brief reset receiver; does nothing here
     */
    @Override
    public void reset()
    {

    }

    /**
     * @fn readNext()
     * @return void
     * @brief does nothing here
     */
    @Override
    protected void readNext()
    {

    }

    /**
     * @fn readStatus()
     * @return int
     * @brief receive and process the next audio packet; 1 on success, -1 on failure
     */
    @Override
    protected int readStatus()
    {
        int result = 1;

        // SOS model 400 reads nothing. It sleeps 50 ms per call and returns 1, or -1 if
        // interrupted.
        if (controller.getSosModel() == 400)
        {
            try
            {
                Thread.currentThread().sleep(50);
            }
            catch (Exception e)
            {
                return -1;
            }
        }
        else
        {
            try
            {
                // Blocks until a datagram arrives, using a 2000-byte buffer. An IOException, such
                // as one caused by closing the socket in stop(), ends the call with -1.
                RtpPacket packet = new RtpPacket(2000);
                DatagramPacket dp = new DatagramPacket(packet.data, packet.data.length);

                audioSocket.receive(dp);

                // A header that fails to parse is reported as E0022 and the packet is dropped.
                if (!packet.parseHeader(dp.getLength()))
                {
                    reportError(new RtspException(new ErrorObject("E0022", "unknown rtsp/rtp error")));
                    return -1;
                }

                processAudio(packet);
            }
            catch (IOException e)
            {
                if (Logger.isErrorEnabled())
                {
                    Logger.error(getClass().getSimpleName(),
                            getClass().getSimpleName() + " : " + "Error", e);
                }
                result = -1;
            }
        }
        return result;
    }

    /**
     * @fn prepare(Map onetimeConfig)
     * @param onetimeConfig - configuration map to play back
     * @return Map preparedConfig - prepared configuration map after configuration
     * @brief prepare configuration to play back
     */
    @Override
    public Map prepare(Map onetimeConfig)
    {
        Map preparedConfig = super.prepare(onetimeConfig);

        this.payloadFormat = playerController.getAudioDecodingType();
        this.codecType = playerController.getVideoDecodingType();

        try
        {
            this.videoEnabled = false;
            this.audioEnabled = false;

            // play AV type: 1602 audio and video, 1600 audio only, 1601 video only
            if (playerController.getPlayAVType() == 1602)
            {
                videoEnabled = true;
                audioEnabled = true;
            }
            else if (playerController.getPlayAVType() == 1600)
                audioEnabled = true;
            else if (playerController.getPlayAVType() == 1601)
                videoEnabled = true;
                
            // Only one socket is opened, and audio takes precedence. A socket supplied by the
            // controller is reused; otherwise one is bound to the configured local port. Bind
            // failures surface as E0001.
            if (audioEnabled)
            {
                if (controller.getAudioSocket() != null)
                    audioSocket = controller.getAudioSocket();
                else
                    audioSocket = new DatagramSocket(playerController.getAudioLocalPort());
            }
            else if (videoEnabled)
            {
                if (controller.getVideoSocket() != null)
                    videoSocket = controller.getVideoSocket();
                else
                    videoSocket = new DatagramSocket(playerController.getVideoLocalPort());
            }

        }
        catch (IOException e)
        {
            Logger.error(this.getClass().getSimpleName(), "prepare fail :" + e.getMessage(), e);
            throw new PoaException(new ErrorObject("E0001", "prepare fail :" + e.getMessage()));
        }
        return preparedConfig;
    }

    /**
     * @fn receive(byte[] buffer, int offset, int length, long timeStamp, int captureTime, Object attr)
     * @param buffer - input buffer
     * @param offset - offset to start the input buffer
     * @param length - length of the input buffer length
     * @param timeStamp - received time stamp
     * @param captureTime - captured time 
     * @param attr - general attribute object
     * @return void
     * @brief queue the received buffer
     */
    @Override
    public void receive(byte[] buffer, int offset, int length, long timeStamp, int captureTime, Object attr)
    {
        // Only queues the packet; the receiver thread consumes it.
        this.queue.push(new MediaFrame(buffer, offset, length, captureTime, timeStamp, attr));
    }

    /**
     * @fn start()
     * @return void
     * @brief start receiver
     */
    @Override
    public void start()
    {
        super.start();
        // State 1003 is set only after super.start() returns.
        controller.setState(PoaConst.CONTROLLER_STATE_STARTED);
    }

    /**
     * @fn stop()
     * @return void
     * @brief stop receiver
     */
    @Override
    public void stop()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), "stop");
        }

        try
        {
            // The receiver thread is interrupted but not joined. Any failure while stopping the
            // receivers is rethrown as E0003.
            this.queue.clear();
            
            if ((this.thread != null) && this.thread.isAlive())
            {
                thread.interrupt();
            }
                        
            if(audioReceiver != null && audioEnabled)
                audioReceiver.stop();

            if(videoReceiver != null && videoEnabled)
                videoReceiver.stop();            
        }
        catch (Exception e)
        {
            if (Logger.isErrorEnabled())
            {
                Logger.error(getClass().getSimpleName(),
                        getClass().getSimpleName() + " : " + "Error", e);
            }
            throw new RtspException(new ErrorObject("E0003", "error while stopping "), e);
        }
        
        try
        {
            // Closes only sockets opened here. Sockets owned by the controller stay open, and
            // close errors are ignored.
            if (controller.getAudioSocket() == null && audioSocket != null)
            {
                audioSocket.close();
                audioSocket = null;
            }
            if (controller.getVideoSocket() == null && videoSocket != null)
            {
                videoSocket.close();
                videoSocket = null;
            }
        }
        catch (Exception e)
        {

        }
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), "stop end");
        }
    }
}
