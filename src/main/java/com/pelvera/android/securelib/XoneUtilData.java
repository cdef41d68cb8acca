/*
 * Holds three fixed byte tables and combines them into 64-byte arrays for the key derivation in
 * XoneCryptoFiles.
 */
package com.pelvera.android.securelib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XoneUtilData {
	// Key material placeholders
	private static byte[] data001 = new byte[64];

	private static byte[] data002 = new byte[64];

	private static byte[] data003 = new byte[128];

	/**
	 * XORs data001 with data002 read in reverse order.
	 */
	public static byte[] GetData() {
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		for (int i = 0; i < data001.length; i++) {
			ms.write((byte) (data001[i] ^ data002[data001.length - i - 1]));
		}
		byte[] bOut = ms.toByteArray();
		try {
			ms.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bOut;
	}

	/**
	 * Adds data003 from offset x to data001 byte by byte; since data003 holds 128 bytes and i
	 * reaches 63, x must lie in 0..64.
	 */
	public static byte[] GetData(int x) {
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		for (int i = 0; i < data001.length; i++) {
			ms.write((byte) (data003[i + x] + data001[i]));
		}
		byte[] bOut = ms.toByteArray();
		try {
			ms.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bOut;
	}
}
