package xone.interfaces;

/**
 * An object that scripts can reach by name: its methods and properties are called through Invoke
 * and described by GetTypeInfo.
 */
public interface IRuntimeObject {
	public abstract String getName();

	/**
	 * The member used when the object itself is read or assigned; empty when it has none.
	 */
	public abstract String getDefaultMethod();

	public abstract IRuntimeScope getScope();

	/**
	 * FunctionType tells a property write (1), a property read (2) or a method call.
	 */
	public abstract Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception;

	public abstract IRuntimeTypeInfo GetTypeInfo(String ElementName);

	public abstract Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException;
}
