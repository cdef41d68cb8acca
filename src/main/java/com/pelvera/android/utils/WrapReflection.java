/*
 * Looks up classes, methods, constructors and fields by name through Java reflection, makes them
 * accessible, and reads, writes or calls them on a given object. The Safe lookup helpers return
 * null on failure instead of throwing, and SafeInvoke and SafeNewInstance accept that null and
 * then yield null, so lookups and calls can be chained without try blocks. The external-package
 * helpers first require that another installed package is signed like this app. They then build a
 * PathClassLoader over its APK and either resolve one declared method or log every declared
 * method. The list helpers write a class's members to the verbose log under the tag Reflection.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WrapReflection {

	/**
	 * Returns the class for the fully qualified name, or null when Class.forName throws any
	 * Exception; Errors such as NoClassDefFoundError are not caught.
	 */
	public static Class checkIfClassExist(String strProgID) {
		Class varOut= null;
		try {
			varOut= Class.forName(strProgID);
		} catch (Exception e) {
		}  
		return varOut;
	}

	/**
	 * Climbs one superclass per recursive call until the direct superclass's fully qualified name
	 * equals strClassParent, then reads strField from that class's declared fields on objectClass.
	 * Example: for C extends B extends A with strClassParent "A", the call on C recurses to B,
	 * whose superclass is A, so A's fields are searched. Returns null when the chain reaches a
	 * class with no superclass, when no field has that name, or when access is refused.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSuperPrivateField( Object objectClass, Class classEditing, String strField, String strClassParent ) {

		Field mFields [] = null;
		Object mhValue = null;
		Field mField = null;
		Class mParentEditing = null;

		if ( classEditing.getSuperclass( ) != null ) {
			mParentEditing= classEditing.getSuperclass( );

			if ( !mParentEditing.getName( ).equals( strClassParent ) ) {
				mhValue= getSuperPrivateField( objectClass, classEditing.getSuperclass( ), strField, strClassParent );

			} else {
				// Only fields declared directly on the matched parent are searched;
				// getDeclaredFields excludes what that parent itself inherits.
				mFields = classEditing.getSuperclass().getDeclaredFields( );

				for ( int nPos= 0; nPos < mFields.length; nPos++ ) {
					mField = mFields[ nPos ];

					if ( strField.equals( mField.getName( ) ) ) {
						try {
							// setAccessible lets private fields be read; an IllegalAccessException
							// is swallowed and the loop moves on to the remaining fields.
							mField.setAccessible( true ); 
							mhValue = mField.get( objectClass );
							return (T) mhValue;
						} catch ( IllegalAccessException mEx ) {
						}
					}
				}
			}
		}    

		return (T) mhValue;
	}

	/**
	 * Same superclass climb as the recursive getter, then assigns value to the field named
	 * strField on objectClass. Nothing is reported when the parent or field isn't found or access
	 * fails, so the caller can't tell whether the write happened.
	 */
	public static void setSuperPrivateField( Object objectClass, Class classEditing, String strField, String strClassParent, Object value ) {

		Field mFields [] = null;
		Field mField = null;
		Class mParentEditing = null;

		if ( classEditing.getSuperclass( ) != null ) {
			mParentEditing= classEditing.getSuperclass( );

			if ( !mParentEditing.getName( ).equals( strClassParent ) ) {
				setSuperPrivateField( objectClass, classEditing.getSuperclass( ), strField, strClassParent, value );

			} else {
				mFields = classEditing.getSuperclass().getDeclaredFields( );

				for ( int nPos= 0; nPos < mFields.length; nPos++ ) {
					mField = mFields[ nPos ];

					if ( strField.equals( mField.getName( ) ) ) {
						try {
							mField.setAccessible( true ); 
							mField.set( objectClass, value );

						} catch ( IllegalAccessException mEx ) {
						}
					}
				}
			}
 		}
}


	/**
	 * One-level shortcut: searches only the fields declared on the runtime class's direct
	 * superclass, with no parent-name check. Fields on the runtime class itself or on higher
	 * ancestors yield null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSuperPrivateField( Object objectClass, String strField ) {
		Object mhValue = null;
		Class classEditing = objectClass.getClass( );
		Field mFields [] = classEditing.getSuperclass( ).getDeclaredFields( );

		for ( int nPos= 0; nPos < mFields.length; nPos++ ) {
			Field mField = mFields[ nPos ];

			if ( strField.equals( mField.getName( ) ) ) {
				try {
					mField.setAccessible( true ); 
					mhValue = mField.get( objectClass );
					return (T) mhValue;

				} catch ( IllegalAccessException mEx ) {
				} 
			}
		}

		return null;
	}

	/**
	 * Reads a field declared on objectClass's runtime class, private ones included; inherited
	 * fields are not searched. An absent or inaccessible field yields null, indistinguishable from
	 * a field holding null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPrivateField( Object objectClass, String strField ) {
		Object mhValue = null;
		Class classEditing = objectClass.getClass( ); 
		Field mFields [] = classEditing.getDeclaredFields( );

		for ( int nPos= 0; nPos < mFields.length; nPos++ ) {
			Field mField = mFields[ nPos ];

			if ( strField.equals( mField.getName( ) ) ) {
				try {
					mField.setAccessible( true ); 
					mhValue = mField.get( objectClass );
					return (T) mhValue;

				} catch ( IllegalAccessException mEx ) {
				} 
			}
		}

		return null;
	}


	/**
	 * Calls the first method declared on the runtime class, not inherited ones, whose name matches
	 * and whose parameter count equals strParams.length. Argument types are not compared, so among
	 * same-arity overloads the first in getDeclaredMethods order wins, and a type mismatch
	 * surfaces from invoke as IllegalArgumentException. A null strParams invokes the first name
	 * match with no arguments. Returns null when nothing matches or the method returns null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokePrivateMethod( Object objectClass, String strMethodName, Object[] strParams ) throws Exception {
		Class classEditing = objectClass.getClass( ); 
		Method mMethods [] = classEditing.getDeclaredMethods( );

		for ( Method mMethod : mMethods ) {
			if ( strMethodName.equals( mMethod.getName( ) ) ) { 
				try {
					mMethod.setAccessible( true );

					if ( strParams == null )
						return ( T ) mMethod.invoke( objectClass );

					// Overload with a different arity: keep looking
					if ( mMethod.getParameterTypes( ).length != strParams.length )
						continue;

					return ( T ) mMethod.invoke( objectClass , strParams );

				} catch ( InvocationTargetException mEx ) {
					// Rethrows the target method's own exception as a plain Exception carrying
					// only its message; its type and stack trace are dropped.
					if ( mEx.getCause( ) == null )
						throw mEx;

					else 
						throw new Exception( mEx.getCause( ).getMessage( ) );
				} 
			}
		}

		return null;
	}


	/**
	 * Same matching as invokePrivateMethod, but over getMethods, which lists public methods
	 * including inherited ones, so non-public methods are not found here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokePublicMethod( Object objectClass, String strMethodName, Object[] strParams ) throws Exception {
		Class classEditing = objectClass.getClass( ); 
		Method mMethods [] = classEditing.getMethods( );

		for ( Method mMethod : mMethods ) {
			if ( strMethodName.equals( mMethod.getName( ) ) ) { 
				try {
					mMethod.setAccessible( true );

					if ( strParams == null )
						return ( T ) mMethod.invoke( objectClass );

					// Overload with a different arity: keep looking
					if ( mMethod.getParameterTypes( ).length != strParams.length )
						continue;

					return ( T ) mMethod.invoke( objectClass , strParams );

				} catch ( InvocationTargetException mEx ) {
					if ( mEx.getCause( ) == null )
						throw mEx;

					else
						throw new Exception( mEx.getCause( ).getMessage( ) );
				} 
			}
		}

		return null;
	}


	/**
	 * Resolves a public method by the exact runtime classes of the arguments. A parameter declared
	 * as an interface, superclass or primitive therefore doesn't match; for example an Integer
	 * argument won't find an int parameter, and getMethod throws NoSuchMethodException. Each
	 * element of mParams must be non-null, since getClass is called on it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invoke(Object mObject, String sMethodName, Object[] mParams) throws Exception {
		Class<?> mClass = mObject.getClass();
		Class[] mParameterClassTypes = new Class[mParams.length];

		for (int nPos = 0; nPos < mParams.length; nPos++)
			mParameterClassTypes[nPos] = mParams[nPos].getClass();

		Method mMethod = mClass.getMethod(sMethodName, mParameterClassTypes);
		return (T) mMethod.invoke(mObject, mParams);
	}

	/**
	 * Passes a null target, which Method.invoke ignores for static methods.
	 */
	public static <T> T SafeStaticInvoke(Method mMethod, Object... mParams) {
		return SafeInvoke(null, mMethod, mParams);
	}

	/**
	 * Builds the parameter types from the arguments' runtime classes, so each argument must be
	 * non-null, and resolves them through SafeGetMethod. A null object, an unresolved method or a
	 * failed call all give null.
	 */
	public static <T> T SafeInvoke(Object mObject, String sMethod, Object... mParams) {
		T mOut = null;

		if (mObject == null)
			return null;

		Class<?> mClass = mObject.getClass();
		if (mParams != null && mParams.length > 0) {
			Class<?>[] mParamsClasses = new Class[mParams.length];

			for (int nPos = 0; nPos < mParams.length; nPos++)
				mParamsClasses[nPos] = mParams[nPos].getClass();

			Method mMethod = SafeGetMethod(mClass, sMethod, mParamsClasses);
			mOut = SafeInvoke(mObject, mMethod, mParams);

		} else {
			Method mMethod = SafeGetMethod(mClass, sMethod, new Class<?>[0]);
			mOut = SafeInvoke(mObject, mMethod);
		}

		return mOut;

	}

	/**
	 * A null method gives null. Only IllegalAccessException and InvocationTargetException are
	 * caught, printed and turned into null; IllegalArgumentException from mismatched arguments
	 * propagates. A null mParams calls the method with no arguments.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T SafeInvoke(Object mObject, Method mMethod, Object... mParams) {
		Object mOut = null;

		if (mMethod != null) {
			try {

				if (mParams == null)
					mOut = (T) mMethod.invoke(mObject);
				else
					mOut = mMethod.invoke(mObject, mParams);

			} catch (IllegalAccessException ex) {
				ex.printStackTrace();

			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
		}

		return (T) mOut;
	}

	@SuppressWarnings("unchecked")
	public static <T> T SafeInvokeGetField(Object mObject, Field mField) {
		Object mOut = null;

		try {
			mOut = mField.get(mObject);

		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} 

		return (T) mOut;
	}

	/**
	 * Loads the class by name and delegates to the Class overload; an unknown name is logged and
	 * gives false.
	 */
	public static boolean listClassMethods(String sClassID) {
		try {
			Class classID = Class.forName(sClassID);
			return listClassMethods(classID);

		} catch(ClassNotFoundException e) {
			Log.v("Reflection", "Class " + sClassID + " not found");
			return false;
		}
	}

	/**
	 * Logs each declared method as its name followed by its parameter type names, separated by
	 * spaces, e.g. "setValue java.lang.String int". Returns false for a null class, a class with
	 * no declared methods, or any exception while listing.
	 */
	public static boolean listClassMethods(Class classID) {
		try {
			if (classID == null) {
				Log.v("Reflection", "listClassMethods(Class classID): Error, classID == null");
				return false;
			}

			Log.v("Reflection", "Listing of class " + classID.getCanonicalName() + " methods");

			Method theMethods[] = classID.getDeclaredMethods();

			if (theMethods.length == 0) {
				Log.v("Reflection", "No methods found on this class.");
				return false;
			}

			for (Method currentMethod : theMethods) {
				String debugLine = currentMethod.getName();
				Class[] parameterTypes = currentMethod.getParameterTypes();
				if (parameterTypes.length != 0) {
					for (Class currentParameter : parameterTypes)
						debugLine = debugLine + " " + currentParameter.getName();
				}

				Log.v("Reflection", debugLine);
			}

			Log.v("Reflection", "End of methods listing");

			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean listClassFields(String sClassID) {
		try {
			Class classID = Class.forName(sClassID);
			return listClassFields(classID);

		}catch(ClassNotFoundException e) {
			Log.v("Reflection", "Class " + sClassID + " not found");
			return false;
		}
	}

	/**
	 * Logs each declared field as its name and canonical type name, e.g. "count int". bOut stays
	 * false unless the whole listing completes.
	 */
	public static boolean listClassFields(Class classID) {
		boolean bOut = false;

		try {
			if (classID == null) {
				Log.v("Reflection", "listClassFields(Class classID): Error, classID == null");
				return bOut;
			}

			Log.v("Reflection", "Listing of class " + classID.getCanonicalName() + " fields");

			Field theFields[] = classID.getDeclaredFields();

			if (theFields.length == 0) {
				Log.v("Reflection", "No fields found on this class.");
				return bOut;
			}

			for (Field currentMethod : theFields) {
				String debugLine = currentMethod.getName();
				String fieldClass = currentMethod.getType().getCanonicalName();
				debugLine += " " + fieldClass;

				Log.v("Reflection", debugLine);
			}

			Log.v("Reflection", "End of fields listing");

			bOut = true;

		} catch(Exception e) {
			e.printStackTrace();
		}

		return bOut;
	}

	/**
	 * @param context      Application or Activity context
	 * @param sPackageName External Package Name
	 * @param sClassName   Reflected Class name  
	 * @param sMethodName  Reflected Method
	 * @param sMethodParameterTypes List of parameter types
	 * 
	 */
	public static Method getReflectedExternalStaticMethod(Context context, String sPackageName, String sClassName, String sMethodName, Class<?>... sMethodParameterTypes) {
		Method m = null;

		try {
			Context customPluginContext = context.getApplicationContext();
			PackageInfo pInfo = customPluginContext.getPackageManager().getPackageInfo(sPackageName, 0);
			// Refuses a package whose signatures don't match this app's by throwing
			// NameNotFoundException, which the catch turns into a null result, so no class is
			// loaded from it.
			if (customPluginContext.getPackageManager().checkSignatures(customPluginContext.getPackageName(), sPackageName) != PackageManager.SIGNATURE_MATCH)
				throw new PackageManager.NameNotFoundException(sPackageName);
			// The loader reads classes from the other package's APK and native libraries from its
			// library directory, with this app's class loader as parent, so a class present in
			// both resolves from the parent first.
			String sDir = pInfo.applicationInfo.sourceDir;
			String dataDir = pInfo.applicationInfo.dataDir;
			String nativeLibDir = pInfo.applicationInfo.nativeLibraryDir;

			// Obtenemos el classloader
			PathClassLoader clsLoader = new PathClassLoader(sDir, nativeLibDir, customPluginContext.getClassLoader());

			// Cargamos la clase
			Class<?> pluginClass = clsLoader.loadClass(sClassName);

			// Recuperamos el método declarado
			m = pluginClass.getDeclaredMethod(sMethodName, sMethodParameterTypes);

		} catch(Exception ex) {
			Log.v("Reflection", "Fallo al buscar el mï¿½todo " + sMethodName );
			ex.printStackTrace();
		}
		
		// Null when the package is missing, the signatures differ, or the class or method can't be
		// found. getDeclaredMethod does not check for static, so a caller using SafeStaticInvoke
		// must name a static method.
		return m;
	}

	/**
	 * @param context      Application or Activity context
	 * @param sPackageName External Package Name
	 * @param sClassName   Reflected Class name  
	 * 
	 */
	public static boolean listMethodsInExternalClass(Context context, String sPackageName, String sClassName) {
		boolean bOut = false;

		try {
			Context customPluginContext = context.getApplicationContext();
			PackageInfo pInfo = customPluginContext.getPackageManager().getPackageInfo(sPackageName, 0);
			// Same signature check and loader setup as getReflectedExternalStaticMethod, with the
			// same false result on a mismatch.
			if (customPluginContext.getPackageManager().checkSignatures(customPluginContext.getPackageName(), sPackageName) != PackageManager.SIGNATURE_MATCH)
				throw new PackageManager.NameNotFoundException(sPackageName);
			String sDir = pInfo.applicationInfo.sourceDir;
			String dataDir = pInfo.applicationInfo.dataDir;
			String nativeLibDir = pInfo.applicationInfo.nativeLibraryDir;

			// Obtenemos el classloader
			PathClassLoader clsLoader = new PathClassLoader(sDir, nativeLibDir, customPluginContext.getClassLoader());

			// Cargamos la clase
			Class<?> pluginClass = clsLoader.loadClass(sClassName);
			// Each log line is a fixed prefix, the method name, then each parameter as canonical
			// name and simple name, e.g. "(java.lang.String String, int int)".
			for (Method currentMethod : pluginClass.getDeclaredMethods()) {
				Class[] methodParameterTypes = currentMethod.getParameterTypes();
				String sDebugMessage = "Mï¿½todo: " + currentMethod.getName();
				String sParameterDescription = "(";
				for (int nPos = 0; nPos < methodParameterTypes.length; nPos++) {
					Class parameterType = methodParameterTypes[nPos];
					sParameterDescription += parameterType.getCanonicalName() + " " + parameterType.getSimpleName();
					if (nPos < methodParameterTypes.length - 1)
						sParameterDescription += ", ";
				}
				sParameterDescription += ")";

				Log.v("Reflection", sDebugMessage + sParameterDescription);
			}

			bOut = true;

		} catch(Exception ex) {
			Log.v("Reflection", "Fallo al inspeccionar la clase " + sClassName);
			ex.printStackTrace();
		}

		return bOut;
	}

	/**
	 * Only ClassNotFoundException yields null; other loading errors propagate.
	 */
	public static Class<?> SafeGetClass(String sClass) {
		try {
			return Class.forName(sClass);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/**
	 * Each parameter type name goes through Class.forName, so primitive names such as "int" throw
	 * ClassNotFoundException and the whole lookup gives null, as does an empty or null class name.
	 */
	public static Method SafeGetMethod(String sClass, String sMethod, String... sParams) {
		Method mMethod = null;

		if (TextUtils.isEmpty(sClass) == false) {
			try {
				if (sParams != null && sParams.length != 0) {
					Class<?>[] mParams = new Class<?>[sParams.length];
					for (int nPos = 0 ; nPos < sParams.length ; nPos ++)
						mParams[nPos] = Class.forName(sParams[nPos]);

					mMethod = SafeGetMethod(Class.forName(sClass), sMethod, mParams);

				} else {
					mMethod = SafeGetMethod(Class.forName(sClass), sMethod, new Class<?>[0]);
				}


			} catch (ClassNotFoundException ex) {
			}
		}
		return mMethod;
	}

	/**
	 * An empty or null class name, or one that fails to load, gives null.
	 */
	public static Method SafeGetMethod(String sClass, String sMethod, Class<?>...clsParams) {
		Method mMethod = null;

		if (TextUtils.isEmpty(sClass) == false) {
			try {
				mMethod = SafeGetMethod(Class.forName(sClass), sMethod, clsParams);
			} catch (ClassNotFoundException ex) {
			}
		}

		return mMethod;
	}

	/**
	 * Uses the object's runtime class, so a method declared only on a superclass is found only if
	 * it is public.
	 */
	public static Method SafeGetMethod(Object mObject, String sMethod, Class<?>...clsParams) {
		if (mObject == null)
			return null;

		Class<?> mClass = mObject.getClass();
		return SafeGetMethod(mClass, sMethod, clsParams);

	}
	
	
	/**
	 * getMethod finds public methods including inherited ones; the getDeclaredMethod fallback adds
	 * non-public methods declared on mClass itself, so a non-public inherited method is not found.
	 * The result is made accessible so the SafeInvoke helpers can call private methods.
	 */
	public static Method SafeGetMethod(Class<?> mClass, String sMethod, Class<?>...clsParams) {
		Method mMethod = null;

		if (mClass != null) {
			try {
				mMethod = mClass.getMethod(sMethod, clsParams);

			} catch (NoSuchMethodException ex) {
				try {
					mMethod = mClass.getDeclaredMethod(sMethod, clsParams);
				} catch (NoSuchMethodException e) {
					return null;
				}
			}

			mMethod.setAccessible(true);
		}

		return mMethod;
	}

	@SuppressWarnings("unchecked")
	public static <T> T SafeNewInstance(Constructor<?> mConstructor, Object... mParams) {
		T mOut = null;
		if (mConstructor != null) {
			try {
				mOut = (T) mConstructor.newInstance(mParams);

			} catch (Exception ex) {

			}
		}

		return mOut;
	}

	/**
	 * Same public-then-declared lookup as SafeGetMethod, returning an accessible constructor or
	 * null.
	 */
	public static Constructor<?> SafeGetConstructor(Class<?> mClass, Class<?>...clsParams) {
		Constructor<?> mConstructor = null;

		if (mClass != null) {
			try {
				mConstructor = mClass.getConstructor(clsParams);

			} catch (NoSuchMethodException ex) {
				try {
					mConstructor = mClass.getDeclaredConstructor(clsParams);
				} catch (NoSuchMethodException e) {
					return null;
				}
			}

			mConstructor.setAccessible(true);
		}

		return mConstructor;
	}

	/**
	 * getField searches public fields through the hierarchy; the getDeclaredField fallback adds
	 * non-public fields of mClass only. The field is made accessible so SafeInvokeGetField can
	 * read private ones.
	 */
	public static Field SafeGetField(Class<?> mClass, String sField) {
		Field mField = null;

		if (mClass != null) {
			try {
				mField = mClass.getField(sField);

			} catch (NoSuchFieldException ex) {
				try {
					mField = mClass.getDeclaredField(sField);
				} catch (NoSuchFieldException e) {
					return null;
				}

			}

			mField.setAccessible(true);
		}

		return mField;
	}
}
