package com.pelvera.db.commons;

/**
 * What a connection needs to know of a collection's fields when it builds SQL.
 */
public interface IFieldProperties {

	String FieldPropertyValue(String FieldName, String AttrName) throws Exception;

	String QualifyField(String FieldName) throws Exception;
}
