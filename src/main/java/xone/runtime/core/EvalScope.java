package xone.runtime.core;

/**
 * A named object that rules can address through their "scope" attribute.
 */
public class EvalScope {

	private final String m_strName;
	private final XoneDataObject m_target;

	public EvalScope(String Name, XoneDataObject Target) {
		m_strName = Name;
		m_target = Target;
	}

	public String getName() {
		return m_strName;
	}

	public XoneDataObject getTarget() {
		return m_target;
	}
}
