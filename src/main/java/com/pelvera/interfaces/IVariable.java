package com.pelvera.interfaces;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;

/**
 * A script variable: a plain value, or an array with one nested Vector level per dimension.
 */
public interface IVariable extends IRuntimeObject, IReadable, IAssignable {
	public abstract int[] GetDimensions() throws Exception;

	public abstract boolean IsArray();

	public abstract IArrayEvaluator GetEvaluator(int[] IndexList) throws Exception;

	public abstract Vector<Object> GetContents() throws XoneScriptException;
}
