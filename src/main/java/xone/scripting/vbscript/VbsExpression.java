/*
 * Evaluates a parsed expression held as a stack of ExpressionItem objects kept in push order.
 * Evaluate walks a reversed copy, pushes plain values and hands function and method items to
 * EvaluateFunction and EvaluateMethodExp, which pop their parameters (and, for methods, the target
 * object) off a shared evaluation stack so the caller can push one result back. Method and
 * function items are reused from one evaluation to the next, so both helpers load parameters into
 * the item, evaluate, then clear them again, or use a separate EvaluateContext when the item
 * reports it is already evaluating. A failed member lookup can fall back to a later
 * VbsMethodExpDefault item bound to the same method item.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

/************************************************************************************************************
 * Expression held as a stack of items.
 * During evaluation the stack is copied in reverse order and each item's result is pushed onto an
 * evaluation stack; functions and method calls take their parameters from that stack.
 * A valid expression leaves exactly one value on the evaluation stack.
 *********************************************************************************************************/

public class VbsExpression extends ExpressionItem
{
    /**
     * Items in push order; push, pop and peek act on its top. GetStack hands out this same object,
     * so changes made through it change the expression.
     */
    protected ExpressionStack m_stack;

    public VbsExpression(int CodeLine)
    {
        super(CodeLine);
        m_stack = new ExpressionStack();
    }

    public void push(ExpressionItem Item)
    {
        m_stack.push(Item);
    }

    public ExpressionItem pop()
    {
        return m_stack.pop();
    }

    public ExpressionItem peek()
    {
        return m_stack.peek();
    }

    /**
     * Copies the items from index 0 upward, in the stack's storage order; the Vector is new but
     * holds the same item objects.
     */
    public Vector<ExpressionItem> ToList()
    {
        Vector<ExpressionItem> list = new Vector<ExpressionItem>();
        ExpressionItem Item;
        for (int i = 0; i < m_stack.size(); i++)
        {
            Item = m_stack.elementAt(i);
            list.addElement(Item);
        }
        return list;
    }

    public ExpressionStack GetStack()
    {
        return m_stack;
    }

    /**
     * Two expressions are equal when they hold the same number of items and each pair at the same
     * index is equal by the items' own equals; a null Target gives false. The parameter type makes
     * this an overload of Object.equals, so it is only chosen when the argument's static type is
     * VbsExpression.
     */
    public boolean equals(VbsExpression Target)
    {
        boolean bEqual = false;
        if (Target != null)
        {
            ExpressionStack stk = Target.GetStack();

            if (stk.size() == m_stack.size())
            {
                ExpressionItem Item1;
                ExpressionItem Item2;

                for (int i = 0; i < m_stack.size(); i++)
                {
                    Item1 = m_stack.elementAt(i);
                    Item2 = stk.elementAt(i);
                    if (!Item1.equals(Item2))
                        return bEqual;
                }
                bEqual = true;
            }
        }
        return bEqual;
    }

    /**
     * Prints a header with the hash code, then dumps each item with TabCount + 2; an empty
     * expression prints only the header.
     */
    public void Dump(int TabCount)
    {
        String strLeader = GenerateLeader(TabCount);

        String strLog = strLeader + "VbsExpression::<" + hashCode() + ">\r\n";
        System.out.print(strLog);

        if (m_stack.size() > 0)
        {
            String str = strLeader + "\tItems:\r\n";
            System.out.print(str);
            for (int i = 0; i < m_stack.size(); i++)
            {
                ExpressionItem item = m_stack.elementAt(i);
                item.Dump(TabCount + 2);
            }
        }
    }

