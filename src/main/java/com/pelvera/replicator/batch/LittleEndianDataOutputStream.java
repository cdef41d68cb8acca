package com.pelvera.replicator.batch;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the little-endian binary layout of replica batches and serialized SQL sentences. Bytes
 * go straight through to the target stream; without one, they gather in a buffer of its own that
 * toByteArray returns.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {

	/** The stream's bytes, when the target is a byte array stream. */
	private final ByteArrayOutputStream m_buffer;

	public LittleEndianDataOutputStream() {
		this(new ByteArrayOutputStream());
	}

	public LittleEndianDataOutputStream(OutputStream Target) {
		super(Target);
		m_buffer = (Target instanceof ByteArrayOutputStream) ? (ByteArrayOutputStream) Target : null;
	}

	@Override
	public void write(byte[] Source, int Offset, int Length) throws IOException {
		out.write(Source, Offset, Length);
	}

	/**
	 * The low 8 bits of Value ('J' gives 0x4A).
	 */
	public void writeByte(int Value) throws IOException {
		out.write(Value & 0xFF);
	}

	/**
	 * 4 bytes, least significant first: 1 gives 01 00 00 00.
	 */
	public void writeInt(int Value) throws IOException {
		out.write(Value & 0xFF);
		out.write((Value >>> 8) & 0xFF);
		out.write((Value >>> 16) & 0xFF);
		out.write((Value >>> 24) & 0xFF);
	}

	/**
	 * Everything written so far. Only a stream over a byte array (the no-argument one) has it.
	 */
	public byte[] toByteArray() {
		if (m_buffer == null)
			throw new IllegalStateException("The target stream keeps no bytes.");
		return m_buffer.toByteArray();
	}
}
