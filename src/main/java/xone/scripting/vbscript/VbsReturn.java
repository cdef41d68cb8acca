/*
 * Represents a Return statement. Execute exits the current scope through the runtime. Dump prints
 * the node and, when present, its return expression under it.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

public class VbsReturn extends ExecuteItem {
	
	protected ExpressionItem m_retVal;
	
	public VbsReturn(ExpressionItem Expression, int CodeLine)
	{
		super(CodeLine);
		m_retVal = Expression;
	}
	
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		
		String strLog = strLeader + "VbsReturn<" + hashCode() + ">\r\n";
		System.out.print(strLog);
		
		if ( m_retVal != null )
			m_retVal.Dump(TabCount + 2);
	}

	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().Exit();
	}
}
