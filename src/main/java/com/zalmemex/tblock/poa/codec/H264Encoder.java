/*
 * Software H.264 encoding set up through natives that VideoEncoder declares. prepare() loads the
 * h264-encoder library on first use, asks initialize() for a native handle and throws
 * CodecException when it reports -1 or -100. It then fills an int array with the controller's
 * width, height, I-frame rate, send rate and bitrate, and passes it to configure() with that
 * handle; a negative result also throws.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

/**
 * Software H.264 encoder over the natives VideoEncoder declares, from the native library
 * h264-encoder, which prepare() loads once per class.
 */
public class H264Encoder extends VideoEncoder {
    /**
     * Static, so the library is loaded at most once for all instances of this class.
     */
    static boolean libraryLoaded = false;

    public H264Encoder(Controller controller) {
        this.controller = controller;
    }

    @Override
    public Map prepare(Map params) {
        if (!libraryLoaded) {
            System.loadLibrary("h264-encoder");
            libraryLoaded = true;
        }
        int result = initialize();
        // As in MPEG4Encoder, -1 and -100 report failure and any other value is the native handle.
        if (result == -1 || result == -100) {
            throw new CodecException(new ErrorObject("E0023", "video encoder initialize fail. result="+result));
        } else {
            handle = result;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "prepare : handle=" + handle);
        }

        // Only slots 2 to 6 are filled; the other fourteen stay zero, and the whole array length
        // goes to configure().
        int configuration[] = new int[20];
        configuration[2] = controller.getVideoWidth();
        configuration[3] = controller.getVideoHeight();
        configuration[4] = controller.getVideoIFrameRate();
        // A send rate below 1 becomes 1, and any other rate is truncated, so 0.5 gives 1 and 15.7
        // gives 15.
        configuration[5] = ((controller.getSendFps() < 1) ? 1 : (int) controller.getSendFps());
        configuration[6] = controller.getVideoBitrate();
        if (configure(configuration, configuration.length, handle) < 0) {
            throw new CodecException(new ErrorObject("E0023", "video encoder configure fail"));
        }
        // Callers get no parameter map back from this encoder.
        return null;
    }
}
