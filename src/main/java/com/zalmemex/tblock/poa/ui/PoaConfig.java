package com.zalmemex.tblock.poa.ui;

/**
 * Values the demo screens share: the play URI and the two auth keys. The settings screens write
 * them (and store them in the "config" preferences); the players read them.
 */
public class PoaConfig {
    public static String playUri = "";
    public static String authKey1 = "root";
    public static String authKey2 = "";
}
