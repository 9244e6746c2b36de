package com.zalmemex.tblock.poa.exception;

/**
 * Exception that indicates that the SDK does not support the intended functionality.
 */
public class UnsupportedFeatureException extends RuntimeException {
    /**
     * Not a PoaException, so it carries no ErrorObject and a PoaException catch block misses it.
     */
    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
