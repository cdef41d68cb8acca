/*
 * Reads a whole input stream into memory and decrypts it with AES in CBC mode with PKCS5 padding.
 * The key is derived in GenerateOwnData, which mixes two 64-byte arrays from XoneUtilData, lets
 * the optional caller bytes choose the offset into the second one, and then hashes the mix with
 * SHA-1.
 */
package com.pelvera.android.securelib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XoneCryptoFiles {

	public static byte[] ProcessData(InputStream Source,
			byte[] bytInData) throws Exception {
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int nBytes;
		do {
			// The loop ends on the first read that returns 0 or -1, after closing nothing; the
			// close below then releases the stream, so callers must not reuse it.
			nBytes = Source.read(buffer, 0, buffer.length);
			if (nBytes > 0)
				ms.write(buffer, 0, nBytes);
		} while (nBytes > 0);
		Source.close();
		buffer = ms.toByteArray();
		ms.close();
		Cipher cCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] bKey = GenerateOwnData(bytInData);
		// The AES block size is 16, so only the first 16 of the 20 SHA-1 bytes become the key,
		// giving AES-128.
		byte[] byKeyBuf = new byte[cCipher.getBlockSize()];
		byte[] iv = new byte[byKeyBuf.length];
		for (int i = 0; i < byKeyBuf.length; i++) {
			// If GenerateOwnData returned null because a step threw, this line throws
			// NullPointerException.
			byKeyBuf[i] = bKey[i];
			iv[i] = 0x00;
		}
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(byKeyBuf, "AES");
		cCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		// doFinal throws if the data length is not a multiple of 16 or the padding does not check
		// out.
		byte[] o = cCipher.doFinal(buffer);
		return o;
	}

	// Derives the key from the built-in data and the optional password bytes
	private static byte[] GenerateOwnData(byte[] bytInData) {
		byte[] result = null;
		try {
			byte[] buf = XoneUtilData.GetData();
			int n = 17;
			if (bytInData != null) {
				int i, l = 0;
				for (i = 0; i < bytInData.length; i++)
					l = l + bytInData[i];
				// After the loop i equals the input length; for {1, 2}: l = 3, 3 & 2 = 2, 2 | 2 =
				// 2, shifted gives 16, and 16 % 64 = 16. The result is always a multiple of 8;
				// with no input n stays 17.
				n = (byte) ((byte) (l & i) | i);
				n <<= 3;
				n %= 64;
			}
			byte[] auxBuf = XoneUtilData.GetData(n);
			// Adds each byte to auxBuf read back to front, then reverses the bit order of the low
			// 8 bits of the sum.
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) XoneCryptoFiles.Reflect(buf[i]
						+ auxBuf[auxBuf.length - i - 1], 8);
			}
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] totalhash = md.digest(buf);
			result = totalhash;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reverses the lowest ch bits of ref and drops higher bits; Reflect(1, 8) = 128 and Reflect(3,
	 * 8) = 192.
	 */
	public static int Reflect(int ref, int ch) {
		int i, value = 0;
		for (i = 1; i < (ch + 1); i++) {
			if ((ref & 1) != 0)
				value |= 1 << (ch - i);
			ref >>>= 1;
		}
		return value;
	}
}
