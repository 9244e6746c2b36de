/*
 * Built through create, which replaces the single static instance returned by getInstance. start
 * picks the timestamp clock, launches a thread that attaches the preview callback and runs a
 * Looper, and starts the peer; stop quits that Looper, joins the thread and clears the timing
 * state. pauseCapturing and updateCamera work as a pair: the first quits the Looper and records
 * the pause time, the second adds the gap to timeOffset and starts a fresh thread for the new
 * camera. Peer lifecycle calls are skipped only when passThrough is set and the encoding type is
 * 1.
 */
package com.zalmemex.tblock.poa.core;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.VideoEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Capture node that takes camera preview frames and passes them to peerReceiver. Frames arrive through
 * previewCallback while a private thread keeps a Looper running. Capture can be paused and resumed
 * on another camera, with the timestamp offset moved forward by the time spent paused.
 */
public class VideoCapturer extends Receiver implements Runnable
{
    Camera camera;
    int rotation = 0;
    long resumeTime = 0;
    /**
     * Offset in clock ticks, grown by each pause and resume, zeroed by start and stop.
     */
    public long timeOffset = 0;
    /**
     * System time of the last pause; updateCamera acts only when this is above zero.
     */
    long pausedTime;
    long startTime = 0;
    boolean passThrough = false;
    Rect previewRect = null;
    /**
     * Timestamp ticks per second, set by start to 1000 or 90000.
     */
    int clockRate = 0;
    ByteArrayOutputStream outputBuffer = null;
    public Camera.PreviewCallback previewCallback = new CameraPreviewCallback(this);
    /**
     * Volatile because run sets it on the capture thread while pauseCapturing polls it from
     * another; null means that thread has not yet attached the callback.
     */
    volatile Handler handler = null;
    private Thread thread;
    int videoWidth;
    int videoHeight;
    static VideoCapturer instance = null;

    private VideoCapturer(Receiver videoSender, Camera camera, Controller controller, boolean passThrough, int videoWidth,
            int videoHeight, int rotation)
    {
        super(controller);

        this.camera = camera;
        this.peerReceiver = videoSender;
        this.passThrough = passThrough;
        this.rotation = rotation;

        // portrait rotations swap width and height
        if (this.rotation == 90 || this.rotation == 270)
        {
            this.videoWidth = videoHeight;
            this.videoHeight = videoWidth;
            // The rect keeps the caller's unswapped size: 640x480 at rotation 90 gives videoWidth
            // 480, videoHeight 640 and a 640x480 rect.
            this.previewRect = new Rect(0, 0, this.videoHeight, this.videoWidth);
        }
        else
        {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.previewRect = new Rect(0, 0, this.videoWidth, this.videoHeight);
        }
        if (Logger.isDebugEnabled())
        {
            Logger.debug("VideoCapturer", "VideoCapturer rect : " + this.previewRect + " this.videoWidth : "
                    + this.videoWidth + " this.videoHeight : " + this.videoHeight + " rotation : " + this.rotation);
        }
    }

    public static VideoCapturer getInstance()
    {
        return instance;
    }

    public static VideoCapturer create(Receiver videoSender, Camera camera, Controller controller, boolean passThrough,
            int videoWidth, int videoHeight, int rotation)
    {
        // Each call replaces the shared instance; getInstance returns null until the first call.
        instance = new VideoCapturer(videoSender, camera, controller, passThrough, videoWidth, videoHeight, rotation);
        return instance;
    }

    public void updateCamera(Camera camera)
    {
        Logger.info(getClass().getSimpleName(), "updateCamera pausedSystemTime : " + this.pausedTime);

        if (this.pausedTime > 0)
        {
            // advance the timestamp offset by the paused time, in clock ticks
            long delta = System.currentTimeMillis() - this.pausedTime;
            // clockRate/1000 is integer ticks per millisecond, 90 at 90000 and 1 at 1000, so a
            // 2000 ms pause at 90000 adds 180000.
            this.timeOffset += (delta * (this.clockRate / 1000));

            this.resumeTime = System.currentTimeMillis();
            this.camera = camera;

            // An encoder peer gets the controller's size as is, before any swap below.
            if (peerReceiver instanceof VideoEncoder)
            {
                ((VideoEncoder) peerReceiver).updateVideoSize(controller.getVideoWidth(), controller.getVideoHeight());
            }

            // Size and rotation now come from the controller, not the constructor arguments, with
            // the same swap rule and the rect again at the unswapped size.
            if ((this.controller.getCameraRotation() == 90) || (this.controller.getCameraRotation() == 270))
            {
                this.videoHeight = this.controller.getVideoWidth();
                this.videoWidth = this.controller.getVideoHeight();
                this.previewRect = new Rect(0, 0, this.videoHeight, this.videoWidth);
            }
            else
            {
                this.videoHeight = this.controller.getVideoHeight();
                this.videoWidth = this.controller.getVideoWidth();
                this.previewRect = new Rect(0, 0, this.videoWidth, this.videoHeight);
            }
            rotation = this.controller.getCameraRotation();

            if (Logger.isDebugEnabled())
            {
                Logger.debug(getClass().getSimpleName(), "updateCamera this.videoWidth : " + this.videoWidth
                        + "   this.videoHeight : " + this.videoHeight + " rotation : " + this.rotation + " rect : "
                        + this.previewRect);
            }
            // Cleared before the new thread starts, so pauseCapturing waits for this thread's
            // handler and not the one from the quit Looper.
            this.handler = null;
            this.thread = new Thread(this, getClass().getSimpleName() + "_Thread");
            this.thread.start();
        }
    }

