/*
 * Runs a pre-test Do While...Loop: the condition is evaluated before each pass, so a false first
 * condition skips the body entirely. The loop registers itself as the scope's break target. It
 * clears the target when the condition is null or false, when this loop ends a break aimed at it,
 * and before raising for an object condition.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsDoWhileLoop extends VbsDo {
	public VbsDoWhileLoop( int CodeLine ) {
	  super( CodeLine );
	}

	public void Execute( IScriptRuntime Runtime  ) 
			throws Exception 
	{
		Object condition;
		
		Runtime.getCurrentScope().SetBreakTarget(this);
		
		do 
		{
			condition = m_expression.Evaluate( Runtime, ItemPurpose.ITEM_PURPOSE_EVAL );
	      
			// A null condition ends the loop quietly instead of raising.
			if( condition == null ) 
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				return;
			}
	      
			if( condition instanceof IRuntimeObject ) 
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				throw new XoneScriptException( Runtime.GetMessage("SYS_MSG_VBS_LOOPVARNOTOBJECT", "VBS Runtime Error. Loop control expression cannot be an object."), -1, getCodeLine() );
			}
	      
			// The condition is converted with NumberUtils.SafeToBool; a false result ends the loop
			// before the body runs.
			if( !NumberUtils.SafeToBool(condition))
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				return;
			}
	      
			m_body.Execute( Runtime );
	      
			// After each pass an exit signal returns at once, and a break is ended here only when
			// this loop is its target; otherwise the signal is left for outer statements.
			if( Runtime.getCurrentScope().getExitSignaled() ) 
				return;
	        else if( Runtime.getCurrentScope().getBreakSignaled() ) 
	        {
	        	if( Runtime.getCurrentScope().getBreakTarget().equals(this) ) 
	        	{
	        		Runtime.getCurrentScope().BreakEnd();
	        		Runtime.getCurrentScope().SetBreakTarget(null);
	        	}
	        	
	        	return;
	        }
	    } while (true);
	}
	
	  public void Dump( int TabCount ) 
	    {
	    	String strLog;
	    	String strLeader = GenerateLeader( TabCount );

	    	strLog = strLeader + "VbsDoWhileLoop<" + hashCode() + ">\r\n";
	    	System.out.print( strLog );

	    	super.Dump( TabCount + 1 );
	    };

	  }

// End VbsDoWhileLoop
