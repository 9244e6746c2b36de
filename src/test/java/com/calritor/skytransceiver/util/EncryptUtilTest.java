package com.calritor.skytransceiver.util;

import com.calritor.skytransceiver.core.PTTStaticFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

	@Test
	public void loginPasswordIsSentAsPaddedLowercaseMd5Hex() {
		// MD5("admin") has the bytes 0x0e and 0x1f, so single-digit bytes must keep their zero.
		assertEquals("21232f297a57a5a743894a0e4a801fc3", PTTStaticFunction.getEncryptPassword("admin"));
	}
}