    public void pauseCapturing()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), "pauseCapturingForChangingCamera");
        }

        if ((this.thread != null) && (this.thread.isAlive()))
        {
            // run sets handler only after attaching the callback and just before Looper.loop, so
            // this spin waits until there is a Looper to quit; it also ends if the thread dies
            // first.
            while ((this.handler == null) && this.thread.isAlive())
            {
                Thread.yield();
            }
            if (this.handler != null)
            {
                // Quitting makes Looper.loop return, so run finishes and the thread ends.
                this.handler.getLooper().quit();
            }
        }

        // With no camera the pause time is not recorded, and a later updateCamera does nothing.
        if (this.camera != null)
        {
            this.camera.setPreviewCallback(null);
            this.pausedTime = System.currentTimeMillis();
        }
    }

    @Override
    public Map prepare(Map onetimeConfig)
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), "prepare");
        }

        if (this.peerReceiver != null)
        {
            // The peer is prepared unless passThrough is set with encoding type 1; the map is
            // returned unchanged either way.
            if (!passThrough)
            {
                this.peerReceiver.prepare(onetimeConfig);
            }
            else if (this.controller.videoEncodingType != 1)
            {
                this.peerReceiver.prepare(onetimeConfig);
            }

        }

        if (this.controller.videoEncodingType == 1)
        {
            this.outputBuffer = new ByteArrayOutputStream();
        }

        return onetimeConfig;
    }

    @Override
    public void receive(byte[] buffer, int offset, int length, long timeStamp, int captureTime, Object attr)
    {
        if (this.peerReceiver != null)
        {
            // Frames pass through unchanged; with no peer they are dropped.
            this.peerReceiver.receive(buffer, offset, length, timeStamp, captureTime, attr);
        }
    }

    @Override
    public void release()
    {
        if (!passThrough)
        {
            this.peerReceiver.release();
        }
        else if (controller.videoEncodingType != 1)
        {
            this.peerReceiver.release();
        }
    }

    @Override
    public void run()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : run start");
        }

        // The Looper must exist on this thread before new Handler(), which otherwise throws.
        Looper.prepare();
        if (this.camera != null)
            this.camera.setPreviewCallback(this.previewCallback);
        // Published after the callback is attached; loop then blocks until stop or pauseCapturing
        // quits it.
        this.handler = new Handler();
        Looper.loop();

        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : run end");
        }
    }

    @Override
    public void start()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), "start");
        }
        // timestamp clock: 90000 ticks per second for encoding types 1 and 3, otherwise milliseconds
        this.clockRate = 1000;
        if (this.controller.videoEncodingType == 1 || this.controller.videoEncodingType == 3)
        {
            this.clockRate = 90000;
        }
        this.handler = null;
        this.thread = new Thread(this, getClass().getSimpleName() + "_Thread");
        this.thread.start();

        // Timing fields are reset after the thread starts, so a pause recorded before start is
        // discarded.
        this.resumeTime = 0;
        this.startTime = 0;
        this.timeOffset = 0;
        this.startTime = 0;
        this.pausedTime = 0;

        if (!this.passThrough)
        {
            this.peerReceiver.start();
        }
        else if (this.controller.videoEncodingType != 1)
        {
            this.peerReceiver.start();
        }

    }

    @Override
    public void stop()
    {
        if (Logger.isDebugEnabled())
        {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop");
        }

        if (this.handler != null)
        {
            // Quit before the join so Looper.loop returns and run can end.
            this.handler.getLooper().quit();
        }

        if ((this.thread != null) && (this.thread.isAlive()))
        {
            this.thread.interrupt();
            try
            {
                this.thread.join();
            }
            catch (InterruptedException e)
            {
                if (Logger.isWarnEnabled())
                {
                    e.printStackTrace();
                }
            }
            this.thread = null;
        }

        this.timeOffset = 0;
        this.resumeTime = 0;
        this.startTime = 0;
        this.pausedTime = 0;

        if (this.camera != null)
        {
            // Only the reference is dropped; nothing here stops or releases the camera.
            this.camera = null;
        }

        if (!this.passThrough)
        {
            this.peerReceiver.stop();
        }
        else if (this.controller.videoEncodingType != 1)
        {
            this.peerReceiver.stop();
        }

        // The buffer closed here is the one prepare creates for encoding type 1.
        if (this.controller.videoEncodingType == 1)
        {
            try
            {
                this.outputBuffer.close();
            }
            catch (IOException e)
            {
            }
        }
    }

}
