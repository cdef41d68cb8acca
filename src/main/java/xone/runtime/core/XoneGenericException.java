package xone.runtime.core;

/**
 * Runtime error with a numeric code, as the Err object reports it.
 */
public class XoneGenericException extends Exception {

	private static final long serialVersionUID = 2310985617458233419L;

	private final int m_nCode;

	public XoneGenericException(int Code, String Description) {
		super(Description);
		m_nCode = Code;
	}

	public int getCode() {
		return m_nCode;
	}
}
