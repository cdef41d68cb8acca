package xone.scripting.vbscript;

/**
 * One token read by VbsLexAnn: its kind (the numbers 1 to 71 that the lexer returns) and its text.
 * The lexer reloads the same instance for every token it reads.
 */
public class VbsToken
{
	private int m_nType;
	private String m_strValue;

	public VbsToken(int Type, String Value)
	{
		Load(Type, Value);
	}

	public void Load(int Type, String Value)
	{
		m_nType = Type;
		m_strValue = Value;
	}

	public int getType()
	{
		return m_nType;
	}

	public String getValue()
	{
		return m_strValue;
	}

	public String toString()
	{
		return m_strValue + ":" + m_nType;
	}
}
