package com.pelvera.properties;

/**
 * A field attribute to look for and the value it must have. A boolean attribute matches when its
 * value, read with boolDefault where it is unset, equals boolValue; any other attribute matches when
 * its text equals strDefault.
 */
public class AttributeData {
	public String Name;
	public String strDefault;
	public boolean boolDefault;
	public boolean boolValue;
	public boolean isBoolValue;

	public AttributeData(String Name, boolean boolValue, boolean boolDefault) {
		this.Name = Name;
		this.boolValue = boolValue;
		this.boolDefault = boolDefault;
		this.isBoolValue = true;
	}
}
