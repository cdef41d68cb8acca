/*
 * Wraps a Java object, created by reflection from a class name, as a script runtime object. A
 * constructor loads the class with Class.forName and picks a public constructor whose parameter
 * types are the runtime classes of the arguments after the first, or a no-argument constructor
 * when there are no such arguments. Invoke resolves a name against the object's public fields
 * first and its public methods second, and passes the match to evaluateField or evaluateMethod.
 * GetTypeInfo does a similar lookup to describe the member, and GetPropertyManager builds on it.
 * Every public entry point returns null while no object exists.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

public class XoneCreateObject implements IRuntimeObject {

	private IScriptRuntime _runtime;
	private String _name;
	/**
	 * The wrapped instance. It stays null only when the second constructor receives no parameters;
	 * otherwise it is created or the constructor throws.
	 */
	private Object _object;
	
	// The first element is skipped; only the remaining ones describe the parameter types
	private static Class[] getClassParametersType(Object[] o) {
		Class [] c = null;
		// Null means no arguments. It is returned for a null array, for a single element, and when
		// any later element is null, because getClass() on it throws and the catch resets c. For
		// example, {"java.lang.StringBuilder", "abc"} gives [String.class].
		if (o == null || o.length <= 1) return c;
		
		try {
			c = new Class[o.length-1];
			for (int i=1; i<o.length; i++) {
				// Each element's exact runtime class is used, so a constructor or method only
				// matches if it declares that same class.
				c[i-1] = o[i].getClass();
			}
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		return c;
	}
		
	/**
	 * oParams is read as in the other constructor: its first element is ignored and the rest are
	 * the constructor arguments.
	 */
	public XoneCreateObject(Context c, IScriptRuntime iRuntime, String sObjectName, Object... oParams) {
		_runtime = iRuntime;
		_name = sObjectName;
		
		try {

			// A missing class, no matching constructor or a throwing constructor is rethrown
			// below, wrapped in a RuntimeException.
			Class classDefinition = Class.forName(sObjectName);
			Class[] classParameters = getClassParametersType(oParams);

			if (classParameters == null) {
				_object = classDefinition.newInstance();
				
			} else {
				Constructor cons = classDefinition.getConstructor(classParameters);
				// The first element is dropped so the values line up with classParameters; {name,
				// 5, "x"} becomes {5, "x"}.
				Object[] realValues = new Object[oParams.length-1];
				System.arraycopy(oParams, 1, realValues, 0, realValues.length);
				_object = cons.newInstance(realValues);
				
			}
		} catch( Exception ex ) {
			throw new RuntimeException(ex);
		}
	}

	public XoneCreateObject (Context c, IScriptRuntime iRuntime, Object... oParams) {
		_runtime = iRuntime;
		_object = null;
		
		// With no parameters, _name and _object stay null and every later call returns null.
		if (oParams == null || oParams.length == 0) return;
		_name = StringUtils.SafeToString(oParams[0]);
		
		try {
			Class classDefinition = Class.forName(_name);
			Class[] classParameters = getClassParametersType(oParams);

			if (classParameters == null) {
				// getConstructor(null) asks for the public no-argument constructor. A class with
				// no public constructors falls back to Class.newInstance.
				if (classDefinition.getConstructors().length > 0) {
					_object = classDefinition.getConstructor(null).newInstance(null);	
				} else {
					_object = classDefinition.newInstance();
				}
			} else {
				Constructor cons = classDefinition.getConstructor(classParameters);
				Object[] realValues = new Object[oParams.length-1];
				System.arraycopy(oParams, 1, realValues, 0, realValues.length);
				_object = cons.newInstance(realValues);
				
			}
		} catch( Exception ex ) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public String getName() {
		// Reports the runtime class of the created object, not the name it was created from.
		return (_object == null) ? null : _object.getClass().getName();
	}

	@Override
	public String getDefaultMethod() {
		if (_object == null) return null;
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		if (_object == null) return null;
		return null;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception {
		if (_object == null) return null;
		Class classDefinition = _object.getClass();
		Field f;
		// A public field with this name takes priority over a method of the same name.
		// FunctionType only affects field access.
		try {
			f = classDefinition.getField(FunctionName);
		} catch (NoSuchFieldException e) {
			f = null;
		}
		
		if (f != null) {
			return evaluateField(f, FunctionParams, FunctionType);
		} else {
			// getClassParametersType skips the first element (a constructor's class name), so the
			// call's own parameters go in after an empty first slot.
			Object[] aTypes = new Object[FunctionParams == null ? 0 : FunctionParams.length + 1];
			if (FunctionParams != null) System.arraycopy(FunctionParams, 0, aTypes, 1, FunctionParams.length);
			Class[] classParameters = getClassParametersType(aTypes);
			// getMethod needs an exact public name and exact parameter classes, and throws
			// NoSuchMethodException out of Invoke when nothing matches.
			Method m = classDefinition.getMethod(FunctionName, classParameters);
			if (m == null) {
				throw new XoneScriptException("Function: " + FunctionName + " not found.", -100, _runtime.getCurrentCodeLine());
			} else {
				return evaluateMethod(m, FunctionParams);
			}
		}
	}
	

	private Object evaluateMethod(Method m, Object[] FunctionParams) {
		Object result = null;
		try {
			// Reflection failures, including exceptions thrown by the invoked method itself, are
			// rethrown wrapped in a RuntimeException.
			result = m.invoke(_object, FunctionParams);	
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	private Object evaluateField(Field f, Object[] FunctionParams, int FunctionType) {
		Object result = null;
		// Type 1 assigns the first parameter, or null when there is none, and returns null. Type 2
		// returns the field value. Any other type does nothing. Access errors are printed and
		// swallowed.
		switch (FunctionType) {
		case 1 :
			try {
				if (FunctionParams == null || FunctionParams.length == 0) {
					f.set(_object, null);
				} else {
					f.set(_object, FunctionParams[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2 :
			try {
				return f.get(_object);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return result;
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		IRuntimeTypeInfo type = null;
		
		if (_object == null) return null;
		
		try {
			Class classDefinition = _object.getClass();
			Field f;
			try {
				f = classDefinition.getField(ElementName);
			} catch (NoSuchFieldException e) {
				f = null;
			}
			
			if (f == null) {
				Method m = null;
				// Method lookup ignores case and takes the first public method whose name matches,
				// whatever its parameter list.
				for (int i=0; i < classDefinition.getMethods().length; i++) {
					m = classDefinition.getMethods()[i];
					
					if (ElementName.equalsIgnoreCase(m.getName().toLowerCase())) {
						break;
					}
					// m is reset on each pass so that it is null after the loop when nothing
					// matched.
					m = null;
				}
				
				if (m != null) {
					type = createMethodTypeInfo(m);
				}
			} else {
				type = createFieldTypeInfo(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return type;
	}

	private static IRuntimeTypeInfo createMethodTypeInfo(Method m) {
		XoneVBSTypeInfoHolder miTypeInfo = null;
		try {
			miTypeInfo = new XoneVBSTypeInfoHolder(m.getName(), RuntimeTypeInfoType.RTTI_FUNCTION);
			Class[] paramTypes = m.getParameterTypes();
			for (int i=0; i < paramTypes.length; i++) {
				Class paramType = paramTypes[i];
				
				// Only String parameters get an entry, named after their position with type code
				// 1. A method taking (int, String) lists just "arg1".
				if (paramType.getName().compareToIgnoreCase(String.class.getName().toLowerCase()) == 0) {
					miTypeInfo.AddParam("arg" + i, 1, false);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			miTypeInfo = null;
		}
		return miTypeInfo;
		
	}
	private static IRuntimeTypeInfo createFieldTypeInfo(Field f) {
		XoneVBSTypeInfoHolder miTypeInfo = null;
		
		try {
			miTypeInfo = new XoneVBSTypeInfoHolder(f.getName(), RuntimeTypeInfoType.RTTI_PROPERTY);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return miTypeInfo;
	}
	
	
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException {
		if (_object == null) return null;
		// The type info comes from GetTypeInfo and is null when PropertyName matches no public
		// field or method.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this,_runtime, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}
}
