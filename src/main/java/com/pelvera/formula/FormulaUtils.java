/*
 * Evaluates a condition formula against an object, with false as the default result.
 */
package com.pelvera.formula;

import com.pelvera.interfaces.IXoneObject;

public class FormulaUtils {
	public static boolean evalFormula(IXoneObject objItem,String sFormula)
	{
		return XoneObjConditionEvaluator.EvaluateConditionFormula(sFormula, false, objItem);
	}
}
