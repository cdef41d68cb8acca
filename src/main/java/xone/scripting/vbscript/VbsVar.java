/*
 * Evaluates a variable reference by name: it asks the runtime for the named item and, when that
 * item is readable, returns its current value with any VbsVariant wrapper removed.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ItemPurpose;

public class VbsVar extends ExpressionItem
{
    protected String m_name;

    public VbsVar(int Dimensions, String Name, int CodeLine)  
    {
        super(CodeLine);

        this.m_name = Name;
    }

    public VbsVar(String Name, int CodeLine)
    {
        super(CodeLine);
        
        this.m_name = Name;
    }
    
    @Override
    public void Dump(int TabCount)
    {
        String strLeader = GenerateLeader(TabCount);
        String strLog = strLeader + "VbsVar<" + this.hashCode() + "> Name: " + GetName() + "\r\n";

        System.out.print(strLog);
    }

    @Override
    public Object Evaluate(IScriptRuntime Runtime,int Purpose) throws Exception
    {
        Object result;
        
        // Que variable estamos buscando?
        result = Runtime.GetNamedItem(GetName(), ItemPurpose.ITEM_PURPOSE_EVAL);

        if (result == null){
            result = null;
        }else{
            // Se trata de una variable, hay que evaluarla
            if (result instanceof IReadable){
                IReadable gv = (IReadable)result;
                result = gv.getValue();

                if (result instanceof VbsVariant){
                    result = ((VbsVariant)result).getValue();
                }            
            }
        }

        return result;
    }

    public String GetName() {
        return m_name;
    }

    /**
     * Changes which item later evaluations look up.
     */
    public void setName(String value)
    {
        m_name = value;
    }
}
