package xone.interfaces;

import com.pelvera.interfaces.IVariable;

/**
 * A property of a runtime object bound to its index parameters, read and written like a variable.
 */
public interface IRuntimePropertyManager extends IVariable {
	public abstract Object[] getParameters();

	public abstract void setParameters(Object[] value);
}
