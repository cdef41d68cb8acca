package com.pelvera.replicator.batch;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian binary layout of replica batches and serialized SQL sentences.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

	public LittleEndianDataInputStream(InputStream Source) {
		super(Source);
	}

	/**
	 * The next byte; EOFException at the end of the stream.
	 */
	public byte readByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return (byte) b;
	}

	/**
	 * A 4-byte int, least significant byte first: 01 00 00 00 gives 1.
	 */
	public int readInt() throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}
}
