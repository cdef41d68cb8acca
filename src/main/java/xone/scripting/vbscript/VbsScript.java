/*
 * Represents a whole parsed script module. Statements are appended to one body block, and declared
 * variables and function definitions are collected in two lists. Execute runs only the body block,
 * with debug log lines around it when a name is set. The variable and function lists are read by
 * other code through the getters, and Execute itself never touches them. Subclasses may replace
 * the body block, as the watch evaluator does.
 */
package xone.scripting.vbscript;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.utils.StringUtils;

public class VbsScript extends ExecuteItem
{
    protected VbsBlock m_block; 

    protected Vector<ExpressionItem> m_variables;
    protected Vector<ExecuteItem> m_functions;
    
    protected String m_strName;

	public VbsScript(String Name, int CodeLine)
	{
        super(CodeLine);
        
		m_block = new VbsBlock(CodeLine);
		m_variables = new Vector<ExpressionItem>();
		m_functions = new Vector<ExecuteItem>();	
		m_strName = Name;
        // An empty or null name falls back to the owner's module name, once an owner is set.
        if (StringUtils.IsEmptyString(m_strName) && m_owner != null){
            m_strName = m_owner.getModuleName();
        }
	}

	public void AddVar(String Name, int CodeLine)
	{
		m_variables.addElement(new VbsVar(Name, CodeLine));
	}
	
	public void AddVar(VbsVar Var)
	{
		m_variables.addElement(Var);
	}

	public void AddVars(Vector<ExpressionItem> List)
	{
		for (int i=0; i<List.size();i++){
			m_variables.addElement(List.elementAt(i));
		}
	}

    /**
     * Returns the live list, not a copy, so a caller adding to it changes this script's variables.
     */
    public Vector<ExpressionItem> getVariables(){
        return m_variables;
    }

    public Vector<ExecuteItem> getFunctions(){
        return m_functions;
    }
    
    @Override
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
        if (m_strName!=null){
            Utils.DebugLog("XoneScript", String.format("Entrada al modulo: %s",m_strName));
        }
        
		m_block.Execute(Runtime);

        if (m_strName!=null){
            Utils.DebugLog("XoneScript", String.format("Salida del m\u2014dulo: %s",m_strName));
        }
	}

	@Override
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader;
		strLog += "VbsScript<" + hashCode() + ">\r\n";

	    System.out.print(strLog);			
		
		// Each entry is cast to VbsDefFuncSub, so any other ExecuteItem placed in the list, for
		// example through AddFunctions, makes Dump throw.
		if (m_functions.size() > 0){
			String str = strLeader + "\tFunctions:\r\n"; 

		    System.out.print(str);			
			for (int i=0; i < m_functions.size();i++){
				VbsDefFuncSub fn = (VbsDefFuncSub)m_functions.elementAt(i);
				fn.Dump(TabCount + 2);
			}
		}
		
		if (m_block != null){
			String str = strLeader + "\tBlock:\r\n"; 

		    System.out.print(str);			
		    m_block.Dump(TabCount + 2);
		}
		
	}

	public void AddBody(ExecuteItem Line)
	{
		m_block.Add(Line);
	}

	public void AddFunctions(Hashtable<String, ExecuteItem> List)
	{
        // Hashtable enumeration order is unspecified, so functions arrive in no fixed order; the
        // keys are dropped and only the values are kept.
        Enumeration<String> e = List.keys();
        
        while (e.hasMoreElements()) 
        {
            String strKey = e.nextElement();
            m_functions.addElement(List.get(strKey));
        }
       } 

	public void AddFunction(VbsDefFuncSub Function)
	{
		m_functions.addElement(Function);
	}

	public String getModuleName() {
		return m_strName;
	} 


}
