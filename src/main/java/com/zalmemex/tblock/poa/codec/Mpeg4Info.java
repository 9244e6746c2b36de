/*
 * Plain data holder of twelve public int fields, with no logic beyond a constructor.
 */
package com.zalmemex.tblock.poa.codec;

public class Mpeg4Info
{
    public int type;
    public int version;
    public int general;
    public int time_base;
    public int time_increment;
    public int qscale_stride;
    public int width;
    public int height;
    public int par;
    public int par_width;
    public int par_height;
    public int readLen;

    /**
     * Sets every field to zero explicitly, which matches Java's default field values, so a new
     * instance starts all zero.
     */
    public Mpeg4Info()
    {
        this.type = 0;
        this.version = 0;
        this.general = 0;
        this.time_base = 0;
        this.time_increment = 0;
        this.qscale_stride = 0;
        this.width = 0;
        this.height = 0;
        this.par = 0;
        this.par_width = 0;
        this.par_height = 0;
        this.readLen = 0;
    }
}
