/*
 * Sets up a native MPEG-4 encoder. prepare loads one of two native libraries at most once, chosen
 * by NEON support, then keeps the handle that initialize() returns. It fills a 20-int
 * configuration array from the controller's video settings and passes it to configure(). Each
 * failure throws CodecException E0023.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Map;

public class MPEG4Encoder extends VideoEncoder {
    /**
     * This flag is static, so the library load is shared by every instance and happens only on the
     * first prepare.
     */
    static boolean libraryLoaded = false;

    public MPEG4Encoder(Controller controller) {
        this.controller = controller;
    }

    @Override
    public Map prepare(Map params) {
        if (!libraryLoaded) {
            /* Library load */
            if (Util.isNeonSupported()) {
                System.loadLibrary("mpeg4-encoder");
            } else {
                System.loadLibrary("mpeg4-encoder_tegra");
            }
            libraryLoaded = true;
        }
        int result = initialize();
        // Only -1 and -100 count as failure; any other result becomes the handle passed to
        // configure below.
        if (result == -1 || result == -100) {
            throw new CodecException(new ErrorObject("E0023", "video encoder initialize fail. result="+result));
        } else {
            handle = result;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "prepare : handle=" + handle);
        }

        // Slots that are not set here, 7 to 9 and 12 to 19, stay 0 because Java zero-fills new
        // arrays.
        int configuration[] = new int[20];
        configuration[0] = 0;
        configuration[1] = 0;
        int videoWidth = controller.getVideoWidth();
        int videoHeight = controller.getVideoHeight();
        configuration[2] = videoWidth;
        configuration[3] = videoHeight;
        configuration[4] = controller.getVideoIFrameRate();
        // A send rate below 1 is clamped to 1, and any other rate is truncated: 0.5 gives 1 and
        // 29.97 gives 29.
        configuration[5] = ((controller.getSendFps() < 1) ? 1 : (int) controller.getSendFps());
        configuration[6] = controller.getVideoBitrate();
        configuration[10] = 2;
        configuration[11] = 4;
        if (configure(configuration, configuration.length, handle) < 0) {
            throw new CodecException(new ErrorObject("E0023", "video encoder configure fail"));
        }
        return null;
    }
}
