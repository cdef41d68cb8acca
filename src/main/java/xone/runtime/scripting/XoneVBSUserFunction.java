/*
 * Makes a parsed function definition callable from scripts as a named runtime item. Invoke checks
 * the name, enters a new scope with this object, and binds the arguments as formal parameters. It
 * then runs the definition as exit target and reads the value stored under
 * 'XONEFUNC.<name>.RESULT' before leaving the scope. While the body runs, assigning to the
 * function name goes through GetOutputVariable to that same variable, which is how a body sets its
 * return value. Reading the item as a value calls the function with no arguments.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.VbsVar;
import xone.scripting.vbscript.XoneVBSItem;

public class XoneVBSUserFunction extends XoneVBSItem implements IAssignable, IReadable {
    /**
     * True only while the body runs, the one time an assignment to the function name is allowed.
     */
    boolean m_bIsExecuting;
    protected Object m_result;
    protected VbsDefFuncSub m_parserData;

    public XoneVBSUserFunction(String ItemName, ExecuteItem ItemData, IScriptRuntime Executor) {
        super(ItemName, null, Executor);
        m_parserData = (VbsDefFuncSub)ItemData;
        m_parserData.getBlock().setBreakable(false);
    }

    @Override
    public void AssignValue(Object Value) throws Exception {
        IAssignable assignable = GetOutputVariable();
        if (assignable != null)
            assignable.AssignValue(Value);
    }

    /**
     * Builds the same result name that Invoke later reads, so the two must stay in step. It asks
     * the runtime to add the variable and looks it up for assignment. If the lookup found nothing,
     * it retries the add once, and it throws if the variable is still missing. A found item that
     * is not IAssignable fails the cast.
     */
    private IAssignable GetOutputVariable() throws XoneScriptException {
        
        if (!m_bIsExecuting)
            throw new XoneScriptException("No se puede asignar valor a un nombre de funci\u00ef\u00bf\u00bdn si no es dentro de la propia funci\u00ef\u00bf\u00bdn.", -1, m_runtime.getCurrentCodeLine());

        String resultName = "XONEFUNC." + getName() + ".RESULT";
        m_runtime.AddVariable(resultName, null);
        IRuntimeObject result = m_runtime.GetNamedItem(resultName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
        if (result == null)
        	m_runtime.AddVariable(resultName, null);
            
        result = m_runtime.GetNamedItem(resultName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
        if (result == null)
            throw new XoneScriptException("Error asignando el resultado de la funci\u00ef\u00bf\u00bdn '" + getName() + "'", -1, m_runtime.getCurrentCodeLine());

        return (IAssignable)result;
    }

    @Override
    public String getDefaultMethod() {
        return getName();
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
        return null;
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
        Object result = null;
        
        // The name check is case-sensitive, and FunctionType is not used.
        if (!FunctionName.equals(getName())) {
            String message = m_runtime.GetMessage("SYS_MSG_VBS_INVALIDNAME", "VBS Runtime Error. Invalid function name. Expected: '{0}'");
            message = message.replace("{0}", getName());
            throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
        }
        else {
            // These flags record what has been set up, so the catch block undoes only that: bPop
            // for the entered scope and bExit for the pushed exit target.
            boolean bPop = false;
            boolean bExit = false;
            
            m_runtime.EnterScope(this);
            try {
                if(m_parserData instanceof VbsScript)
                    m_runtime.getCurrentScope().setCurrentScript(m_parserData);

                if((m_runtime.getDebugger() != null) && m_runtime.getDebugger().getPropagateBreak()){
                    m_runtime.getDebugger().ScopeChanged();
                    m_runtime.getDebugger().Break(true);
                }
                
                bPop = true;
                /* Set values to formal parameters */
                if (FunctionParams != null) {
                    // More arguments than declared variables throws; fewer is allowed, and only
                    // the first declared variables are bound. Example: with two declared, 3
                    // arguments throw and 1 binds just the first.
                    if (FunctionParams.length > m_parserData.getVariables().size())
                        throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", getName()), -1, m_runtime.getCurrentCodeLine());
                    for (int i = 0; i < FunctionParams.length; i++) {
                    	VbsVar variable = (VbsVar)m_parserData.getVariables().elementAt(i);
                        // Each argument is copied into a new variable named after its declaration
                        // and added as a formal parameter right after entering the scope, before
                        // the body can create locals, which the scope would otherwise reject.
                        XoneVBSVariable parameter = new XoneVBSVariable(variable.GetName(), null, m_runtime);
                        parameter.AssignValue(FunctionParams[i]);
                        m_runtime.getCurrentScope().AddFormalParameter(parameter);
                    }
                }

                /* Execute function */
                m_runtime.getCurrentScope().SetExitTarget(m_parserData);
                // The definition was pushed as the scope's exit target for this run;
                // SetExitTarget(null) afterwards restores the previous target.
                bExit = true;
                m_bIsExecuting = bExit;
                m_parserData.Execute(m_runtime);
                m_bIsExecuting = false;

                /* Get function result */
                m_runtime.getCurrentScope().SetExitTarget(null);
                bExit = false;

                String resultName = "XONEFUNC." + getName() + ".RESULT";
                // The result is read while the function's scope is still current, before
                // LeaveScope; if nothing is found, the call returns null.
                IRuntimeObject res = m_runtime.GetNamedItem(resultName, ItemPurpose.ITEM_PURPOSE_EVAL);
                m_result = res;
                /* If result is an array, we should not use its value,
                   because it should be made accessible through the returned IVariable object instead */
                if (res != null) {
                    boolean bAssign = true;
                    if (res instanceof IVariable) {
                        IVariable var = (IVariable)res;
                        if (var.IsArray()) {
                            m_result = res;
                            bAssign = false;
                        }
                    }

                    // A non-array readable result is unwrapped to its value, an array variable is
                    // returned as the variable itself, and any other non-null item is returned as
                    // it is.
                    if (bAssign && (res instanceof IReadable)) {
                        IReadable readable = (IReadable)res;
                        m_result = readable.getValue();
                    }
                }

                /* Kill internal function variables */
                m_runtime.LeaveScope();
                
                // A debugger that propagates breaks is told of the scope change and asked to break
                // on leaving, as it was on entering.
                if((m_runtime.getDebugger() != null) && m_runtime.getDebugger().getPropagateBreak()){
                    m_runtime.getDebugger().ScopeChanged();
                    m_runtime.getDebugger().Break(true);
                }
                bPop = false;
                result = m_result;
            } catch (Exception e) {
                if (bExit)
                    m_runtime.getCurrentScope().SetExitTarget(null);

                if (bPop)
                    m_runtime.LeaveScope();

                // The exception is rethrown unchanged after the exit target and scope are undone.
                throw e;
            }
        }

        return result;
    }

    @Override
    public Object getValue() throws Exception {
        // Reading the function name as a value calls it with no arguments.
        return Invoke(getName(), 0, null);
    }

    @Override
    public void AssignValue(Object Value, int[] IndexList) throws Exception {
        // A function name cannot be indexed, so both indexed accessors always throw.
        throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Llamada incorrecta a asignaci\u00ef\u00bf\u00bdn de un vector.", -1, m_runtime.getCurrentCodeLine());
    }

    @Override
    public Object getValue(int[] IndexList) throws Exception {
        throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Llamada incorrecta a lectura de un vector usando un nombre de funci\u00ef\u00bf\u00bdn.", -1, m_runtime.getCurrentCodeLine());
    }
}
