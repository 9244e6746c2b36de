/*
 * Holds the int input and output arrays that TFT.buildParams fills and TFT.prepare passes, with
 * their lengths, to the native configure call.
 */
package com.zalmemex.tblock.tools;

class ToolParams {
    public int[] inputs;
    public int[] outputs;

    final TFT owner;

    ToolParams(TFT owner){
        this.owner = owner;
    }
}
