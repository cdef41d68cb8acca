/*
 * Runs a VBScript If statement. The parser sets the condition with SetExp and adds statements to
 * the Then and Else branches through AddThen and AddElse. Execute evaluates the condition once and
 * runs at most one branch. Dump prints the condition and both branches as an indented tree.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsIf extends ExecuteItem {
	
	protected ExpressionItem m_expression; 
	protected VbsBlock m_else = null;
	protected VbsBlock m_then = null;
	
	public VbsIf(int CodeLine){
		super(CodeLine);
	}
	
	void AddThen(ExecuteItem Block)
	{
		// The block is created only when its first statement arrives, so a branch with no
		// statements stays null and Execute skips it.
		if ( m_then == null )
			m_then = new VbsBlock(-1);
		m_then.Add(Block);
	}

	void AddElse(ExecuteItem Block)
	{
		if ( m_else == null )
			m_else = new VbsBlock(-1);
		m_else.Add(Block);
	}

	void SetExp(ExpressionItem Expression)
	{
		m_expression = Expression;
	}
	
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsIf<" + hashCode() + ">\r\n";
		System.out.print(strLog);
		
		// Children are printed two tab levels deeper so that they sit under the section labels,
		// which are one level deeper.
		if ( m_expression != null )
		{
			strLog = strLeader + "\tExpression:\r\n";
			System.out.print(strLog);
			m_expression.Dump(TabCount + 2);
		}

		if ( m_then != null )
		{
			strLog = strLeader + "\tThen:\r\n";
			System.out.print(strLog);
			m_then.Dump(TabCount + 2);
		}

		if ( m_else != null )
		{
			strLog = strLeader + "\tElse:\r\n";
			System.out.print(strLog);
			m_else.Dump(TabCount + 2);
		}
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Object tmpVal;
		// SetExp must have been called before Execute. A null result or an object result is
		// rejected before SafeToBool turns the value into a boolean.
		tmpVal = m_expression.Evaluate(Runtime,ItemPurpose.ITEM_PURPOSE_EVAL);
		if ( tmpVal == null )
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT","VBS Runtime Error. Condition evaluation gave no result."), -1,getCodeLine());
			
		if ( tmpVal instanceof IRuntimeObject )
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT","VBS Runtime Error. Condition expression should not evaluate to an object."), -1,getCodeLine());
		
		boolean b = NumberUtils.SafeToBool(tmpVal);
		// A true condition with no Then block does nothing, and a false condition with no Else
		// block does nothing as well.
		if ( b )
		{
			if ( m_then != null )
				m_then.Execute(Runtime);
		}
		else if ( m_else != null )
			m_else.Execute(Runtime);
	}

	VbsBlock getThen() {
		return this.m_then;
	}	
	
	VbsBlock getElse() {
		return this.m_else;
	}	
}