    /**
     * ITEM_PURPOSE_EVAL is passed unchanged to every item. Any other Purpose gives
     * ITEM_PURPOSE_ASSIGN to the last item and ITEM_PURPOSE_EVAL to the rest. For example,
     * ITEM_PURPOSE_ASSIGN with three items evaluates items 0 and 1 with ITEM_PURPOSE_EVAL and
     * item 2 with ITEM_PURPOSE_ASSIGN.
     */
    public Object Evaluate(IScriptRuntime Runtime, int Purpose)  throws Exception
    {
        Vector<ExpressionItem> exp = new Vector<ExpressionItem>();
        Object result = null;
            //Copiamos la lista y la invertimos
            m_stack.CopyAndReverse(exp);
            int nCount = exp.size();
            // Evaluation stack: each branch below pushes exactly one ExpressionItem, with non-item
            // results wrapped in a VbsVariant, and the function and method helpers pop their
            // inputs from it.
            Stack<ExpressionItem> stack = new Stack<ExpressionItem>();
            for (int i = 0; i < nCount; i++)
            {
                ExpressionItem item = exp.elementAt(i);
                // Plain values are pushed without being evaluated, and result is not updated for
                // them.
                if (item instanceof VbsVariant)
                {
                    //Apilo el resultado y voy a la siguiente.
                    stack.push(item);
                }
                else if (item instanceof VbsFunction)
                {
                    VbsFunction fnc = (VbsFunction)item;
                    //Set result:
                    result = EvaluateFunction(Runtime,
                        Purpose == ItemPurpose.ITEM_PURPOSE_EVAL ? Purpose :
                            i == nCount - 1 ? ItemPurpose.ITEM_PURPOSE_ASSIGN :
                                ItemPurpose.ITEM_PURPOSE_EVAL, fnc, stack);
                    // Wrapping keeps the stack typed as ExpressionItem; the wrapper records this
                    // item's code line and is unwrapped again at the end if it is the final value.
                    if (!(result instanceof ExpressionItem))
                        result = new VbsVariant(result, item.getCodeLine());
                    stack.push((ExpressionItem)result);
                }
                else if (item instanceof VbsMethodExp)
                {
                    VbsMethodExpDefault med = null;
                    VbsMethodExp me = (VbsMethodExp)item;
                    int nItemPurpose = Purpose == ItemPurpose.ITEM_PURPOSE_EVAL ? Purpose : i == nCount - 1 ? ItemPurpose.ITEM_PURPOSE_ASSIGN
                               : ItemPurpose.ITEM_PURPOSE_EVAL;
                    try
                    {
                        result = EvaluateMethodExp(Runtime, nItemPurpose, me, stack);
                    }
                    catch (XoneScriptException ex)
                    {
                        switch (ex.getCode())
                        {
                            // Only this error code triggers the default-method fallback; any other
                            // XoneScriptException is rethrown, and other exception types are not
                            // caught here at all.
                            case -179001:
                                //Buscamos método Default:
                                for (int j = i + 1; j < exp.size(); j++)
                                {
                                    ExpressionItem ei = exp.elementAt(j);
                                    if (ei instanceof VbsMethodExpDefault)
                                    {
                                        med = (VbsMethodExpDefault)ei;
                                        if (med.GetObject().equals(me))
                                            break;
                                        med = null;
                                    }
                                }
                                if (med == null)
                                {
                                    String sb = Runtime.GetMessage("SYS_MSG_VBS_INCORRECTFUNCPROP", "VBS Runtime Error. Incorrect Function/Property '{0}'");
                                    sb = sb.replace("{0}" , me.GetName());
                                    throw new XoneScriptException(sb, -1, getCodeLine());
                                }
                                // The default item takes me's name, so the later item carries the
                                // same member name.
                                med.SetName(me.GetName());
                                // result still holds the value of the item before 'me', the object
                                // 'me' was called on; 'med' calls the member on it.
                                //Si entra acá, se asume que 'med' es el elemento a evaluar, y
                                //'me' es el objeto de VbsMethodExpDefault.
                                if (!(result instanceof ExpressionItem))
                                {
                                    result = new VbsVariant(result, item.getCodeLine());
                                }
                                // EvaluateMethodExp has already popped me's parameters and object,
                                // so only this value goes back on the stack; continue skips the
                                // read and write checks below.
                                stack.push((ExpressionItem)result);
                                continue;
                            default:
                                throw ex;
                        }
                    }

                    // When the value is read (ITEM_PURPOSE_EVAL, or any item but the last under
                    // ITEM_PURPOSE_ASSIGN), a property manager is replaced by its value. Any other
                    // Purpose takes the write branch for every item.
                    if (Purpose == ItemPurpose.ITEM_PURPOSE_EVAL ||
                       (Purpose == ItemPurpose.ITEM_PURPOSE_ASSIGN &&
                        i < nCount - 1))
                    {
                        if (result instanceof IRuntimeObject &&
                            result instanceof IRuntimePropertyManager)
                        {
                            IRuntimePropertyManager pm = (IRuntimePropertyManager)result;
                            result = pm.getValue();
                        }
                    }
                    else
                    {
                        // Writing needs a result that is both IRuntimeObject and IAssignable;
                        // failing either check gives the same error naming me.
                        if (!(result instanceof IRuntimeObject))
                        {
                            String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC", "VBS Runtime Error. Result for function '{0}' cannot be written to.");
                            sb = sb.replace("{0}", me.GetName());
                            throw new XoneScriptException(sb, -1, getCodeLine());
                        }
                        if (!(result instanceof IAssignable))
                        {
                            String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC", "VBS Runtime Error. Result for function '{0}' cannot be written to.");
                            sb = sb.replace("{0}", me.GetName());
                            throw new XoneScriptException(sb, -1, getCodeLine());
                        }
                    }
                    if (!(result instanceof ExpressionItem))
                    {
                        result = new VbsVariant(result, item.getCodeLine());
                    }
                    stack.push((ExpressionItem)result);
                }
                else
                {
                    // Any other item kind evaluates itself and has no access to the evaluation
                    // stack, so it neither consumes nor supplies parameters.
                    result = item.Evaluate(Runtime, Purpose == ItemPurpose.ITEM_PURPOSE_EVAL ? Purpose :
                                          i == nCount - 1 ? ItemPurpose.ITEM_PURPOSE_ASSIGN : ItemPurpose.ITEM_PURPOSE_EVAL);
                    if (!(result instanceof ExpressionItem))
                        result = new VbsVariant(result, item.getCodeLine());
                    stack.push((ExpressionItem)result);
                }
            }
            // Anything other than one leftover value means the items did not form one complete
            // expression; for example, two plain values and nothing else leave a size of 2.
            if (stack.size() != 1)
            {
                throw new XoneScriptException(
                    Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated."), -1,
                    getCodeLine());
            }

            Object result1 = stack.pop();
            // A wrapped plain value is unwrapped for the caller; any other ExpressionItem left on
            // top is returned as the item itself.
            if (result1 instanceof VbsVariant)
            {
                result1 = ((VbsVariant)result1).getValue();
            }
            return result1;
    }

