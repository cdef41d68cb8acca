package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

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
		Runtime.getCurrentScope().BreakInit();
	}

	protected ExecuteItem m_destination;
}
