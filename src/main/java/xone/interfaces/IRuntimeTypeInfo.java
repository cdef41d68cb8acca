package xone.interfaces;

import java.util.Hashtable;

/**
 * Describes one member of a runtime object: its name, whether it is a function or a property, and
 * its parameters.
 */
public interface IRuntimeTypeInfo {
	public abstract String getName();

	public abstract RuntimeTypeInfoType getType();

	public abstract int getParamCount();

	/**
	 * The parameters keyed by name.
	 */
	public abstract Hashtable<String, IRuntimeParameterInfo> getParameters();

	/**
	 * True when a call with ParamCount arguments fits: at least the required ones and no more than
	 * all of them.
	 */
	public abstract boolean SupportsParamCount(int ParamCount);
}
