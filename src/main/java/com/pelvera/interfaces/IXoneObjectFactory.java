package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;

/**
 * Makes the objects that scripts create by class id, and hands out the reserved ones by name.
 */
public interface IXoneObjectFactory {
	public abstract IRuntimeObject CreateObject(String classid);

	public abstract IRuntimeObject CreateObjectEx(Object[] params);

	public abstract IRuntimeObject GetReservedObject(String sObjectName);
}
