package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.List;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

/******************************************************************
 * Structure for codes like:
 * For Each item In Collection
 *     ...
 * Next
 * The group may be a script array, a Java list or array, or a script object with a Count member
 * whose default member (Item when it has none) takes an index from 0.
 *******************************************************************/
public class VbsForEach extends ExecuteItem
{
	protected VbsVar m_var;
	protected ExpressionItem m_group;
	protected VbsBlock m_block;

	public VbsForEach(int CodeLine)
	{
		super(CodeLine);
		m_block = new VbsBlock(CodeLine);
	}

	public void SetVar(VbsVar newVar)
	{
		m_var = newVar;
	}

	public void SetGroup(ExpressionItem Expression)
	{
		m_group = Expression;
	}

	public void AddBody(ExecuteItem Line)
	{
		m_block.Add(Line);
	}

	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		System.out.print(strLeader + "VbsForEach<" + hashCode() + ">\r\n");
		if (m_var != null)
		{
			System.out.print(strLeader + "\tControl Var:\r\n");
			m_var.Dump(TabCount + 2);
		}
		if (m_group != null)
		{
			System.out.print(strLeader + "\tGroup:\r\n");
			m_group.Dump(TabCount + 2);
		}
		System.out.print(strLeader + "\tCode:\r\n");
		m_block.Dump(TabCount + 2);
	}

	private static void Flatten(List<?> Source, Vector<Object> Target)
	{
		for (int i = 0; i < Source.size(); i++)
		{
			Object o = Source.get(i);
			if (o instanceof Vector<?>)
				Flatten((Vector<?>)o, Target);
			else
				Target.addElement(o);
		}
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Object group = m_group.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);
		if (group instanceof VbsVariant)
			group = ((VbsVariant)group).getValue();
		if (group instanceof IRuntimePropertyManager && !((IRuntimePropertyManager)group).IsArray())
			group = ((IRuntimePropertyManager)group).getValue();

		Vector<Object> items = null;
		IRuntimeObject host = null;
		int nCount = 0;

		if (group == null)
			return;
		if (group instanceof IVariable && ((IVariable)group).IsArray())
		{
			items = new Vector<Object>();
			Vector<Object> contents = ((IVariable)group).GetContents();
			if (contents != null)
				Flatten(contents, items);
		}
		else if (group instanceof List<?>)
		{
			items = new Vector<Object>();
			items.addAll((List<?>)group);
		}
		else if (group instanceof Object[])
		{
			items = new Vector<Object>();
			Object[] array = (Object[])group;
			for (int i = 0; i < array.length; i++)
				items.addElement(array[i]);
		}
		else if (group instanceof IRuntimeObject)
		{
			host = (IRuntimeObject)group;
			nCount = NumberUtils.SafeToInt(host.Invoke("Count", 2, null));
		}
		else
		{
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTCOLLECTION", "VBS Runtime Error. For Each needs an array or a collection."), -1, getCodeLine());
		}

		IRuntimeObject control = Runtime.GetNamedItem(m_var.GetName(), ItemPurpose.ITEM_PURPOSE_ASSIGN);
		if (control == null)
		{
			Runtime.AddVariable(m_var.GetName(), null);
			control = Runtime.GetNamedItem(m_var.GetName(), ItemPurpose.ITEM_PURPOSE_ASSIGN);
		}
		if (!(control instanceof IAssignable))
		{
			String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTCREATECTLVAR", "VBS Runtime Error. Cannot create loop control variable '{0}'.");
			sb = sb.replace("{0}", m_var.GetName());
			throw new XoneScriptException(sb, -1, getCodeLine());
		}
		IAssignable asgn = (IAssignable)control;

		String strItem = null;
		if (host != null)
		{
			strItem = host.getDefaultMethod();
			if (strItem == null || strItem.length() == 0)
				strItem = "Item";
		}

		int nTotal = items != null ? items.size() : nCount;
		Runtime.getCurrentScope().SetBreakTarget(this);
		try
		{
			for (int i = 0; i < nTotal; i++)
			{
				Object value = items != null ? items.elementAt(i) : host.Invoke(strItem, 2, new Object[] { Integer.valueOf(i) });
				asgn.AssignValue(value);

				m_block.Execute(Runtime);

				if (Runtime.getCurrentScope().getExitSignaled())
					break;
				if (Runtime.getCurrentScope().getBreakSignaled())
				{
					if (this.equals(Runtime.getCurrentScope().getBreakTarget()))
						Runtime.getCurrentScope().BreakEnd();
					break;
				}
			}
		}
		finally
		{
			Runtime.getCurrentScope().SetBreakTarget(null);
		}
	}
}
