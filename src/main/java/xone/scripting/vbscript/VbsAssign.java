/*
 * Carries out a script assignment. It first resolves the left expression to a runtime object, then
 * evaluates the right expression. The value is stored through IAssignable.AssignValue when the
 * target supports it; otherwise the target's default method is invoked with the value as its only
 * argument. A plain variable on the left is looked up for assignment and created if it is not
 * found, so assigning to an undeclared name declares it.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsAssign extends ExecuteItem
{
	public VbsAssign(int CodeLine) 
	{
		super(CodeLine);
	}

	public void SetRExp( ExpressionItem Expression ) 
	{
		m_rightExp = Expression;
	}

	public ExpressionItem GetRExp() 
	{
		return m_rightExp;
	}

	public void SetLExp( ExpressionItem Expression ) 
	{
		m_leftExp = Expression;
	}
	  
	public ExpressionItem GetLExp() 
	{
		return m_leftExp;
	}
	
	/**
	 * Returns null only when a non-variable left expression evaluates to null; Execute turns that
	 * case into the "not an lvalue" error.
	 */
	protected IRuntimeObject GetLeftExpression( IScriptRuntime Runtime ) 
			throws Exception
	{
		IRuntimeObject lval = null;
		Object tmpVal;
		
		if( m_leftExp == null )
			throw new XoneScriptException( Runtime.GetMessage("SYS_MSG_VBS_MISSINGLVALUE", "VBS Runtime Error. Missing lvalue in expression."), -1, getCodeLine() );
		
		if( m_leftExp instanceof VbsVar )
		{
			VbsVar tmpVar = (VbsVar)m_leftExp;
			
			String str= tmpVar.GetName();
			
			// Lookup with assign purpose; when nothing is found the name is added and looked up
			// again, and a second miss raises "cannot create variable".
			lval = Runtime.GetNamedItem( str, ItemPurpose.ITEM_PURPOSE_ASSIGN );
			if( lval == null )
			{
				// Null dimensions create a scalar, the same value VbsDim passes for names that are
				// not arrays.
				Runtime.AddVariable( str,  null );
				
				lval = Runtime.GetNamedItem( str, ItemPurpose.ITEM_PURPOSE_ASSIGN );
				
				if( lval == null )
				{
					String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTCREATEVAR", "VBS Runtime Error. Cannot create variable '{0}'.");
					sb = sb.replace( "{0}", tmpVar.GetName() );
					throw new XoneScriptException( sb, -1, getCodeLine() );
				}
			}
		}
		else
		{
			// Any other left expression, such as a member or indexed access, must evaluate to an
			// IRuntimeObject to be a target.
			tmpVal = m_leftExp.Evaluate( Runtime, ItemPurpose.ITEM_PURPOSE_ASSIGN );
			
			if( tmpVal != null )
			{
				if (!(tmpVal instanceof IRuntimeObject) )
					throw new XoneScriptException( Runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, getCodeLine() );
					
				lval = (IRuntimeObject)tmpVal;
			}
		}

		return lval;
	}

	public ExpressionItem getLeftExpression()
	{
		return m_leftExp;
	}
	
	public ExpressionItem getRightExpression()
	{
		return m_rightExp; 
	}
	
	// IExecutable
	public void Dump(int TabCount) 
	{
	    String str = "";
	    String strLeader = GenerateLeader( TabCount );
	    String strLog = strLeader + "CVbsAssign<" + hashCode() + ">\r\n";
	    
	    System.out.print( strLog );
	    if( m_leftExp != null ) 
	    {
	    	str = strLeader + "\tLeft Exp:\r\n";
	    	System.out.print(str);

	    	m_leftExp.Dump( TabCount + 2 );
	    }
	    if( m_rightExp != null ) 
	    {
	    	str = strLeader + "\tRight Exp:\r\n";
	    	System.out.print(str);
	    	m_rightExp.Dump( TabCount + 2 );
	    }
	}

	public void Execute( IScriptRuntime Runtime ) throws Exception
	{
		IRuntimeObject lval = GetLeftExpression( Runtime );
		
		if( lval == null )
			throw new XoneScriptException( Runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, getCodeLine() );
		
		// The right side is evaluated only after the target is resolved, so an invalid target
		// raises before any right-hand side effects run.
		Object value = m_rightExp.Evaluate( Runtime, ItemPurpose.ITEM_PURPOSE_EVAL );
		
	    if (lval instanceof IAssignable) 
	    {
	    	IAssignable ias = (IAssignable) lval;
	    	ias.AssignValue(value);
	    } 
	    else 
	    {
	    	// Targets that are not IAssignable receive the value through their default method; an
	    	// empty default method name means the object cannot be assigned to.
	    	String strDefaultMethod = lval.getDefaultMethod();
	    	
	    	if( StringUtils.IsEmptyString(strDefaultMethod) )
	    		throw new XoneScriptException( Runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, getCodeLine() );
	    	// Argument count 1 matches the one-element array that holds the assigned value.
	    	lval.Invoke( strDefaultMethod, 1, new Object[] { value } );
	    }
	}
	
	protected ExpressionItem m_leftExp;
	protected ExpressionItem m_rightExp;
}
