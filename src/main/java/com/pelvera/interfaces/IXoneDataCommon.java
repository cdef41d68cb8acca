package com.pelvera.interfaces;

/**
 * What data objects and collections have in common: the attributes of their fields and nodes,
 * their variables and the application that owns them.
 */
public interface IXoneDataCommon {
	public abstract String FieldPropertyValue(String FieldName, String AttrName) throws Exception;

	public abstract String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception;

	public abstract String NodePropertyValue(String NodeName, String ItemName, String AttrName) throws Exception;

	public abstract String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate) throws Exception;

	public abstract String PropertyTitle(String FieldName) throws Exception;

	public abstract Object getVariables(String VarName);

	public abstract void setVariables(String VarName, Object Value);

	public abstract IXoneApp getOwnerApp();
}
