package com.zalmemex.tblock.android.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encryption (3DES, as the SDP's "a=secured:3des iv=" names it; CBC, 8-byte blocks). Each
 * call transforms the one block of blockSize bytes that starts at offset and returns a copy of the
 * whole array; callers step the offset by 8 to cover a padded payload. A block that does not fit
 * before the end is left as is.
 */
public class Crypto {

	public byte[] encrypt(byte[] key, byte[] iv, byte[] data, int blockSize, int offset) {
		return transform(Cipher.ENCRYPT_MODE, key, iv, data, blockSize, offset);
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] data, int blockSize, int offset) {
		return transform(Cipher.DECRYPT_MODE, key, iv, data, blockSize, offset);
	}

	private byte[] transform(int mode, byte[] key, byte[] iv, byte[] data, int blockSize, int offset) {
		byte[] out = data.clone();
		if (offset < 0 || offset + blockSize > data.length) return out;
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv, 0, blockSize));
			cipher.doFinal(data, offset, blockSize, out, offset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("crypto failed: " + e.getMessage(), e);
		}
		return out;
	}
}