    /**
     * Pops the method's parameters and then its target object from EvalStack and evaluates the
     * method item on them. Example with GetParamsCount() 2 and stack [obj, x, y]: y is popped
     * first, then x, then obj becomes the object, leaving the stack empty for the result the
     * caller pushes. Fewer stacked items than parameters gives the missing-parameters error, e.g.
     * Expected: 2 Available: 1.
     */
    private Object EvaluateMethodExp(IScriptRuntime Runtime, int Purpose, VbsMethodExp MethodItem, Stack<ExpressionItem> EvalStack)  throws Exception
    {
        EvaluateContext ctx = null;
        boolean bUseContext = false;
        ExpressionItem host = null;

        if (MethodItem.GetParamsCount() <= EvalStack.size())
        {
            Object result;

            if (MethodItem.GetParamsCount() > 0)
            {
                // When the item is already evaluating, parameters and object go to a fresh
                // EvaluateContext, so the item's own eval params and object are left untouched.
                if (MethodItem.IsEvaluating())
                {
                    ctx = MethodItem.CreateEvalContext();
                    bUseContext = true;
                }

                for (int i = 0; i < MethodItem.GetParamsCount(); i++)
                {
                    if (bUseContext)
                        ctx.AddParam(EvalStack.pop());
                    else
                        MethodItem.InsertEvalParams(EvalStack.pop());
                }

                if (bUseContext)
                    ctx.SetObject(EvalStack.pop());
                else
                {
                    // The previous object is saved so it can be put back after evaluation.
                    host = MethodItem.GetObject();
                    MethodItem.SetObject(EvalStack.pop());
                }

                if (bUseContext)
                    result = ctx.Evaluate(Runtime, Purpose);
                else
                {
                    try
                    {
                        result = MethodItem.Evaluate(Runtime, Purpose);
                    }
                    catch (Exception e)
                    {
                        // Cleanup also runs on failure, so the shared item does not keep these
                        // parameters or this object into its next evaluation.
                        MethodItem.GetEvalParams().removeAllElements();
                        MethodItem.SetObject(host);
                        throw e;
                    }
                }

                // Context evaluation stored nothing on the item, so there is nothing to undo.
                if (!bUseContext)
                {
                    MethodItem.GetEvalParams().removeAllElements();
                    MethodItem.SetObject(host);
                }
            }
            else
            {
                // Without parameters only the object is popped; the same save, evaluate and
                // restore order applies, and there is no context path here even if the item is
                // evaluating.
                host = MethodItem.GetObject();
                MethodItem.SetObject(EvalStack.pop());

                try
                {
                    result = MethodItem.Evaluate(Runtime, Purpose);
                }
                catch (Exception e)
                {
                    MethodItem.GetEvalParams().removeAllElements();
                    MethodItem.SetObject(host);
                    throw e;
                }
                MethodItem.GetEvalParams().removeAllElements();
                MethodItem.SetObject(host);
            }
            return result;
        }
        else
        {
            String sb = Runtime.GetMessage("SYS_MSG_VBS_MISSINGPARAMS", "VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.");
            sb =  sb.replace("{0}" , MethodItem.GetName());
            sb =  sb.replace("{1}" , StringUtils.SafeToString(MethodItem.GetParamsCount()));
            sb =  sb.replace("{2}" , StringUtils.SafeToString(EvalStack.size()));
            throw new XoneScriptException(sb, -1, getCodeLine());
        }
    }

