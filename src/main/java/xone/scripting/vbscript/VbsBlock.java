/*
 * Runs a sequence of statements in order and stops early when the current scope signals an exit or
 * a break. It works with an attached debugger to pause on breakpoints and to report instruction
 * progress. Errors from each statement are registered with the runtime and rethrown only when the
 * scope's error check is on; when it is off, execution continues at the next line. A non-breakable
 * block may take the debugger's current-block slot for its run and clears it again on every return
 * path.
 */
package xone.scripting.vbscript;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDebugger;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsBlock extends ExecuteItem 
{
	public VbsBlock(int CodeLine)
	{
		super(CodeLine);
		m_lines = new Vector<ExecuteItem>();
		m_bDebuggable = true;
		// New blocks are both debuggable and breakable until setBreakable changes the latter.
		m_bBreakable = true;
	}

	public boolean getBreakable()
	{
		return m_bBreakable;
	}

	public void setBreakable(boolean value)
	{
		m_bBreakable = value; 
	}

	public void Add( ExecuteItem Line ) 
	{
		// Null statements are dropped, so parsers can pass optional items without checking.
		if( Line != null ) 
		{
			m_lines.addElement( Line );
		}
	}

	public void Clear() 
	{
		m_lines.removeAllElements();
	}

	// IExecutable
	public void Dump(int TabCount) 
	{
		String str = "";
		String strLeader = GenerateLeader( TabCount );
		String strLog = strLeader + "CVbsBlock<" + hashCode() + ">\r\n";
			    
		System.out.print( strLog );
		if( m_lines.size() > 0 ) 
		{
			str = strLeader + "\tLines:\r\n";
			System.out.print(str);
			for( int i = 0; i < m_lines.size(); i++ ) 
			{
				ExecuteItem item = m_lines.elementAt( i );
		        	
				item.Dump( TabCount + 2 );
			}
		}
	}
		
	public void Execute( IScriptRuntime Runtime ) 
			throws Exception 
	{
		boolean bRestore = false;
		IDebugger debugger = null;
		ExecuteItem item; 

		// The current script is cast to VbsScript; its module name keys the breakpoint lookup, and
		// an empty name disables breakpoints for this block.
		VbsScript scp = (VbsScript)Runtime.getCurrentScope().getCurrentScript();
		String strModule = scp.getModuleName();
        
        if( m_bDebuggable )
			        
			debugger = Runtime.getDebugger();
        
        boolean bBreak;
        
        // A breakable block reports completion unless the debugger's current block is a different
        // block. A non-breakable block follows the propagate-break flag. When it is not
        // propagating and no block is current, it claims the slot and sets bRestore so the slot is
        // released on exit.
        if( debugger != null )
        {
        	bBreak = true;
          
            Object oCurrentBlock = debugger.getCurrentBlock();
          
            if( m_bBreakable ) 
            {
            	if( oCurrentBlock != null ) 
            	{
    			    VbsBlock b = (VbsBlock)oCurrentBlock;
    			    if( !b.equals(this) )
    			        bBreak = false;
            	}
            } 
            else
            {
                bBreak = debugger.getPropagateBreak();
                if( !bBreak && oCurrentBlock == null ) 
                {
        				debugger.setCurrentBlock(this);
            			bRestore = true;
            	}        
            }
        
            if( bBreak )
            	debugger.InstructionCompleted();
        }
        
	    for (int i = 0; i < m_lines.size(); i++) 
	    {
	    	item = m_lines.elementAt(i);
	    	        
	          // Signals are checked before each statement. Only the block named as the exit or
	          // break target completes the signal; other blocks return and leave it set for their
	          // enclosing blocks.
	          if( Runtime.getCurrentScope().getExitSignaled() ) 
	          {
	        	  if( Runtime.getCurrentScope().getExitTarget().equals(this) )
	        		  Runtime.getCurrentScope().ExitComplete();
	        	  
	      		  if( bRestore ) 
	      			  if( debugger != null ) 
	      				  debugger.setCurrentBlock(null);	  
	      		  
	              return;
	          }
	          else if( Runtime.getCurrentScope().getBreakSignaled() ) 
	          {
	        	  if( Runtime.getCurrentScope().getBreakTarget().equals(this) )
	        		  Runtime.getCurrentScope().BreakEnd();
	              
	      		  if( bRestore ) 
	      			  if( debugger != null ) 
	      				  debugger.setCurrentBlock(null);
	              
		          return;
	          }
	          else 
	          {
	            // The code line is set before the breakpoint check because CheckBreakpoint reads
	            // it back from the runtime.
	            Runtime.setCurrentCodeLine(item.getCodeLine());
	        
	            // The debugger is fetched again for each statement, so one attached or detached
	            // during the run takes effect at the next line.
	            if( m_bDebuggable ) 
			        debugger = Runtime.getDebugger();
	            
	            boolean bReportComplete = false;        
			        
	            if( debugger != null )
	            { 
	  		        // A new breakpoint is tested only when no pause is already pending.
	  		        if( !debugger.getBreakPending() ) 
			          {
				          if( !StringUtils.IsEmptyString(strModule) )
				        	  if( debugger.CheckBreakpoint(strModule, Runtime.getCurrentCodeLine()) )
				        		  debugger.Break( debugger.getPropagateBreak() );
			          }
	    		
			          if( debugger.getBreakPending() ) 
			          {
			        	  debugger.InstructionReady();
			        
			        	  // Polls every 100 ms until the pause is released; a detached debugger or
			        	  // an interrupt also ends the wait.
			        	  while( debugger.getBreakPending() ) 
			        	  {
			        		  try {
									Thread.sleep(100);

									debugger = Runtime.getDebugger();
									
									if( debugger == null )
										break;

			        		  } catch (InterruptedException e) {
			        			  break;
							}
			        	  }
			        
		            	// Only statements that actually paused report InstructionCompleted after
		            	// they run.
		            	bReportComplete = true;
		            }
	            }
	        	
	            Utils.DebugLog("XoneScript", item.getLine());
			        
	            try
	            {
	            	item.Execute( Runtime );
		        
	            	if( (debugger != null) && bReportComplete )
	            		debugger.InstructionCompleted();
	            }
	            catch( XoneScriptException se )
	            {
	            	Runtime.RegisterError( se.getCode(), se.getMessage() );

	            	if( Runtime.getCurrentScope().getErrorCheck() )
	            		throw se;
	            }
	            catch( Exception e )
	            {
	            	String sMessage = e.getMessage(); 
	            	
	            	// Exceptions without a message still register a readable error, and the stack
	            	// trace is printed to keep the details.
	            	if( sMessage == null ) 
	            	{
						sMessage = "Error, check stack trace for details";
						e.printStackTrace();
	            	}
	            	
	            	Runtime.RegisterError( -1, sMessage );
	            	
	            	if( Runtime.getCurrentScope().getErrorCheck() )
	            		throw e;
	            }
	          } 
	    } 
	    
	    if( bRestore ) 
	      if( debugger != null )
	            debugger.setCurrentBlock(null);
	    
	    // A code line of -1 marks that no statement of this block is running once it finishes
	    // normally.
	    Runtime.setCurrentCodeLine(-1);
	}
		
	protected Vector<ExecuteItem> m_lines;
	
	protected boolean m_bDebuggable;
	
	protected boolean m_bBreakable;
}
