package xone.runtime.core;

/**
 * An action or script that failed (for example a syntax error in a method call); it stops the
 * running node.
 */
public class XoneFailException extends XoneGenericException {

	private static final long serialVersionUID = -6079457735240815206L;

	public XoneFailException(int Code, String Description) {
		super(Code, Description);
	}
}
