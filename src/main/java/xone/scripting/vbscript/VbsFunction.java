/*
 * Function-call expression item that yields a return value; VbsExpression pops its arguments from
 * the evaluation stack, and this class adds a parameter copy and a dump to the inherited
 * behaviour.
 */
package xone.scripting.vbscript;

import java.util.Vector;

/***********************************************************************
 * VbsFunction items are used to invoke a function with return value.
 ***********************************************************************/

public class VbsFunction extends VbsArrayFunctionMethod
{
    public VbsFunction(String Name, int ParamsCount, int CodeLine)
    {
        super(Name, ParamsCount, CodeLine);
    }

    /**
     * Replaces the held parameter expressions with Source's, in order; the items are shared with
     * Source, not copied.
     */
    public void CopyExpParams(Vector<ExpressionItem> Source)
    {
        m_expParams.removeAllElements();
        for (int i = 0; i < Source.size(); i++)
            m_expParams.addElement(Source.elementAt(i));
    }

    public void Dump(int TabCount)
    {
        String strLeader = GenerateLeader(TabCount);

        String strLog = strLeader + "VbsFunction<" + hashCode() + ">\r\n";
        System.out.print(strLog);

        super.Dump(TabCount + 1);
    }
}
