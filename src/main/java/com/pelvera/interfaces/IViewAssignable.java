package com.pelvera.interfaces;

/**
 * A view that shows the value of one property and is told when that value changes.
 */
public interface IViewAssignable {
	public abstract void refreshValue(IXoneObject objItem, String sProp) throws Exception;
}
