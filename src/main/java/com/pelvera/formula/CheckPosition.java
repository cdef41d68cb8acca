/*
 * Holds ChkMarkPos's result: the operator's index and its text, or null.
 */
package com.pelvera.formula;

public class CheckPosition
{
	public int    pos;
	public String  sOper;
}
