/*
 * Executes a Set statement built from a parsed assignment. It resolves the left side to a runtime
 * object, evaluates and unwraps the right side, and then stores the value in one of two ways:
 * through the object's own assignment, or by invoking the object's default method with the value
 * as the single argument. A left side that resolves to nothing, or that is neither assignable nor
 * has a default method, raises a script error tagged with this statement's line.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsSet extends VbsAssign
{
    public VbsSet(VbsAssign Assign, int CodeLine)
    {
        super(CodeLine);

        this.m_leftExp = Assign.getLeftExpression();
        this.m_rightExp = Assign.getRightExpression();
    }

    @Override
    public void Execute(IScriptRuntime Runtime) throws Exception
    {
        IRuntimeObject lval = GetLeftExpression(Runtime);
        IAssignable asgn = null;
        Object vl;

        if (lval == null)
        {
            throw new XoneScriptException(
                    Runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE",
                            "VBS Runtime Error. Expression is not an lvalue."), 
                            -1, 
                            this.getCodeLine());
        }

        if (lval instanceof IAssignable)
        {
            asgn = (IAssignable) lval;
            IReadable rd = (IReadable) lval;
            vl = rd.getValue();
        }
        else
        {
            // Ver si tiene método por defecto
            String strDefaultMethod = lval.getDefaultMethod();

            if (StringUtils.IsEmptyString(strDefaultMethod))
            {
                    throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, this.getCodeLine());
            }
        }

        // Evaluar la expresión a la derecha
        vl = this.m_rightExp.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);

        if (vl instanceof VbsVariant){
            vl = ((VbsVariant)vl).getValue();
        }

        // A property manager on the right, such as XoneVBSPropertyManager, is replaced by the
        // value it reads, so the target receives that value and not the manager object.
        if (vl instanceof IRuntimeObject && vl instanceof IRuntimePropertyManager)
        {
            IRuntimePropertyManager pm = (IRuntimePropertyManager) vl;
            vl = pm.getValue();
        }

        if (asgn != null)
            asgn.AssignValue(vl);
        else
            lval.Invoke(lval.getDefaultMethod(), 1, new Object[] { vl });
    }
}
