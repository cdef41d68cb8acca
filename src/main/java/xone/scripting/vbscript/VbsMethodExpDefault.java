package xone.scripting.vbscript;

/**
 * A call of the default member on the result of another member or call, as the second list in
 * a.b(1)(2). Its object is the item that produces that result. VbsExpression also renames it to a
 * member that needs parameters when that member was first read without any.
 */
public class VbsMethodExpDefault extends VbsMethodExp
{
	public static final String DEFAULT_METHOD = "##xoneMethodDefault##";

	public VbsMethodExpDefault(ExpressionItem HostObject, int ParamsCount, int CodeLine)
	{
		super(DEFAULT_METHOD, ParamsCount, HostObject, CodeLine);
	}

	@Override
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		System.out.print(strLeader + "VbsMethodExpDefault<" + hashCode() + "> Name: " + m_name + " Params: " + m_nParams + "\r\n");
	}
}
