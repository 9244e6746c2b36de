package com.zalmemex.tblock.poa.core;

// Enclosing type of the code groups such as EventCodes and CommandCodes
public class Codes {

}
