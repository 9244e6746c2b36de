/*
 * Turns a capture-thread failure, posted as a Message, into a controller error on the handler's
 * looper. msg.obj must hold an Exception, which becomes the cause of an E0040 PoaException.
 */
package com.zalmemex.tblock.poa.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.poa.exception.PoaException;

class CaptureErrorHandler extends Handler
{
	final AudioCapturer capture;

	CaptureErrorHandler(AudioCapturer capture, Looper looper)
	{
		super(looper);
		this.capture = capture;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Exception e = (Exception) msg.obj;
		capture.controller.onError(new PoaException(new ErrorObject("E0040", "Audio capturer thread died : "), e));
	}
}
