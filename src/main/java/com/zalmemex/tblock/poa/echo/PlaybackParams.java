/*
 * Mutable holder of three public playback fields, with no behaviour.
 */
package com.zalmemex.tblock.poa.echo;

public class PlaybackParams {

    public byte mode;
    public byte flag;
    /**
     * A Java short, so values range from -32768 to 32767.
     */
    public short size;
}
