/*
 * Stand-in for org.ksoap2.serialization.SoapObject of ksoap2-android, which is not served by Maven
 * Central (see README). Only the members that the code calls.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A complex SOAP element: namespace, name and an ordered list of properties (name + value, where a
 * value is a SoapPrimitive, another SoapObject, a plain Java value or null).
 */
public class SoapObject {
	protected String namespace;
	protected String name;
	protected Vector<PropertyInfo> properties = new Vector<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
		info.value = value;
		properties.addElement(info);
		return this;
	}

	/**
	 * The info is copied, so the caller may reuse it.
	 */
	public SoapObject addProperty(PropertyInfo propertyInfo, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = propertyInfo.name;
		info.namespace = propertyInfo.namespace;
		info.type = propertyInfo.type;
		info.value = value;
		properties.addElement(info);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.elementAt(index).value;
	}

	/**
	 * Value of the first property of that name; throws RuntimeException when there is none.
	 */
	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.name))
				return info.value;
		}
		throw new RuntimeException("illegal property: " + name);
	}

	/**
	 * Copies name, namespace, type and value of the property into info. The properties table
	 * (ksoap2's hint for serialisation) is not used.
	 */
	public void getPropertyInfo(int index, Hashtable<?, ?> properties, PropertyInfo info) {
		PropertyInfo p = this.properties.elementAt(index);
		info.name = p.name;
		info.namespace = p.namespace;
		info.type = p.type;
		info.value = p.value;
	}

	public PropertyInfo getPropertyInfo(int index) {
		PropertyInfo info = new PropertyInfo();
		getPropertyInfo(index, null, info);
		return info;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name == null ? "" : name).append("{");
		for (PropertyInfo info : properties) {
			sb.append(info.name).append("=").append(info.value).append("; ");
		}
		return sb.append("}").toString();
	}
}
