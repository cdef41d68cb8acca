package com.pelvera.interfaces;

/**
 * A parsed formula that can be evaluated and that tells which fields trigger it.
 */
public interface IFormulaParser {
	public abstract String getSourceText();

	public abstract IFormulaParseStack getStack();

	public abstract Object EvaluateFormula() throws Exception;

	public abstract Object EvaluateFormula(String FormulaText) throws Exception;

	public abstract Object EvaluateFormula(IFormulaParseStack Tokens) throws Exception;

	public abstract boolean IsTrigger(String FieldName);
}
