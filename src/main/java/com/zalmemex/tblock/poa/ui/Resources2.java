package com.zalmemex.tblock.poa.ui;

/**
 * Empty holder class of the resource id classes.
 */
public final class Resources2 {
}
