/*
 * Declares a public class with only an empty no-argument constructor.
 */
package com.zalmemex.tblock.poa.core;

public class EmptyStub
{ 

    public EmptyStub()
    { 
    } 
}
