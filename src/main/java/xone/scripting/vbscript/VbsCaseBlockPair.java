package xone.scripting.vbscript;

/**
 * One Case of a Select Case: the value to match and the code run on a match.
 */
public class VbsCaseBlockPair
{
	public ExpressionItem m_exp;
	public VbsBlock m_code;

	public VbsCaseBlockPair(ExpressionItem Expression, VbsBlock Code)
	{
		m_exp = Expression;
		m_code = Code;
	}
}
