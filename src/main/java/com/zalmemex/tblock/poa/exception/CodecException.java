/*
 * Marks codec failures as an unchecked PoaException, passing the error object and optional cause
 * straight to the base constructors.
 */
package com.zalmemex.tblock.poa.exception;

import com.zalmemex.tblock.android.common.ErrorObject;

public class CodecException extends PoaException {
    public CodecException(ErrorObject errorObject) {
        super(errorObject);
    }

    public CodecException(ErrorObject errorObject, Throwable cause) {
        super(errorObject, cause);
    }
}
