/*
 * Keeps the state of one script execution scope. This covers named items and formal parameters,
 * both keyed by lower-cased name, and the object that owns the scope. It also holds break and exit
 * signals with nested target stacks, an error-check flag, and the current script and line. Name
 * lookups search formal parameters before local items, so a parameter shadows a local of the same
 * name. All formal parameters must be added before the first local item, because
 * AddFormalParameter refuses once any item is stored.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IVariable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

public class XoneVBSRuntimeScope implements IRuntimeScope {
    protected Hashtable<String, IRuntimeObject> m_lstFormalParameters;
    protected Hashtable<String, IRuntimeObject> m_lstItems;
    protected boolean m_bGlobalScope;
    protected boolean m_bErrorCheckCondition;
    protected IRuntimeObject m_execObject;
    protected boolean m_bBreakSignaled;
    protected boolean m_bExitSignaled;
    /**
     * The active break target; earlier ones wait in m_stkBreakTargets until SetBreakTarget(null)
     * restores them.
     */
    protected ExecuteItem m_breakTarget;
    protected Stack<ExecuteItem> m_stkBreakTargets;
    protected Stack<ExecuteItem> m_stkExitTargets;
    protected int m_nCurrentCodeLine;
    protected VbsScript m_currentScript;
    protected ExecuteItem m_exitTarget;
    protected XoneMessageHolder m_messages;
    
    /**
     * Error checking starts active in both constructors.
     */
    public XoneVBSRuntimeScope(IRuntimeObject ExecutingObject, XoneMessageHolder Messages, boolean Global) {
        m_execObject = ExecutingObject;
        m_bGlobalScope = Global;
        m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
        m_lstItems = new Hashtable<String, IRuntimeObject>();
        m_stkBreakTargets = new Stack<ExecuteItem>();
        m_stkExitTargets = new Stack<ExecuteItem>();
        ActivateErrorCheck();
        m_messages = Messages;
    }
    
    /**
     * Leaves the scope non-global, since m_bGlobalScope keeps its default of false.
     */
    public XoneVBSRuntimeScope(IRuntimeObject ExecutingObject, XoneMessageHolder Messages) {
        m_execObject = ExecutingObject;
        m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
        m_lstItems = new Hashtable<String, IRuntimeObject>();
        m_stkBreakTargets = new Stack<ExecuteItem>();
        m_stkExitTargets = new Stack<ExecuteItem>();
        ActivateErrorCheck();
        m_messages = Messages;
    }

    @Override
    public String getName() {
        return m_execObject == null ? "" : m_execObject.getName();
    }

    @Override
    public boolean getBreakSignaled() {
        return m_bBreakSignaled;
    }

    @Override
    public IRuntimeObject getOwner() {
        return m_execObject;
    }

    @Override
    public boolean getExitSignaled() {
        return m_bExitSignaled;
    }

    @Override
    public ExecuteItem getBreakTarget() {
        return m_breakTarget;
    }

    @Override
    public IExecuteItem getExitTarget() {
        return m_exitTarget;
    }


    @Override
    public boolean getIsGlobal() {
        return m_bGlobalScope;
    }

    @Override
    public IRuntimeObject GetNamedItem(String ObjectName, int Purpose) {
        IRuntimeObject res;
        
        // When assigning, a name equal to the owner's name, ignoring case, resolves to the owner
        // itself ahead of parameters and items; for other purposes the owner is found only if it
        // is stored as a parameter or item.
        if (Purpose == ItemPurpose.ITEM_PURPOSE_ASSIGN) {
            if ((m_execObject != null) && (ObjectName.compareToIgnoreCase(m_execObject.getName()) == 0)) {
                res = m_execObject;
            } else {
                // Keys are stored lower-cased, so lowering the name makes lookups
                // case-insensitive; null is returned when neither table holds it.
                String strObjName = ObjectName.toLowerCase();
                if (m_lstFormalParameters.containsKey(strObjName))
                    res = m_lstFormalParameters.get(strObjName);
                else
                    res = !m_lstItems.containsKey(strObjName) ? null : m_lstItems.get(strObjName);
            }
        } else {
            String strObjName = ObjectName.toLowerCase();
            if (m_lstFormalParameters.containsKey(strObjName))
                res = m_lstFormalParameters.get(strObjName);
            else
                res = !m_lstItems.containsKey(strObjName) ? null : m_lstItems.get(strObjName);
        }
        
        return res;
    }

    @Override
    public void SetNamedItem(IRuntimeObject Item) {
        
        // An item with an empty name is not stored; a later item with the same name, ignoring
        // case, replaces the earlier one.
        if (!StringUtils.IsEmptyString(Item.getName())) {
            String name = Item.getName().toLowerCase();
            m_lstItems.put(name, Item);
        }
    }


    @Override
    public void SetNamedItem(String ItemName, IRuntimeObject Item) {
        // The given name wins, and the item's own name is used only when the given one is empty. A
        // null item removes the entry, so passing null unregisters a name.
        String strName = ItemName;
        if (StringUtils.IsEmptyString(strName) && (Item != null))
            strName = Item.getName();

        if (!StringUtils.IsEmptyString(strName)) {
            if (Item != null)
                m_lstItems.put(strName.toLowerCase(), Item);
            else
            	m_lstItems.remove(strName.toLowerCase());
        }
    }

    @Override
    public void AddFormalParameter(IRuntimeObject Item) throws XoneScriptException {
        
        // Parameters are accepted only while no local item exists, which keeps parameter binding
        // ahead of any body execution.
        if (m_lstItems.size() > 0) {
            throw new XoneScriptException(m_messages.GetMessage("SYS_MSG_VBS_PARAMERROR",
                    "VBS Runtime Error. Formal parameter addition needs to be done before any other operation. This scope has already been used to add local elements."), -1, 0);
        }

        String name = Item.getName().toLowerCase();
        m_lstFormalParameters.put(name, Item);
    }
    
    @Override
    public void BreakInit() {
        m_bBreakSignaled = true;
    }

    @Override
    public void BreakEnd() {
        m_bBreakSignaled = false;
    }

    @Override
    public void SetBreakTarget(IExecuteItem Target) {
        // Example: setting A then B leaves B current with A saved; passing null restores A, and
        // another null leaves no target.
        if (Target != null) {
            if (m_breakTarget != null)
                m_stkBreakTargets.push(m_breakTarget);
            m_breakTarget = (ExecuteItem)Target;
        } else {
            if (m_stkBreakTargets.size() > 0)
                m_breakTarget = m_stkBreakTargets.pop();
            else
                m_breakTarget = null;
        }
    }

    @Override
    public void Exit() {
        m_bExitSignaled = true;
    }

    @Override
    public void SetExitTarget(IExecuteItem Target) {
        // Works like SetBreakTarget: a new target saves the current one, and null restores the
        // last saved one, or none.
        if (Target != null) {
            if (m_exitTarget != null)
                m_stkExitTargets.push(m_exitTarget);
            m_exitTarget = (ExecuteItem)Target;
        } else {
            if (m_stkExitTargets.size() > 0)
                m_exitTarget = m_stkExitTargets.pop();
            else
            	m_exitTarget = null;
        }
    }

    @Override
    public void ExitComplete() {
        m_bExitSignaled = false;
    }

    @Override
    public void ActivateErrorCheck() {
        m_bErrorCheckCondition = true;
    }

    @Override
    public void DeactivateErrorCheck() {
        m_bErrorCheckCondition = false;
    }

    @Override
    public boolean getErrorCheck() {
        return m_bErrorCheckCondition;
    }

    @Override
    public int getCurrentCodeLine() {
        return m_nCurrentCodeLine;
    }

    @Override
    public void setCurrentCodeLine(int value) {
        m_nCurrentCodeLine = value;
    }

    @Override
    public IExecuteItem getCurrentScript() {
        return m_currentScript;
    }

    @Override
    public void setCurrentScript(IExecuteItem value) {
        // The value must be a VbsScript, or the cast throws ClassCastException.
        m_currentScript = (VbsScript)value;
    }
    
    @Override
    public List<String> getLocalVariables() {
        // Names come back lower-cased, locals first and then parameters, each in Hashtable
        // enumeration order; items that are not IVariable are left out.
        List<String> list = new ArrayList<String>();
        Enumeration<String> keys;
        keys = m_lstItems.keys();
        while (keys.hasMoreElements()) {
            String strName = keys.nextElement();
            IRuntimeObject item = m_lstItems.get(strName);
            if (item instanceof IVariable)
                list.add(strName);
        }
        
        if (m_lstFormalParameters != null) {
            keys = m_lstFormalParameters.keys();
            while (keys.hasMoreElements()) {
                String strName = keys.nextElement();
                IRuntimeObject item = m_lstFormalParameters.get(strName);
                if (item instanceof IVariable)
                    list.add(strName);
            }
        }
        return list;
    }
}
