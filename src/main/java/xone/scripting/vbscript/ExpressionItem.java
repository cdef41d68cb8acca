/*
 * Base class for script expression nodes: each node evaluates itself against a runtime for a given
 * purpose and can print itself indented for debugging.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.VbsNode;

public abstract class ExpressionItem
	extends VbsNode
{	
	public ExpressionItem(int CodeLine)
	{
		super(CodeLine);
	}
	
	public abstract Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception;
	public abstract void Dump(int TabCount);
		
	protected String GenerateLeader(int TabCount)
	{
		// Adds one tab per level, so a TabCount of 3 gives three tabs and zero or a negative count
		// gives an empty string.
		String strLeader = "";
		
		if(TabCount>0)
		{
			for(int i=0;;i++)
			{
				if(i<TabCount)
				{
					strLeader+="\t";
				}
				else
				{
					break;
				}
			}
		}
		return strLeader;
	}
}
