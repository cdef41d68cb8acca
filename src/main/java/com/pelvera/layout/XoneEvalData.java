/*
 * Evaluates a layout formula for a host object, caching the result under a dirty flag and
 * signalling an event when done. Evaluate clones the formula's token stack and replaces each
 * non-operator string token, either with the host's field value for a [name] token or with a
 * parsed literal, then runs the parser. In a finally block it clears the dirty flag and sets the
 * event, even when evaluation fails. Readers check getDirty and call Wait before reading
 * getBoolValue.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.FormulaUtils;
import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;

public class XoneEvalData //For Eval data inside Layout (e.g. for DisableEdit and DisableVisible)
{
	private IFormulaParser m_formula; //Formula associated to this object
	private IXoneObject m_host; //Host object
	/**
	 * Null until the first successful evaluation; getBoolValue converts it through
	 * NumberUtils.SafeToBool.
	 */
	private java.lang.Object m_value; //Cached value
	/**
	 * Starts true and is cleared only in Evaluate's finally block.
	 */
	private boolean m_bDirty;
	private ManualResetEvent m_evt;
	
	public IFormulaParser getFormula() {return m_formula;} 
	public IXoneObject getHost(){return m_host;}
	public boolean getBoolValue() {return NumberUtils.SafeToBool(m_value);}
	public boolean getDirty(){return m_bDirty;}

    public XoneEvalData(IFormulaParser Formula, IXoneObject Host)
    {
    	m_value = null;
    	m_formula = Formula;
    	m_host = Host;
    	m_bDirty = true;
    	m_evt = new ManualResetEvent(false);
    }
    
    public void Invalidate() //Marks the value to be evaluated again
    {
    	m_bDirty = true;
    }
    
    /**
     * Returns true only when interrupted; both a signal and a timeout return false, so the result
     * cannot tell those two apart.
     */
    public boolean Wait(int Timeout)
    {
		try {
			m_evt.waitOne(Timeout);
			return false;
		} catch (InterruptedException e) {
			return true;
		}
    }
    
    public void Evaluate() throws Exception {
        try 
        {
            // Even the no-work path sets the event so waiters are released.
            if (!m_bDirty) { m_evt.set(); return; }

            // Works on a clone so substitutions never change the parser's stored stack, and each
            // run starts from the original tokens.
            IFormulaParseStack tokens = m_formula.getStack().Clone();
            for (int i = 0; i < tokens.getCount(); i++)
            {
                java.lang.Object token = tokens.getTokenList().elementAt(i);
                if (!(token instanceof String)) { continue; }
                String str = (String)token;

                if (FormulaUtils.IsOperator(str)) { continue; }

                str = str.trim();

                // For example, "[Name]" looks up field "Name" on the host. A token that is empty
                // after trimming throws at charAt and is reported as a formula error.
                if (str.charAt(0) == '[' && str.charAt(str.length() - 1) == ']')
                {
                	String strField = str.substring(1, str.length() - 1);
                	java.lang.Object vl = m_host.get(strField);

                    if (vl instanceof String)
                    {
                        String strVal = (String)vl;
                        // A field value that reads as an operator is escaped so the parser treats
                        // it as data.
                        if (FormulaUtils.IsOperator(strVal))
                            vl = FormulaUtils.EscapeOperator(strVal);
                    }

                    tokens.getTokenList().set(i, vl);
                }
                else
                {
                	java.lang.Object vl = EvaluateLiteral(str);
                    tokens.getTokenList().set(i, vl);
                }
            }

            m_value = m_formula.EvaluateFormula(tokens);
         }
         catch (Exception e)
         {
        	// Rethrows with the message and the formula source; since the finally block clears
        	// dirty, m_value keeps its previous result after a failure.
        	e.printStackTrace();
            StringBuilder errorEvalFormula = new StringBuilder("Formula evaluation error.\n");
            if (e.getMessage() != null)
                errorEvalFormula.append(e.getMessage()).append("\n");

            errorEvalFormula.append(m_formula.getSourceText());

            throw new Exception(errorEvalFormula.toString());
         }
         finally
         {
            m_bDirty = false;
            m_evt.set();
         }
    }
    
    /**
     * Checks quoted strings first, then "##" strings, then long, then double, for example "'abc'"
     * gives "abc", "42" gives Long 42, "4.5" gives Double 4.5 and "abc" stays a String.
     */
    private java.lang.Object EvaluateLiteral(String s)
    {
        java.lang.Object o = s;

        // A lone "'" fails the length check and falls through to number parsing, which leaves it
        // as the string "'".
        if (s.startsWith("'") && s.endsWith("'") && s.length() >= 2) { s = s.substring(1, s.length() - 1); o = s; }
        else if (s.contains("##"))
        {
            try 
            { 
            	//The prepared string is evaluated again as a literal
            	String strVal = m_host.PrepareSqlString(s);
            	// If the prepared string still contains "##" it is prepared again; any exception
            	// keeps the original string.
            	o = EvaluateLiteral(strVal); 
            } 
            catch (Exception e) {}
        }
        else
        {
            try
            {
            	long l = Long.parseLong(s);
                o = l;
            }
            catch (NumberFormatException e)
            {
                try 
                { 
                	double d = Double.parseDouble(s);
                    o = d; 
                } 
                catch (NumberFormatException e1) {}
            }
        }
        return o;
    }

}
