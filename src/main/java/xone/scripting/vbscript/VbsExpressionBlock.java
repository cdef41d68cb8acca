package xone.scripting.vbscript;

/**
 * The block of a debugger watch (VbsWatchEvaluation): it runs the assignments of the watched
 * expressions to the result item without stopping at breakpoints.
 */
public class VbsExpressionBlock extends VbsBlock
{
	public VbsExpressionBlock(int CodeLine)
	{
		super(CodeLine);
		m_bDebuggable = false;
		m_bBreakable = false;
	}

	@Override
	public void Dump(int TabCount)
	{
		System.out.print(GenerateLeader(TabCount) + "VbsExpressionBlock<" + hashCode() + ">\r\n");
		super.Dump(TabCount + 1);
	}
}
