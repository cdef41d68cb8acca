package xone.scripting.vbscript;

import java.util.Stack;
import java.util.Vector;

/**
 * The items of an expression. The parser pushes them last-evaluated first, so the top of the stack
 * is the first item to evaluate.
 */
public class ExpressionStack extends Stack<ExpressionItem>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Clears Target and fills it with this stack's items from the top down, that is in evaluation
	 * order. The stack itself is left unchanged.
	 */
	public void CopyAndReverse(Vector<ExpressionItem> Target)
	{
		Target.removeAllElements();
		for (int i = size() - 1; i >= 0; i--)
			Target.addElement(elementAt(i));
	}
}
