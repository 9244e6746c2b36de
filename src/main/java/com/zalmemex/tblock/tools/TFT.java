/*
 * Java wrapper around a tool in the native "tft" library, addressed by an int handle. Depending on
 * the constructor's mode it either converts colour spaces or applies an amplifier rate. Callers
 * construct it with a mode, call prepare with a parameter map, check isPrepared, use the transform
 * methods and finally call release. prepare loads the library once per process, then creates,
 * initializes and configures the tool. Any failing step logs and returns with prepared still
 * false.
 */
package com.zalmemex.tblock.tools;

import com.zalmemex.tblock.android.util.Logger;

import java.nio.ByteBuffer;
import java.util.Map;

public class TFT {
	/**
	 * Static, so the first prepare of any instance loads the library and later ones skip it.
	 */
	static boolean libraryLoaded = false;
	
    public static int DEFAULT_MODE    = 1;
    public static final int MODE_CONVERT  = 1;
    public static final int MODE_PLANAR   = 3;
    public static final int MODE_AMPLIFIER= 4;
    public static final int MODE_ALT      = 6;

    public static int LEVEL_HIGH = 4;
    public static int LEVEL_MAX  = 5;

    public static int TIMEOUT_MS = 1000;
    public static int RETRY_TIMEOUT_MS = 1001;

    /** Colour-space codes of the conversion tool: the same values as DEFAULT_MODE and TIMEOUT_MS. */
    public static final int COLOR_SPACE_YUV = 1;
    public static final int COLOR_SPACE_RGB565 = 1000;

    /**
     * Handle returned by createTool and passed to every native call. It stays 0 until prepare
     * creates a tool.
     */
    private int toolPtr;
    /**
     * Selects the tool kind and the parameter layout in buildParams. release sets it to 0, so a
     * second release skips native teardown.
     */
    private int mode = 0;

    private boolean prepared = false;

    public TFT(int mode){
        this.mode = mode;
    }

    /**
     * The three transform methods pass straight to native code with the current handle and return
     * its result. They do not check prepared.
     */
    public int transformBuffers(ByteBuffer inputBuffers, int outColorSpace, ByteBuffer outputBuffers, int length){
        return transform_with_bytebuffer(toolPtr, inputBuffers, outColorSpace, outputBuffers, length);
    }

    public int transformBytes(byte[] inputs, int outColorSpace, byte[] outputs, int length){
        return transform(toolPtr, inputs, outColorSpace, outputs, length); 
    }

    public int transformPlanes(byte[][] inputs, int[] inColorSpace, int outColorSpace, byte[][] planes, int[] size, int length){
        return transform2(toolPtr, inputs, inColorSpace, outColorSpace, planes, size, length);
    }

    public void release(){
        if(Logger.isDebugEnabled()){ Logger.debug(getClass().getSimpleName(), "release toolPtr : "+this.toolPtr); }
        // uninitialize runs before releaseTool, reversing the order of initialize and createTool.
        if(this.mode !=0){
            uninitialize(toolPtr);
            releaseTool(toolPtr);
        }
        this.mode = 0;
        this.prepared = false;
    }

    /**
     * Turns the parameter map into int arrays for configure. For MODE_CONVERT, videoWidth and
     * videoHeight must be String values, while inColorSpace and outColorSpace must be Integer
     * objects. Modes other than CONVERT and AMPLIFIER return null. A missing or wrongly typed key
     * throws.
     */
    private ToolParams buildParams(Map params){
        ToolParams toolParams = null;

        switch (this.mode) {
        case MODE_CONVERT:
            int videoWidth  = Integer.parseInt((String)(params.get("videoWidth")));
            int videoHeight = Integer.parseInt((String)(params.get("videoHeight")));
            int inColorSpace = ((Integer)params.get("inColorSpace")).intValue();
            int outColorSpace = ((Integer)params.get("outColorSpace")).intValue();
            toolParams = new ToolParams(this);
            // Four input slots are allocated but only three are filled, and the whole array is
            // passed with length 4. For example, width "640", height "480", in 1 and out 1000 give
            // inputs [640, 480, 1, 0] and outputs [1000].
            toolParams.inputs  = new int[4];
            toolParams.inputs[0] = videoWidth;
            toolParams.inputs[1] = videoHeight;
            toolParams.inputs[2] = inColorSpace;
            toolParams.outputs = new int[1];
            toolParams.outputs[0] = outColorSpace;

            break;
        // An Integer "amplifierRate" becomes the only input. outputs has a single slot left at 0.
        case MODE_AMPLIFIER:
            toolParams = new ToolParams(this);
            toolParams.inputs = new int[1];
            int amplifierRate = ((Integer)params.get("amplifierRate")).intValue();
            
            toolParams.inputs[0] = amplifierRate;
            toolParams.outputs = new int[1];

            break;
        }

        return toolParams;
    }

    public void prepare(Map params){
    	if(Logger.isDebugEnabled()){ Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare"); }
    	
    	if (!libraryLoaded) { 
    		System.loadLibrary("tft");
    		libraryLoaded = true;
    	}
    	
        if(Logger.isDebugEnabled()){ Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : createTool"); }

        // The code treats -1 as a failed create and keeps any other value as the handle.
        int toolPtr = createTool(this.mode);
        int result = 0;
        if(-1 == toolPtr){
            if(Logger.isErrorEnabled()){ Logger.error(getClass().getSimpleName(), "createTool failed :" + this.mode + ": result="+toolPtr); }
            return;
        } else {
            this.toolPtr = toolPtr;
        }
        if(Logger.isDebugEnabled()){ Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : initialize toolPtr : "+this.toolPtr); }

        result = initialize(this.toolPtr);
        // initialize reports failure as a positive result; zero or negative values count as
        // success here and for configure.
        if(result > 0){
            if(Logger.isErrorEnabled()){ Logger.error(getClass().getSimpleName(), "initialize failed :" + this.mode + ": result="+result); }
            return;
        }

        if(Logger.isDebugEnabled()){ Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare : configure"); }

        ToolParams toolParams = buildParams(params);
        // Modes with no parameter layout, such as MODE_PLANAR and MODE_ALT, skip configure and
        // still become prepared.
        if(toolParams!=null){
            result = configure(this.toolPtr, toolParams.inputs, toolParams.inputs.length, toolParams.outputs, toolParams.outputs.length);
            if(result > 0){
                if(Logger.isErrorEnabled()){ Logger.error(getClass().getSimpleName(), "initialize failed :" + this.mode + ": result="+result); }
                return;
            }
        }
        // Reached only when every earlier step passed.
        this.prepared = true;
        if(Logger.isDebugEnabled()){ Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare end"); }
    }

    public boolean isPrepared(){
        return this.prepared;
    }

    private native int createTool(int mode);
    private native int initialize(int toolPtr);
    private native int uninitialize(int toolPtr);
    private native int releaseTool(int toolPtr);

    private native int configure(int toolPtr, int[] inputs, int inputs_length, int[] outputs, int outputs_length);

    private native int transform_with_bytebuffer(int toolPtr, ByteBuffer inputBuffers, int outColorSpace, ByteBuffer outputBuffers, int length);
    private native int transform(int toolPtr, byte[] inputs, int outColorSpace, byte[] outputs, int length); 
    private native int transform2(int toolPtr, byte[][] inputs, int[] inColorSpace, int outColorSpace, byte[][] planes, int[] size, int length);
}
