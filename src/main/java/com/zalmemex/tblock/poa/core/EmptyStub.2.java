package com.zalmemex.tblock.poa.core;

public class EmptyStub
{ 

    public EmptyStub()
    { 
    } 
}
