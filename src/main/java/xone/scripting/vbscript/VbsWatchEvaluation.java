/*
 * Evaluates a watch expression as a one-off script whose body is an expression block. After it
 * runs, the value of the runtime item named WATCH_RESULT is kept in m_result, and that item is
 * then cleared in the current scope.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;

public class VbsWatchEvaluation extends VbsScript
{
	public final static String WATCH_NAME = "###evaluate###";
    public final static String WATCH_RESULT = "xpr_debug_result";

	
	protected Object m_result;

	public VbsWatchEvaluation(int CodeLine)
	{
	    super(VbsWatchEvaluation.WATCH_NAME, CodeLine);

	    this.m_block = new VbsExpressionBlock(CodeLine);
	}	
	
	public Object getResult(){
		return m_result;
	}

	@Override
	public void Execute(IScriptRuntime Runtime) throws Exception{

		super.Execute(Runtime);
		
		IRuntimeObject r = Runtime.GetNamedItem(WATCH_RESULT, ItemPurpose.ITEM_PURPOSE_EVAL);

		// If the item is neither readable nor a VbsVariant, m_result keeps its earlier value.
		if (r instanceof IReadable){
			m_result = ((IReadable) r).getValue();
		}else if (r instanceof VbsVariant){
			m_result = ((VbsVariant) r).getValue();
		}

		Runtime.getCurrentScope().SetNamedItem(WATCH_RESULT, null);
	}
	
}
