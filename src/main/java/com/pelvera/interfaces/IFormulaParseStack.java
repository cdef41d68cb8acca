/*
 * Declares a token stack that can be cleared, counted, read as a Vector and cloned.
 */
package com.pelvera.interfaces;

import java.util.Vector;

public interface IFormulaParseStack {

    public abstract void Clear();

    public abstract Vector<Object> getTokenList();

    public abstract int getCount();

    IFormulaParseStack Clone();
}
