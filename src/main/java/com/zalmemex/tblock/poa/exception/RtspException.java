/*
 * Marks RTSP failures as an unchecked PoaException, passing the error object and optional cause
 * straight to the base constructors.
 */
package com.zalmemex.tblock.poa.exception;

import com.zalmemex.tblock.android.common.ErrorObject;

public class RtspException extends PoaException {
    public RtspException(ErrorObject errorObject) {
        super(errorObject);
    }

    public RtspException(ErrorObject errorObject, Throwable cause) {
        super(errorObject, cause);
    }
}