    /**
     * Same flow as EvaluateMethodExp without a target object: the top GetParamsCount() values are
     * popped, top first, into the item or a fresh context, the function is evaluated, and the
     * item's eval params are cleared again. A function with no parameters is evaluated directly
     * and pops nothing.
     */
    private Object EvaluateFunction(IScriptRuntime Runtime, int Purpose, VbsFunction FunctionItem, Stack<ExpressionItem> EvalStack)  throws Exception
    {
        EvaluateContext ctx = null;
        boolean bUseContext = false;

        if (FunctionItem.GetParamsCount() <= EvalStack.size())
        {
            Object result;

            if (FunctionItem.GetParamsCount() > 0)
            {
                if (FunctionItem.IsEvaluating())
                {
                    ctx = FunctionItem.CreateEvalContext();
                    bUseContext = true;
                }

                for (int i = 0; i < FunctionItem.GetParamsCount(); i++)
                {
                    if (bUseContext)
                        ctx.AddParam(EvalStack.pop());
                    else
                        FunctionItem.InsertEvalParams(EvalStack.pop());
                }

                if (bUseContext)
                    result = ctx.Evaluate(Runtime, Purpose);
                else
                {
                    try
                    {
                        result = FunctionItem.Evaluate(Runtime, Purpose);
                    }
                    catch (Exception e)
                    {
                        FunctionItem.GetEvalParams().removeAllElements();
                        throw e;
                    }
                }

                if (!bUseContext)
                    FunctionItem.GetEvalParams().removeAllElements();
            }
            else
                result = FunctionItem.Evaluate(Runtime, Purpose);
            return result;
        }
        else
        {
            String sb = Runtime.GetMessage("SYS_MSG_VBS_MISSINGPARAMS", "VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.");
            sb =  sb.replace("{0}" , FunctionItem.GetName());
            sb =  sb.replace("{1}" , StringUtils.SafeToString(FunctionItem.GetParamsCount()));
            sb =  sb.replace("{2}" , StringUtils.SafeToString(EvalStack.size()));
            throw new XoneScriptException(sb, -1, getCodeLine());

        }
    }




}
