/*
 * Statement that turns off error checking in the current scope; VbsBlock then only registers
 * errors and continues with the next statement.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

public class VbsErrorDeactivate extends ExecuteItem {
  public VbsErrorDeactivate( int CodeLine ) 
  {
	  super( CodeLine );
  }

  public void Dump(int TabCount) 
  {
  }
  
  public void Execute( IScriptRuntime Runtime ) 
		  throws Exception 
  {
	  Runtime.getCurrentScope().DeactivateErrorCheck();
  }
}
// End VbsErrorDeactivate
