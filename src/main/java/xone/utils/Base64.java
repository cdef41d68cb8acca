package xone.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 in the standard alphabet with '=' padding, written without line breaks. Decoding skips
 * white space (CR, LF, tab, space), so text wrapped in lines reads back.
 */
public class Base64 {

	/** No options: the only value decode(String, int) takes. */
	private static final int NO_OPTIONS = 0;

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final byte[] DECODABET = new byte[128];

	static {
		for (int i = 0; i < DECODABET.length; i++)
			DECODABET[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++)
			DECODABET[ALPHABET[i]] = (byte) i;
	}

	private Base64() {
	}

	public static String encodeBytes(byte[] Source) {
		if (Source == null)
			throw new NullPointerException("Cannot serialize a null array.");
		return encodeBytes(Source, 0, Source.length);
	}

	private static String encodeBytes(byte[] Source, int Offset, int Length) {
		StringBuilder sb = new StringBuilder(((Length + 2) / 3) * 4);
		int nEnd = Offset + Length;
		int i = Offset;

		while (i + 2 < nEnd) {
			int n = ((Source[i] & 0xFF) << 16) | ((Source[i + 1] & 0xFF) << 8) | (Source[i + 2] & 0xFF);
			sb.append(ALPHABET[(n >>> 18) & 0x3F]);
			sb.append(ALPHABET[(n >>> 12) & 0x3F]);
			sb.append(ALPHABET[(n >>> 6) & 0x3F]);
			sb.append(ALPHABET[n & 0x3F]);
			i += 3;
		}

		int nRest = nEnd - i;
		if (nRest == 1) {
			int n = (Source[i] & 0xFF) << 16;
			sb.append(ALPHABET[(n >>> 18) & 0x3F]);
			sb.append(ALPHABET[(n >>> 12) & 0x3F]);
			sb.append("==");
		} else if (nRest == 2) {
			int n = ((Source[i] & 0xFF) << 16) | ((Source[i + 1] & 0xFF) << 8);
			sb.append(ALPHABET[(n >>> 18) & 0x3F]);
			sb.append(ALPHABET[(n >>> 12) & 0x3F]);
			sb.append(ALPHABET[(n >>> 6) & 0x3F]);
			sb.append('=');
		}

		return sb.toString();
	}

	public static byte[] decode(String Source) throws IOException {
		return decode(Source, NO_OPTIONS);
	}

	/**
	 * Options other than NO_OPTIONS are not supported. A character outside the alphabet, or
	 * input that does not end on a whole group, raises IOException.
	 */
	public static byte[] decode(String Source, int Options) throws IOException {
		if (Source == null)
			throw new NullPointerException("Input string was null.");
		if (Options != NO_OPTIONS)
			throw new IllegalArgumentException("Unsupported Base64 options: " + Options);

		ByteArrayOutputStream out = new ByteArrayOutputStream((Source.length() * 3) / 4);
		int[] group = new int[4];
		int nGroup = 0;
		int nPad = 0;

		for (int i = 0; i < Source.length(); i++) {
			char c = Source.charAt(i);
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
				continue;

			if (c == '=') {
				// Padding may only fill the last one or two places of the final group.
				if (nGroup < 2)
					throw new IOException("Bad Base64 padding at position " + i);
				nPad++;
				group[nGroup++] = 0;
			} else {
				if (nPad > 0 || c >= 128 || DECODABET[c] < 0)
					throw new IOException(String.format("Bad Base64 input character '%c' at position %d", c, i));
				group[nGroup++] = DECODABET[c];
			}

			if (nGroup == 4) {
				int n = (group[0] << 18) | (group[1] << 12) | (group[2] << 6) | group[3];
				out.write((n >>> 16) & 0xFF);
				if (nPad < 2)
					out.write((n >>> 8) & 0xFF);
				if (nPad < 1)
					out.write(n & 0xFF);
				nGroup = 0;
				if (nPad > 0)
					nPad = 3; // nothing may follow the padded group
			}
		}

		if (nGroup != 0)
			throw new IOException("Base64 input not properly padded.");

		return out.toByteArray();
	}

	/**
	 * The whole file, Base64-encoded.
	 */
	public static String encodeFromFile(String FileName) throws IOException {
		File file = new File(FileName);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 0));
			byte[] buffer = new byte[8192];
			int nRead;
			while ((nRead = in.read(buffer)) != -1)
				out.write(buffer, 0, nRead);
			return encodeBytes(out.toByteArray());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
