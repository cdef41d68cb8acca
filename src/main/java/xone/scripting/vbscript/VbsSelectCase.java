/*
 * Runs a Select Case statement. The selector expression is evaluated once, then each case
 * expression is evaluated in the order AddCase added it until one equals the selector, and the
 * block paired with that first match runs; if none matches, the Case Else block runs when one was
 * set. Both sides are unwrapped the same way before comparing: a VbsVariant gives its value, and a
 * readable runtime object gives its value.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;

public class VbsSelectCase extends ExecuteItem
{
	protected VbsBlock m_Default;
	protected ExpressionItem m_caseExp;
	protected Vector<VbsCaseBlockPair> m_cases;

	public VbsSelectCase(int CodeLine)
	{
        super(CodeLine);

		m_cases = new Vector<VbsCaseBlockPair>();
	}	
	
	@Override
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		
		String strLog = strLeader;
		strLog += "VbsSelectCase<" + this.hashCode() + ">\r\n";

	    System.out.print(strLog);			

	    if (m_caseExp != null){
	    	strLog = strLeader + "\tExpression:\r\n";
		    System.out.print(strLog);			
			m_caseExp.Dump(TabCount + 2);
	    }

		if (m_cases.size() > 0){

			for (int i=0; i < m_cases.size(); i++){				
				VbsCaseBlockPair pair = m_cases.elementAt(i);
				
				strLog = "\tCase:\r\n" + strLeader + "Expression:\r\n";
			    System.out.print(strLog);			

				pair.m_exp.Dump(TabCount + 2);
				
				pair.m_code.Dump(TabCount + 2);

			}
		}
		
		if (m_Default != null){
			strLog = strLeader + "\tCase Else:\r\n";
		    System.out.print(strLog);			

		    m_Default.Dump(TabCount + 2);

		}
	}

	@Override
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		// Starts as the default block, which may be null, so no match and no Case Else means
		// nothing runs.
		VbsBlock code = m_Default;

		// setCaseExp must have been called first; a null selector expression throws here.
		Object exp = m_caseExp.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);

		if (exp instanceof VbsVariant){
			exp = ((VbsVariant)exp).getValue();
		}

	    if (exp instanceof IRuntimeObject) 
	    {	
	    	if (exp instanceof IReadable)
	    	{
	    		IReadable ird = (IReadable) exp;
	    		exp = ird.getValue();
	    	}
	    }

	    // Cases after the first match are never evaluated, so side effects in their expressions
	    // happen only up to the matching case. Strings compare case-sensitively: selector "b" does
	    // not match case "B", and Integer 1 does not match String "1".
	    for (int i=0; i < m_cases.size(); i++){				
			VbsCaseBlockPair pair = m_cases.elementAt(i);				
			Object caseExp = pair.m_exp.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);

			if (caseExp instanceof VbsVariant){
				caseExp = ((VbsVariant)caseExp).getValue();
			}

		    if (caseExp instanceof IRuntimeObject) 
		    {	
		    	if (caseExp instanceof IReadable)
		    	{
		    		IReadable ird = (IReadable) caseExp;
		    		caseExp = ird.getValue();
		    	}
		    }

            // Comparison uses Java equals on the case value, numbers by their value (Integer 1
            // matches Long 1 and Double 1.0); an Empty case value matches an Empty value.
            if ((caseExp == null ? exp == null : caseExp.equals(exp)) || (caseExp instanceof Number && exp instanceof Number && ((Number)caseExp).doubleValue() == ((Number)exp).doubleValue())){
                code = pair.m_code;
                break;
            }
	    }
		
		if (code!=null){
            code.Execute(Runtime);
        }

	}

	public void setCaseExp(ExpressionItem Expression)
	{
		this.m_caseExp = Expression;
	}
	
	public void setDefaultCase(VbsBlock value)
	{
		this.m_Default = value;
	}

	public VbsBlock GetDefaultCase()
	{
		return this.m_Default;
	}

	public void AddCase(ExpressionItem Expression, VbsBlock Code)
	{
		m_cases.addElement(new VbsCaseBlockPair(Expression, Code));
	}

}
