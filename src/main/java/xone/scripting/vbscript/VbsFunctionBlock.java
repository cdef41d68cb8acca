package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * The body of a Function, a Sub or a whole script. It is the exit target while it runs, so Exit
 * Function, Exit Sub and Return stop here and the exit signal is cleared on the way out.
 */
public class VbsFunctionBlock extends VbsBlock
{
	public VbsFunctionBlock(int CodeLine)
	{
		super(CodeLine);
	}

	@Override
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().SetExitTarget(this);
		try
		{
			super.Execute(Runtime);
		}
		finally
		{
			if (Runtime.getCurrentScope().getExitSignaled())
				Runtime.getCurrentScope().ExitComplete();
			Runtime.getCurrentScope().SetExitTarget(null);
		}
	}

	@Override
	public void Dump(int TabCount)
	{
		System.out.print(GenerateLeader(TabCount) + "VbsFunctionBlock<" + hashCode() + ">\r\n");
		super.Dump(TabCount + 1);
	}
}
