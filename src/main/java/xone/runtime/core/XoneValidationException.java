package xone.runtime.core;

/**
 * A validation rule that failed and was set to raise.
 */
public class XoneValidationException extends XoneGenericException {

	private static final long serialVersionUID = 4468240718837051772L;

	public XoneValidationException(int Code, String Description) {
		super(Code, Description);
	}
}
