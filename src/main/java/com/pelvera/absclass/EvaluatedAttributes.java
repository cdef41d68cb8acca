/*
 * Pairs an attribute name with its evaluated value in public fields.
 */
package com.pelvera.absclass;

public class EvaluatedAttributes {
	public String AttributeName;
	public Object value;

	public EvaluatedAttributes(String AttrName, Object value) {
		this.AttributeName = AttrName;
		this.value = value;
	}

}
