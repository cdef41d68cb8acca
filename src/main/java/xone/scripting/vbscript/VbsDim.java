/*
 * Declares variables at run time in the current scope, in the order they were added. A name
 * already declared in the current scope raises "already declared", while a name found only in
 * another scope is shadowed by the new declaration. Array declarations pass a copy of their
 * dimension sizes, and scalars pass null. An error on a later name leaves the earlier names
 * declared.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;

public class VbsDim extends ExecuteItem 
{
	public VbsDim(int CodeLine)
	{
		super( CodeLine );
		
		m_vars = new Vector<VbsVar>();
	}

	void AddVar( VbsVar Variable ) 
	{
		m_vars.addElement( Variable );
	}

	public void Dump(int TabCount) 
	{
		String str = "";
		String strLeader = GenerateLeader( TabCount );
	    
		String strLog = 
		        strLeader + "CVbsDim<" + hashCode() + ">\r\n";
	    
		System.out.print(strLog);
	    if( m_vars.size() > 0 ) 
	    {
	    	str = strLeader + "\tVars:\r\n";
	    	System.out.print( str );
	    	for (int i = 0; i < m_vars.size(); i++)
	    	{
	    		VbsVar var = m_vars.elementAt(i);
	    		
	    		var.Dump( TabCount + 2 );
	    	}
	    }
	}
	
	public void Execute( IScriptRuntime Runtime ) throws Exception
	{
		IRuntimeObject variable;
		
		for( int i = 0; i < m_vars.size(); i++ )
		{
			VbsVar v = m_vars.elementAt(i);

			// The lookup can find a variable from an enclosing scope, so the scope comparison
			// below decides whether it is a real redeclaration.
			variable = Runtime.GetNamedItem( v.GetName(), ItemPurpose.ITEM_PURPOSE_EVAL );
			
			if( variable != null && variable.getScope().equals(Runtime.getCurrentScope()) )
			{
				String sb = Runtime.GetMessage("SYS_MSG_VBS_ALREADYDECLARED", "VBS Runtime Error. Variable '{0}' is already declared.");
				sb = sb.replace( "{0}" , v.GetName());
				throw new XoneScriptException( sb, -1, getCodeLine() );
			}
			
			int[] dimensions = null;
			
			if( v instanceof VbsDefArray )
			{
				VbsDefArray va = (VbsDefArray)v;
				// For example, dimensions {3, 4} are copied into a new two-element array before
				// AddVariable receives them.
				dimensions = new int[va.getDimensions().length];
				
				for( int j=0; j < dimensions.length; j++ )
					dimensions[j] = va.getDimensions()[j];
			}
			
			Runtime.AddVariable( v.GetName() , dimensions );
		}
	}

	protected Vector<VbsVar> m_vars;
}
