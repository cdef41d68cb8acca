/*
 * Executes a call statement whose result is discarded: Execute finds the receiver, either by
 * evaluating the host expression or by looking up the member name in the runtime, evaluates the
 * parameter expressions in order, and invokes the member by name on the receiver. Each failure to
 * find a receiver is registered with the runtime as an error before the exception is thrown.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;

public class VbsFunctionSubMethod extends ExecuteItem
{
    protected String m_name;
    protected int m_nParams;
    /**
     * Expression for the object the member is called on; when null, the member name itself is
     * resolved as a runtime item.
     */
    protected ExpressionItem m_host;
    /**
     * Parameter expressions in call order; Add appends to them, while CopyExpParams replaces them.
     */
    protected Vector<ExpressionItem> m_expParams;

    public VbsFunctionSubMethod(String Name, int ParamCount, int CodeLine)
    {
        super(CodeLine);
        m_name = Name;
        m_nParams = ParamCount;
        m_host = null;
        m_expParams = new Vector<ExpressionItem>();
    }

    public void Add(Vector<ExpressionItem> Source)
    {
        for (int i = 0; i < Source.size(); i++)
        {
            m_expParams.addElement(Source.elementAt(i));
        }
    }

    int GetParamsCount()
    {
        return m_nParams;
    }

    String GetName()
    {
        return m_name;
    }

    void SetName(String value)
    {
        m_name = value;
    }

    void CopyExpParams(Vector<ExpressionItem> Source)
    {
        m_expParams.removeAllElements();
        for (int i = 0; i < Source.size(); i++)
        {
            m_expParams.addElement(Source.elementAt(i));
        }
    }

    Vector<ExpressionItem> GetExpParams()
    {
        return m_expParams;
    }

    public void Dump(int TabCount)
    {
        String strLeader = GenerateLeader(TabCount);

        String strLog = strLeader + "VbsFunctionSubMethod<" + hashCode() + "> Name: " + m_name + "  Params: " + m_nParams + "\r\n";
        System.out.print(strLog);

        if (m_host != null)
        {
            String str = strLeader + "\tHost:\r\n";
            System.out.print(str);
            m_host.Dump(TabCount + 2);
        }

        if (m_expParams.size() > 0)
        {
            String str = strLeader + "\texpParams:\r\n";
            System.out.print(str);
            for (int i = 0; i < m_expParams.size(); i++)
            {
                ExpressionItem item = m_expParams.elementAt(i);
                item.Dump(TabCount + 2);
            }
        }

    }

    public void Execute(IScriptRuntime Runtime)  throws Exception
    {
        IRuntimeObject host = null;

        if (m_host != null)
        {
            Object item = m_host.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);
            if (item == null)
            {
                String sb = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Object expected.");
                Runtime.RegisterError(-1, sb);
                throw new XoneScriptException(sb, -1, Runtime.getCurrentCodeLine());
            }
            if (item instanceof IRuntimeObject)
            {
                host = (IRuntimeObject)item;

                // A property manager stands for its value: an object value becomes the receiver, a
                // null value clears it, and any other value leaves the property manager itself as
                // the receiver.
                if (host instanceof IRuntimePropertyManager)
                {
                    IRuntimePropertyManager pm = (IRuntimePropertyManager)host;
                    item = pm.getValue();
                    if (item instanceof IRuntimeObject)
                        host = (IRuntimeObject)item;
                    else if (item == null)
                        host = null;
                }
            }
            // A host that evaluates to a non-object value also ends up here, since host was never
            // set for it.
            if (host == null)
            {
                String strError = "VBS Runtime Error. Object expected";
                Runtime.RegisterError(-1, strError);
                throw new XoneScriptException(strError, -1, Runtime.getCurrentCodeLine());
            }
        }
        else
        {
            // Without a host the named item itself receives the call and is invoked with its own
            // name.
            host = Runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
            if (host == null)
            {
                String sb = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'");
                sb = sb.replace("{0}" , m_name);
                Runtime.RegisterError(-1, sb);
                throw new XoneScriptException(sb, -1, Runtime.getCurrentCodeLine());
            }
        }

        Object[] p = null;

        // Parameters are evaluated in order with ITEM_PURPOSE_EVAL. m_expParams must hold at least
        // m_nParams items. With no parameters p stays null.
        if (m_nParams > 0)
        {
                p = new Object[m_nParams];

                for (int i = 0; i < m_nParams; i++)
                {
                    p[i] = m_expParams.elementAt(i).Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);
                }
        }

        // Whatever Invoke returns is discarded.
        host.Invoke(m_name, 0, p);
    }

}
