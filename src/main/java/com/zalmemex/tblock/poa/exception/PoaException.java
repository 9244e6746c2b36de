/*
 * Defines an unchecked base exception whose error details travel in a public errorObject field
 * rather than in the exception message. Both constructors store the given object, and one also
 * records a cause.
 */
package com.zalmemex.tblock.poa.exception;

import com.zalmemex.tblock.android.common.ErrorObject;

/**
 * Base exception class from Poa.
 */
public class PoaException extends RuntimeException {
    /** Error object */
    public ErrorObject errorObject;

    /**
     * Calling super() with no arguments leaves getMessage() null, so callers must read errorObject
     * for details.
     */
    public PoaException(ErrorObject errorObject) {
        super();
        this.errorObject = errorObject;
    }

    /**
     * With a non-null cause, RuntimeException(Throwable) sets the message to cause.toString(), so
     * only this constructor yields a message.
     */
    public PoaException(ErrorObject errorObject, Throwable cause) {
        super(cause);
        this.errorObject = errorObject;
    }
}
