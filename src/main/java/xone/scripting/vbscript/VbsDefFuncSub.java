/*
 * Represents a user-defined function or sub as a script whose body is a VbsFunctionBlock created
 * at the definition's code line. Execution writes a debug log entry with the name and file name
 * when a file name is set, then runs as an ordinary VbsScript.
 */
package xone.scripting.vbscript;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.utils.StringUtils;

public class VbsDefFuncSub extends VbsScript
{
	public VbsDefFuncSub(String Name, int CodeLine)
	{
		super( Name, CodeLine );
		m_name = Name;
		m_block = new VbsFunctionBlock(CodeLine);
	}
	  
	public VbsBlock getBlock()
	{
		return m_block;
	}
	
	/**
	 * Replaces the inherited function list with the given items in the same order; the caller's
	 * vector itself is not kept.
	 */
	void SetFunctions( Vector<ExecuteItem> Functions ) 
	{
		m_functions.removeAllElements();
		for( int i = 0; i < Functions.size(); i++ ) 
		{
			m_functions.addElement( Functions.elementAt(i) );
		}
	}
	  
	public String getName() 
	{ 
		return m_name; 
	}
	   
	void setName(String Name)
	{
		m_name = Name;
	}
	  
	public void Execute(IScriptRuntime Runtime) 
			throws Exception 
	{
		
		// The debug entry is written only when a non-empty file name was set.
		if( !StringUtils.IsEmptyString(m_strFileName) )
		{  
			Utils.DebugLog("XoneScript", "Entering function '" + getName() + "'\t\t" +
					"Filename: "  + getFilename() + "\n");
		}
		
		super.Execute( Runtime );
	}

	public String getFilename() 
	{
		return m_strFileName;
	}
	
	public void setFileName( String value ) 
	{
		m_strFileName = value;
	}
			
	  protected String m_strFileName;
	  
	  protected String m_name;
}
