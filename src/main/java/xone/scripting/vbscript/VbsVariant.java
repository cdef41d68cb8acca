/*
 * Holds one constant value as an expression: Evaluate returns the stored value unchanged, and
 * other items unwrap it through getValue. The value may be null, as with the CodeLine-only
 * constructor.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

public class VbsVariant extends ExpressionItem {

    private Object m_vval;

    public VbsVariant(Object Value, int CodeLine) {
        super(CodeLine);

        this.m_vval = Value;
    }

    public VbsVariant(int CodeLine) {
        super(CodeLine);
    }

    VbsVariant(boolean Value, int CodeLine) {
        super(CodeLine);
        m_vval = new Boolean(Value);
    }

    VbsVariant(int Value, int CodeLine) {
        super(CodeLine);
        m_vval = new Integer(Value);
    }

    VbsVariant(double Value, int CodeLine) {
        super(CodeLine);
        m_vval = new Double(Value);
    }

    @Override
    public void Dump(int TabCount) {
        String strLeader = GenerateLeader(TabCount);
        String strLog = strLeader;
        strLog += "VbsVariant<" + this.hashCode() + ">\r\n";

        String str;

        if (this.m_vval == null) {
            str = strLeader + " Value: NULL\r\n";
        } else {
            // Prints the value's hash code, not the value itself.
            str = strLeader + " Value: " + this.m_vval.hashCode() + "\r\n";
        }

        strLog += str;

        System.out.print(strLog);

    }

    @Override
    public Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception{
        return m_vval;
    }

    public void setValue(Object value){
        m_vval = value;
    }

    public Object getValue(){
        return m_vval;
    }

    @Override
    public boolean equals(Object value){
        // Compares the stored value with the argument directly, so a variant holding Integer 5
        // equals Integer 5 itself.
        return m_vval==null?value==null:m_vval.equals(value);
    }
}
