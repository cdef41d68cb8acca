/*
 * Stand-in for org.ksoap2.serialization.SoapPrimitive of ksoap2-android, which is not served by
 * Maven Central (see README). The code uses a fork of it with the public field mInfo (the property
 * info of the primitive, set by the caller to name a column); that field is kept here.
 */
package org.ksoap2.serialization;

/**
 * A simple value read from a SOAP message: the text of an element, with its namespace and name.
 */
public class SoapPrimitive {
	protected String namespace;
	protected String name;
	protected Object value;

	/** Property info of this value in its parent, when the caller sets it (fork-only). */
	public PropertyInfo mInfo;

	public SoapPrimitive(String namespace, String name, Object value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SoapPrimitive))
			return false;
		SoapPrimitive p = (SoapPrimitive) o;
		return eq(name, p.name) && eq(namespace, p.namespace) && eq(value, p.value);
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
