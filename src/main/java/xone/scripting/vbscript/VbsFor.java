/*
 * Runs a For...Next loop: the step is evaluated once, the control variable is looked up or created
 * in the runtime and given the start value, then each pass re-evaluates the final expression,
 * compares it with the variable, runs the body block and adds the step. The loop registers itself
 * as the current scope's break target and clears that target on every way out once it is set,
 * including exceptions, and it stops early when the body signals Exit or Break.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

/******************************************************************
 * Structure for codes like:
 * For i = 0 To Collection.count Step 1
 *     ...
 * Next i
 *******************************************************************/
public class VbsFor extends ExecuteItem
{
    /**
     * Re-evaluated before every pass, so its value may change while the loop runs.
     */
    protected ExpressionItem m_final;
    protected ExpressionItem m_initial;
    /**
     * Evaluated once before the loop; a null m_step means a step of 1.
     */
    protected ExpressionItem m_step;
    protected VbsVar m_var;
    /**
     * Body statements added through AddBody, created with the loop's code line.
     */
    protected VbsBlock m_block;


    public VbsFor(int CodeLine)
    {
        super(CodeLine);
        m_block = new VbsBlock(CodeLine);
    }

    public void SetVar(VbsVar newVar)
    {
        m_var = newVar;
    }

    public void SetIni(ExpressionItem Expression)
    {
        m_initial = Expression;
    }

    public void SetFin(ExpressionItem Expression)
    {
        m_final = Expression;
    }

    public void SetStep(ExpressionItem Expression)
    {
        m_step = Expression;
    }

    public void AddBody(ExecuteItem Line)
    {
        m_block.Add(Line);
    }

    public void Dump(int TabCount)
    {
        String strLeader = GenerateLeader(TabCount);

        String strLog = strLeader + "VbsFor<" + hashCode() + ">\r\n";
        System.out.print(strLog);

        if (m_initial != null)
        {
            strLog = strLeader + "\tInitial Expression:\r\n";
            System.out.print(strLog);
            m_initial.Dump(TabCount + 2);
        }

        if (m_final != null)
        {
            strLog = strLeader + "\tFinal Expression:\r\n";
            System.out.print(strLog);
            m_final.Dump(TabCount + 2);
        }

        if (m_step != null)
        {
            strLog = strLeader + "\tStep:\r\n";
            System.out.print(strLog);
            m_step.Dump(TabCount + 2);
        }

        if (m_var != null)
        {
            strLog = strLeader + "\tControl Var:\r\n";
            System.out.print(strLog);
            m_var.Dump(TabCount + 2);
        }

        if (m_block != null)
        {
            strLog = strLeader + "\tCode:\r\n";
            System.out.print(strLog);
            m_block.Dump(TabCount + 2);
        }

    }

    public void Execute(IScriptRuntime Runtime)  throws Exception
    {
        double step;

        if (m_step != null)
        {

            Object tmpVal = m_step.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);
            // A step that evaluates to null ends the statement before the control variable is
            // touched or the body runs.
            if (tmpVal == null)
            {
                return;
            }
            if (tmpVal instanceof IRuntimeObject)
            {
                throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_INITVARNOTOBJECT", "VBS Runtime Error. Loop init expression cannot be evaluated to an object."), -1, getCodeLine());
            }
            step = NumberUtils.SafeToDouble(tmpVal);
        }
        else
            step = 1;

        // The variable is fetched for assignment and created with a null value if missing; the
        // object returned must implement both IAssignable and IReadable for the casts below.
        IRuntimeObject control = Runtime.GetNamedItem(m_var.GetName(), ItemPurpose.ITEM_PURPOSE_ASSIGN);
        if (control == null)
        {
            Runtime.AddVariable(m_var.GetName(), null);
            control = Runtime.GetNamedItem(m_var.GetName(), ItemPurpose.ITEM_PURPOSE_ASSIGN);
            if (control == null)
            {
                String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTCREATECTLVAR", "VBS Runtime Error. Cannot create loop control variable '{0}'.");
                sb = sb.replace("{0}", m_var.GetName());
                throw new XoneScriptException(sb, -1, getCodeLine());
            }
        }

        IAssignable tmpAsgn = (IAssignable)control;

        IReadable tmpRd = (IReadable)control;

        Object tmpVal = m_initial.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);


        if (tmpVal == null) tmpVal = (double)0; //Vbs default initialization value.

        tmpAsgn.AssignValue(tmpVal);
        Runtime.getCurrentScope().SetBreakTarget(this);
        try
        {
            double endValue, currentValue;

            while (true)
            {
                Object tmp = m_final.Evaluate(Runtime, ItemPurpose.ITEM_PURPOSE_EVAL);

                if (tmp instanceof IRuntimeObject)
                {
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException("Error de ejecución. La expresión final no puede ser un objeto.", -1, getCodeLine());
                }

                endValue = NumberUtils.SafeToDouble(tmp);
                // The current value is read back from the variable on each pass rather than kept
                // locally.
                tmp = tmpRd.getValue();

                if (tmp instanceof IRuntimeObject)
                {
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException("Error de ejecución. El valor de la expresión final no puede ser un objeto.", -1, getCodeLine());
                }

                currentValue = NumberUtils.SafeToDouble(tmp);

                // A negative step counts down, so the loop ends once the value drops below the final value
                if (step >= 0 ? currentValue > endValue : currentValue < endValue)
                {
                    // For example, For i = 1 To 3 runs the body with 1, 2 and 3 and stops here
                    // when i is 4; with 3 To 1 Step -1 it stops at 0. A step of 0 uses the
                    // ascending test and never changes the value, so only Exit or Break ends such
                    // a loop.
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    break;
                }

                //Execute Code
                m_block.Execute(Runtime);

                // Exit leaves the loop at once, without stepping the variable.
                if (Runtime.getCurrentScope().getExitSignaled())
                {
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    return;
                }

                // Break always ends this loop; BreakEnd is called only when this loop is the
                // target, so a break aimed at another statement stays signalled.
                if (Runtime.getCurrentScope().getBreakSignaled())
                {
                    if (Runtime.getCurrentScope().getBreakTarget().equals(this))
                    {
                        Runtime.getCurrentScope().BreakEnd();
                    }
                    Runtime.getCurrentScope().SetBreakTarget(null);
                    return;
                }
                // Uses the value read before the body ran, so an assignment to the control
                // variable inside the body is overwritten. The variable stays an Integer while the
                // start value and the step are whole numbers, otherwise it holds a double.
                tmpAsgn.AssignValue((tmpVal instanceof Integer || tmpVal instanceof Long) && step == Math.rint(step) ? (Object)Integer.valueOf((int)(currentValue + step)) : (Object)(currentValue + step));
            }
        }
        catch (Exception e)
        {
            // The break target is cleared before rethrowing, so a failed loop does not stay
            // registered in the scope.
            Runtime.getCurrentScope().SetBreakTarget(null);
            throw e;
        }
    }
}
