package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.runtime.scripting.XoneVBSVariable;
import xone.utils.NumberUtils;

/**
 * ReDim [Preserve] a(n[, m]): gives an array variable new bounds computed at run time. With
 * Preserve, the elements of a one-dimension array that still fit are kept. A name not declared
 * yet is declared in the current scope.
 */
public class VbsReDim extends ExecuteItem
{
	protected String m_name;
	protected Vector<ExpressionItem> m_bounds;
	protected boolean m_bPreserve;

	public VbsReDim(String Name, boolean Preserve, int CodeLine)
	{
		super(CodeLine);
		m_name = Name;
		m_bPreserve = Preserve;
		m_bounds = new Vector<ExpressionItem>();
	}

	void AddBound(ExpressionItem Bound)
	{
		m_bounds.addElement(Bound);
	}

	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		System.out.print(strLeader + "VbsReDim<" + hashCode() + "> Name: " + m_name + (m_bPreserve ? " Preserve" : "") + "\r\n");
		for (int i = 0; i < m_bounds.size(); i++)
			m_bounds.elementAt(i).Dump(TabCount + 2);
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		int[] dims = new int[m_bounds.size()];
		for (int i = 0; i < dims.length; i++)
			dims[i] = NumberUtils.SafeToInt(m_bounds.elementAt(i).Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL)) + 1;

		IRuntimeObject old = Runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_ASSIGN);
		if (!(old instanceof IAssignable))
		{
			Runtime.AddVariable(m_name, dims);
			return;
		}

		XoneVBSVariable tmp = new XoneVBSVariable(m_name, dims, Runtime);
		if (m_bPreserve && dims.length == 1 && old instanceof IVariable && ((IVariable)old).IsArray())
		{
			Vector<Object> contents = ((IVariable)old).GetContents();
			if (contents != null)
			{
				int[] idx = new int[1];
				for (idx[0] = 0; idx[0] < contents.size() && idx[0] < dims[0]; idx[0]++)
					tmp.AssignValue(contents.elementAt(idx[0]), idx);
			}
		}
		((IAssignable)old).AssignValue(tmp);
	}
}
