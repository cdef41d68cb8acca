/*
 * Runs a post-test Do...Loop While: the body runs once before the condition is first evaluated,
 * then repeats while NumberUtils.SafeToBool of the condition is true. The loop registers itself as
 * the scope's break target and clears it on a normal end, on a null condition, and before raising
 * for an object condition.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsDoLoopWhile extends VbsDo
{
	public VbsDoLoopWhile( int CodeLine ) {
	  super( CodeLine );
	}

	public void Execute( IScriptRuntime Runtime ) throws Exception
	{
		Object condition;
		  
		Runtime.getCurrentScope().SetBreakTarget(this);
		  
		do 
		{ 
			// An exit signal leaves the loop at once; a break ends here only when this loop is the
			// break target, otherwise it is left for outer statements.
			m_body.Execute( Runtime );
		      
			if( Runtime.getCurrentScope().getExitSignaled() )
				return;
		      
			if( Runtime.getCurrentScope().getBreakSignaled() ) 
			{
				if( Runtime.getCurrentScope().getBreakTarget().equals(this) ) 
				{
					Runtime.getCurrentScope().BreakEnd();
					Runtime.getCurrentScope().SetBreakTarget(null);
				}
				
				return;
			}
		  
			// A null condition ends the loop quietly, and an object condition is an error.
			condition = m_expression.Evaluate( Runtime, ItemPurpose.ITEM_PURPOSE_EVAL );
			if( condition == null ) 
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				return;
			}
			if( condition instanceof IRuntimeObject ) 
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				throw new XoneScriptException("Error de ejecución. La expresión de control del lazo no puede ser un objeto.", -1, getCodeLine() );
			}
		} 
		while (NumberUtils.SafeToBool(condition));
		  
		// Normal end after the condition turned false.
		Runtime.getCurrentScope().SetBreakTarget(null);
	}

	public void Dump( int TabCount ) 
	{
		String strLog;
		String strLeader = GenerateLeader( TabCount );

		strLog = strLeader + "VbsDoLoopWhile<" + hashCode() + ">\r\n";
		System.out.print( strLog );

		super.Dump( TabCount + 1 );
	};
}

// End VbsDoLoopWhile
