package xone.runtime.core;

/**
 * A value under validation, and whether a failed validation still lets it be stored.
 */
public class XoneValidateData {

	private final Object m_value;
	private boolean m_bAllow;

	public XoneValidateData(Object Value) {
		m_value = Value;
		m_bAllow = false;
	}

	public Object getValue() {
		return m_value;
	}

	public boolean getAllow() {
		return m_bAllow;
	}

	public void setAllow(boolean value) {
		m_bAllow = value;
	}
}
