package xone.interfaces;

/**
 * A script error with its error code and the script line where it happened.
 */
public class XoneScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	protected int m_nCode;
	protected int m_nLine;

	public XoneScriptException(String Message, int Code, int Line) {
		super(Message);
		m_nCode = Code;
		m_nLine = Line;
	}

	public int getCode() {
		return m_nCode;
	}

	public int getLine() {
		return m_nLine;
	}
}
