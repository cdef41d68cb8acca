/*
 * Stand-in for org.kobjects.base64.Base64 of the kobjects library that ksoap2 brings. ksoap2 and
 * kobjects are not served by Maven Central (see README); this class keeps only the calls that the
 * code makes, done with java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
