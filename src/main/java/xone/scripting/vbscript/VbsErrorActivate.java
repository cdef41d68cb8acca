/*
 * Statement that turns on error checking in the current scope, so VbsBlock rethrows later
 * statement errors after registering them.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

public class VbsErrorActivate extends ExecuteItem {
  public VbsErrorActivate( int CodeLine ) 
  {
	  super( CodeLine );
  }

  public void Dump(int TabCount) 
  {
  }
  
  public void Execute( IScriptRuntime Runtime  ) 
		  throws Exception 
  {
	  Runtime.getCurrentScope().ActivateErrorCheck();
  }
}

// End VbsErrorActivate
