package xone.scripting.vbscript;

/**************************************************************************************************************
 * Used to invoke object methods which don't return a value.
 * Examples:
 * object.Method1
 * Object.Method1 param1, param2
 * Method1()
 * Method1 param1, param2
 **************************************************************************************************************/

public class VbsFunctionSub extends VbsFunctionSubMethod
{
    public VbsFunctionSub(String Name, int ParamCount, int CodeLine)
    {
        super(Name, ParamCount, CodeLine);
    }

    /**
     * Builds a new function item with the same name, parameter count and code line. Parameter
     * expressions are not carried over.
     */
    public VbsFunction GetFunction()
    {
        return new VbsFunction(m_name, m_nParams, codeLine);
    }

    public void Dump(int TabCount)
    {
        String strLeader = GenerateLeader(TabCount);

        String strLog = strLeader + "VbsFunctionSub<" + hashCode() + ">\r\n";
        System.out.print(strLog);
        super.Dump(TabCount + 1);
    }
}
