/*
 * Runs a While loop. The condition is checked before each pass of the body, and the loop registers
 * itself as the current scope's break target so that an exit or break signalled inside the body
 * ends it. Each condition result is unwrapped from a VbsVariant and must be neither null nor a
 * runtime object before it is turned into a boolean; otherwise a script error is raised. On every
 * way out, whether normal end, signal or exception, the scope's break target is set to null.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsWhile extends ExecuteItem
{
	protected ExpressionItem m_expression;
	protected VbsBlock m_body;

	public VbsWhile(int CodeLine)
	{
        super(CodeLine);
        
		// The body block is given the line after this statement's own line.
		m_body = new VbsBlock(CodeLine + 1);
	}	
	
	@Override
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		
		String strLog = strLeader;
		strLog += "VbsWhile<" + this.hashCode() + ">\r\n";

	    System.out.print(strLog);			

	    if (m_expression != null){
	    	strLog = strLeader + "\tExpression:\r\n";
		    System.out.print(strLog);			
			m_expression.Dump(TabCount + 2);
	    }
		
		if (m_body != null){
			strLog = strLeader + "\tCode:\r\n";
		    System.out.print(strLog);			

		    m_body.Dump(TabCount + 2);

		}
	}

    @Override
	public void Execute(IScriptRuntime Runtime) throws Exception
	{

        if (m_expression==null){
            throw new XoneScriptException(
            		Runtime.GetMessage("SYS_MSG_VBS_MISSINGEVALEXPR","VBS Runtime Error. Missing evaluation expression.")
            		, -1, this.getCodeLine());
        }

        // This first check runs before the break target is set, so an error here leaves the
        // scope's break target untouched.
        Object tmpVal = m_expression.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);

        if (tmpVal==null){
            throw new XoneScriptException(
            		Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT","VBS Runtime Error. Condition evaluation gave no result.")
            		, -1, this.getCodeLine());
        }

        if (tmpVal instanceof VbsVariant){
            tmpVal = ((VbsVariant)tmpVal).getValue();
        }

        if (tmpVal == null){
            throw new XoneScriptException(
                    Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT","VBS Runtime Error. Condition evaluation gave no result.")
                    , -1, this.getCodeLine());
        }

        if (tmpVal instanceof IRuntimeObject){
            throw new XoneScriptException(
                    Runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT","VBS Runtime Error. Condition expression should not evaluate to an object.")
                    , -1, this.getCodeLine());
        }

        // A condition that is false on entry skips the body entirely, though the break target is
        // still set and then cleared.
        boolean bCondition = NumberUtils.SafeToBool(tmpVal);

        Runtime.getCurrentScope().SetBreakTarget(this);

        try{
            
            while (bCondition){
                m_body.Execute(Runtime);

                // An exit signal returns without calling BreakEnd, so the exit signal is not
                // cleared here.
                if (Runtime.getCurrentScope().getExitSignaled()){
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    return;
                }

                if (Runtime.getCurrentScope().getBreakSignaled()){
                    // Only a break aimed at this loop is ended here. A break aimed at another
                    // target stays signalled so outer code still sees it, while this loop stops
                    // anyway.
                    if (Runtime.getCurrentScope().getBreakTarget().equals(this)){
                        Runtime.getCurrentScope().BreakEnd();
                    }

                    Runtime.getCurrentScope().SetBreakTarget(null);
                    return;
                }

                tmpVal = m_expression.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);

                // The condition is rechecked after each pass with the same three checks as before
                // the loop, each clearing the break target before throwing.
                if (tmpVal == null){
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException(
                            Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT","VBS Runtime Error. Condition evaluation gave no result.")
                            , -1, this.getCodeLine());
                }

                if (tmpVal instanceof VbsVariant){
                    tmpVal = ((VbsVariant)tmpVal).getValue();
                }

                if (tmpVal == null){
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException(
                            Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT","VBS Runtime Error. Condition evaluation gave no result.")
                            , -1, this.getCodeLine());
                }

                if (tmpVal instanceof IRuntimeObject){
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException(
                            Runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT","VBS Runtime Error. Condition expression should not evaluate to an object.")
                            , -1, this.getCodeLine());
                }

                bCondition = NumberUtils.SafeToBool(tmpVal);
            }
        }catch (Exception e){
        	Runtime.getCurrentScope().SetBreakTarget(null);
            throw e;
        }
        Runtime.getCurrentScope().SetBreakTarget(null);
	}

	public void SetExpression(ExpressionItem Expression)
	{
		this.m_expression = Expression;
	}
	
	public void AddBody(ExecuteItem Body)
	{
		this.m_body.Add(Body);
	}
	
}
