/*
 * Declares an empty class: no fields, methods or constructors of its own.
 */
package com.zalmemex.tblock.poa.codec;

public class Mp3DecoderStub
{
}
