package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeScope;

/**
 * An Exit statement starts a break on the current scope. Blocks and loops then return until the
 * item set as break target ends it.
 */
public class VbsExit extends ExecuteItem 
{
	public VbsExit(int CodeLine) 
	{
	  super(CodeLine);
	}

	ExecuteItem GetDestination() 
	{
	  return m_destination;
	}

	void SetDestination(ExecuteItem Destination) 
	{
	  m_destination = Destination;
	}

	public void Dump(int TabCount) 
	{
		String strLog;
		String strLeader = GenerateLeader(TabCount);

		strLog = strLeader + "VbsExit<" + hashCode() + ">\r\n";
		System.out.print(strLog);
	}
	
	public void Execute( IScriptRuntime Runtime )
			throws Exception 
	{
		// The loops inside the destination give their break targets to it, so that each of them
		// passes the break on and the destination ends it (Exit For inside a Do inside a For).
		IRuntimeScope scope = Runtime.getCurrentScope();
		int n = 0;
		for (; m_destination != null && scope.getBreakTarget() != null && !scope.getBreakTarget().equals(m_destination); n++)
			scope.SetBreakTarget(null);
		for (; n > 0; n--)
			scope.SetBreakTarget(m_destination);
		scope.BreakInit();
	}

	protected ExecuteItem m_destination;
}
