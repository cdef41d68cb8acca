package com.pelvera.db.commons;

import com.pelvera.sqlmanage.SqlParser;

/**
 * What a connection needs to know of a collection's fields when it builds SQL.
 */
public interface IFieldProperties {

	String FieldPropertyValue(String FieldName, String AttrName) throws Exception;

	String QualifyField(String FieldName) throws Exception;

	String QualifyField(String FieldName, SqlParser Sentence) throws Exception;
}
