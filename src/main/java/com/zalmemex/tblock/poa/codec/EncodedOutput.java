/*
 * Result of encode2: encoded bytes, their valid length, and producing encoder.
 */
package com.zalmemex.tblock.poa.codec;

public class EncodedOutput
{
    final AudioEncoder owner;
    public byte[] data;
    public int length;

    public EncodedOutput(AudioEncoder encoder)
    {
        this.owner = encoder;
    }

}
