package com.zalmemex.tblock.poa.ui;

/**
 * Resource type without entries.
 */
public final class EmptyResourceType {
}
