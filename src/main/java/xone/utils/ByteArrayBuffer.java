package xone.utils;

/**
 * A growable byte buffer: bytes are appended at the end and the array grows as needed.
 */
public class ByteArrayBuffer {

	private byte[] m_buffer;
	private int m_nLength;

	public ByteArrayBuffer(int Capacity) {
		if (Capacity < 0)
			throw new IllegalArgumentException("Buffer capacity may not be negative");
		m_buffer = new byte[Capacity];
		m_nLength = 0;
	}

	private void expand(int NewLength) {
		byte[] newBuffer = new byte[Math.max(m_buffer.length << 1, NewLength)];
		System.arraycopy(m_buffer, 0, newBuffer, 0, m_nLength);
		m_buffer = newBuffer;
	}

	public void append(byte[] Source, int Offset, int Length) {
		if (Source == null)
			return;
		if (Offset < 0 || Offset > Source.length || Length < 0 || Offset + Length < 0 || Offset + Length > Source.length)
			throw new IndexOutOfBoundsException("off: " + Offset + " len: " + Length + " b.length: " + Source.length);
		if (Length == 0)
			return;

		int nNewLength = m_nLength + Length;
		if (nNewLength > m_buffer.length)
			expand(nNewLength);
		System.arraycopy(Source, Offset, m_buffer, m_nLength, Length);
		m_nLength = nNewLength;
	}

	/**
	 * Appends the low 8 bits of Value.
	 */
	public void append(int Value) {
		int nNewLength = m_nLength + 1;
		if (nNewLength > m_buffer.length)
			expand(nNewLength);
		m_buffer[m_nLength] = (byte) Value;
		m_nLength = nNewLength;
	}

	/**
	 * A copy of the bytes held.
	 */
	public byte[] toByteArray() {
		byte[] b = new byte[m_nLength];
		if (m_nLength > 0)
			System.arraycopy(m_buffer, 0, b, 0, m_nLength);
		return b;
	}

	/**
	 * The backing array itself; only the bytes up to the length set are data.
	 */
	public byte[] buffer() {
		return m_buffer;
	}

	/**
	 * Sets how many bytes count as data, within the current capacity.
	 */
	public void setLength(int Length) {
		if (Length < 0 || Length > m_buffer.length)
			throw new IndexOutOfBoundsException("len: " + Length + " < 0 or > buffer len: " + m_buffer.length);
		m_nLength = Length;
	}
}
