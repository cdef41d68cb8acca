/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of ksoap2-android, which is not served by
 * Maven Central (see README). Only the members that the code calls.
 */
package org.ksoap2.serialization;

/**
 * Name, namespace, type and value of one property of a SoapObject.
 */
public class PropertyInfo {
	public static final Class<?> OBJECT_CLASS = Object.class;

	public String name;
	public String namespace;
	public Object type = OBJECT_CLASS;
	protected Object value;

	public PropertyInfo() {
	}

	public void clear() {
		name = null;
		namespace = null;
		type = OBJECT_CLASS;
		value = null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Object getType() {
		return type;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + " : " + value;
	}
}
