package xone.runtime.core;

/**
 * The outcome of a validation rule, and the corrected value a rule may offer.
 */
public class XoneRuleResult {

	private boolean m_bRuleResult;
	private String m_strCorrectValue;

	public XoneRuleResult() {
		m_bRuleResult = true;
		m_strCorrectValue = null;
	}

	public boolean getRuleResult() {
		return m_bRuleResult;
	}

	public void setRuleResult(boolean value) {
		m_bRuleResult = value;
	}

	public String getCorrectValue() {
		return m_strCorrectValue;
	}

	public void setCorrectValue(String value) {
		m_strCorrectValue = value;
	}

	/**
	 * Turns a pass into a failure and back.
	 */
	public void negate() {
		m_bRuleResult = !m_bRuleResult;
	}
}
