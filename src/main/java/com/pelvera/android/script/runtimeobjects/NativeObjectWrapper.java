package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;

import dalvik.system.PathClassLoader;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSVariable;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

public class NativeObjectWrapper implements IRuntimeObject, IDisposable{
	private Class<?> mWrappedClass = null;
	private Object mWrappedObject = null;
	private HashMap<String, Field> mWrappedObjectFields = new HashMap<String, Field>();
	private HashMap<String, ArrayList<Method>> mWrappedObjectMethods = new HashMap<String, ArrayList<Method>>();
	// Ignoramos el tipo al obtener la lista porque el contenido es siempre IRuntimeTypeInfo.
	@SuppressWarnings("unchecked")
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
    private static Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoListControlMethods = CreateTypeInfoDataControlMethods();
    private Context context = null;
    private IScriptRuntime m_runtime = null;
	private boolean bIgnoreSecurity = false; // Si es true, no se exige la anotación ScriptAllowed
	private boolean bIgnoreCaseMethodName;

	/**
	 * Nothing is wrapped yet; scripts must call FindClass, FindClassInExternalPackage or
	 * WrapObject before any other member is usable.
	 */
	public NativeObjectWrapper(Context context, IScriptRuntime runtime) {
        // Keeping the application context avoids holding a shorter-lived context such as an
        // Activity for the wrapper's lifetime.
        this.context = context.getApplicationContext();
		m_runtime = runtime;
	}

	// Para instanciar objetos a raiz de clases ya conocidas
	public NativeObjectWrapper (Context context, IScriptRuntime runtime, Class<?> mObject, boolean bIgnoreCase) {
		mWrappedClass = mObject;
		this.context = context.getApplicationContext();
		m_runtime = runtime;
		bIgnoreCaseMethodName = bIgnoreCase;
		init();
	}
	
	// Instancia la clase indicada con los parámetros de constructor dados.
	public NativeObjectWrapper(Context context, IScriptRuntime runtime, Class<?> mObjectClass, Object[] mConstructorParameters) {
		try {
			// The class must be set before instantiating, since getName() in the error path reads
			// it. Every failure is rethrown as RuntimeException.
			mWrappedClass = mObjectClass;
			newWrappedObjectInstance(mConstructorParameters);
            // Los nombres de los métodos no distinguen mayúsculas de minúsculas.
			this.context = context.getApplicationContext();
			m_runtime = runtime;
            bIgnoreCaseMethodName = true;
			init();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	// Envuelve un objeto ya instanciado.
	public NativeObjectWrapper(Context context, IScriptRuntime runtime, Object mObject, boolean bIgnoreCase) {
		if (mObject == null)
			throw new NullPointerException("mWrappedObject == null");
		mWrappedObject = mObject;
		mWrappedClass = mObject.getClass();
		this.context = context.getApplicationContext();
		m_runtime = runtime;
		bIgnoreCaseMethodName = bIgnoreCase;
		init();
	}
	
	// Instancia la clase indicada por su nombre; los nombres de los métodos
	// no distinguen mayúsculas de minúsculas.
	public NativeObjectWrapper(Context context, IScriptRuntime runtime, String sObjectClass, Object[] mConstructorParameters) {
		try {
			mWrappedClass = Class.forName(sObjectClass);
			newWrappedObjectInstance(mConstructorParameters);
			this.context = context.getApplicationContext();
			m_runtime = runtime;
            bIgnoreCaseMethodName = true;
			init();
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

    // Para instanciar objetos a raiz de un objeto ya instanciado
	public NativeObjectWrapper (Context context, IScriptRuntime runtime, Object mObject) {
        this(context, runtime, mObject, true);
    }

    // Para instanciar objetos a raiz de clases ya conocidas
    public NativeObjectWrapper (Context context, IScriptRuntime runtime, Class<?> mObject) {
        this(context, runtime, mObject, true);
    }

    private void init() {
		// Throws SecurityException unless the class itself carries @ScriptAllowed, so such a class
		// cannot be wrapped at all.
		doSecurityCheck(getWrappedClass(), true);
		mWrappedObjectFields.clear();
		mWrappedObjectMethods.clear();
		getWrappedClassMembers();
		CreateTypeInfoDataControlMethods();
		CreateTypeInfoData();
	}

	private void newWrappedObjectInstance(Object[] mConstructorParameters) throws Exception {
		Constructor<?> mConstructor;
		// With no arguments getConstructor() only finds a public no-argument constructor and
		// throws NoSuchMethodException otherwise.
		if((mConstructorParameters == null) || (mConstructorParameters.length == 0)) {								
			// Sin parámetros de inicialización, llamaremos al constructor por defecto.
			mConstructor = mWrappedClass.getConstructor();
			mConstructor.setAccessible(true);
			// Y generamos la instancia del objeto envuelto.
			mWrappedObject = mConstructor.newInstance();										
		}
		else	{
			// Recuperamos el constructor adecuado.
			prepareSetterParameters(mConstructorParameters);
			mConstructor = findCorrectConstructor(mConstructorParameters);										
			if (mConstructor == null)
				throw new NullPointerException(getName() + ": Constructor adecuado no encontrado.");
			// Y generamos la instancia del objeto envuelto.
			mWrappedObject = mConstructor.newInstance(mConstructorParameters);										
		}
	}

    /**
     * Class.isInstance is always false for a primitive class such as int.class, so without this
     * check a boxed argument could never match a primitive parameter; an Integer 5 against an int
     * parameter passes only here.
     */
    private static boolean isBoxedParameter(Object mParameter, Class<?> mParameterClass) {
        return ((mParameter instanceof Integer) &&
                (mParameterClass.equals(int.class) || mParameterClass.equals(Integer.class)
                )) ||
                ((mParameter instanceof Float) &&
                        (mParameterClass.equals(float.class) || mParameterClass.equals(Float.class)
                        )) ||
                ((mParameter instanceof Double) &&
                        (mParameterClass.equals(double.class) || mParameterClass.equals(Double.class)
                        )) ||
                ((mParameter instanceof Long) &&
                        (mParameterClass.equals(long.class) || mParameterClass.equals(Long.class)
                        ))
                ;
    }

	public Class<?> getWrappedClass() {
		return mWrappedClass;
	}

	public Object getWrappedObject() {
		return mWrappedObject;
	}

	// Obtenemos la lista de campos y métodos de la clase y de todas sus superclases.
	private void getWrappedClassMembers() {
		Class<?> mCurrentClass = getWrappedClass();
		// The walk goes up to and including Object; members there still need @ScriptAllowed to be
		// listed. Array classes stop the walk at once.
		while ((mCurrentClass != null) && (!mCurrentClass.isArray())) {
			addClassFields(mCurrentClass);
			addClassMethods(mCurrentClass);
			mCurrentClass = mCurrentClass.getSuperclass();
		}
	}
	
	private void addClassFields(Class<?> mClass) {
		// Obtenemos la lista de todos los campos declarados en la clase especificada.
		Field[] mFields = mClass.getDeclaredFields();
		for(Field mCurrentField : mFields) {
			// Seteamos el acceso a todos los campos (también para elementos "private").
			mCurrentField.setAccessible(true);
			// Comprobamos que el campo sea accesible desde "scripts".
			if(doSecurityCheck(mCurrentField, false)) {
				// Locale.US keeps lowercasing independent of the device locale; under a Turkish
				// locale "ID" would otherwise become a dotless-i key that no script lookup
				// matches.
				if (bIgnoreCaseMethodName)
					mWrappedObjectFields.put(mCurrentField.getName().toLowerCase(Locale.US), mCurrentField);
				else
					mWrappedObjectFields.put(mCurrentField.getName(), mCurrentField);
			}
		}
	}
	
	private void addClassMethods(Class<?> mClass) {
		// Obtenemos la lista de todos los métodos declarados en la clase especificada.
		Method[] mMethods = mClass.getDeclaredMethods();
		// Subclasses are visited before their superclasses, so a subclass declaration enters its
		// list before the superclass one with the same signature, and overload resolution tries
		// the most derived one first.
		for(Method mNewMethod : mMethods) {
			// Seteamos el acceso a todos los métodos (también para elementos "private").
			mNewMethod.setAccessible(true);
			// Comprobamos que el método sea accesible desde "scripts"
			// (debe tener la anotación @ScriptAllowed).
			if(doSecurityCheck(mNewMethod, false)) {
				// Miramos si es o no una sobrecarga de método.
				// En ese caso el nombre del método ya debe de estar incluido en el vector de sobrecargas.
				// En caso negativo se crea una entrada correspondiente a un método no sobrecargado.
				String sKey;
				if (bIgnoreCaseMethodName)
					sKey = mNewMethod.getName().toLowerCase(Locale.US);
				else
					sKey = mNewMethod.getName();	
				ArrayList<Method> lstOverloadedMethods = mWrappedObjectMethods.get(sKey);
				if(lstOverloadedMethods == null) { // Si no estaba el nombre, no se trata de una sobrecarga de método.
					ArrayList<Method> lstNewOverloadedMethods = new ArrayList<Method>();
					mWrappedObjectMethods.put(sKey, lstNewOverloadedMethods);
					lstNewOverloadedMethods.add(mNewMethod);
				}
				else { // el nombre ya se había añadido; podríamos estar ante una sobrecarga de método.
					// The lookup starts from the superclass of this method's declaring class, not
					// from the wrapped class.
					Method mOverriddenMethod = getSuperclassOverriddenMethod(mNewMethod);
					if(mOverriddenMethod == null) { // No hay método sobreescrito. Se trata de una sobrecarga.
						lstOverloadedMethods.add(mNewMethod);
					}
					else { // Se trata de un método sobreescrito.
						if(isTopLevelOverriddenMethod(mNewMethod, mOverriddenMethod))
							lstOverloadedMethods.add(mNewMethod);
					}
				}
			}
		}
	}

	// Este método recibe un método declarado en una clase.
	// Devuelve el método de la superclase que es sobreescrito por el especificado como parámetro.
	// Si no sobreescribe ninguno o no encontramos ninguna superclase, se devuelve null.
	private static Method getSuperclassOverriddenMethod(Method mMethod) {
        // For interfaces and for methods declared on Object there is no superclass, so null is
        // returned and the method counts as an overload.
        Class<?> mSuperclass = mMethod.getDeclaringClass().getSuperclass();
        Method method;
        if (mSuperclass == null) {
            method = null;
        } else {
            // Cogemos los parámetros del método.
            Class<?>[] mParameterTypes = mMethod.getParameterTypes();
            // Cogemos el nombre del método.
            String sMethodName = mMethod.getName();
            method = WrapReflection.SafeGetMethod(mSuperclass, sMethodName, mParameterTypes);
        }
		return method;
	}
	
	private static boolean isOverriddenMethod(Method mNewMethod) {
		Method mOverriddenMethod = getSuperclassOverriddenMethod(mNewMethod);
		return (mOverriddenMethod != null);
	}

	private static boolean isTopLevelOverriddenMethod(Method mNewMethod, Method mOverriddenMethod) {
		Class<?> mNewMethodDeclaringClass = mNewMethod.getDeclaringClass();
		Class<?> mOverriddenMethodDeclaringClass = mOverriddenMethod.getDeclaringClass();
		return mOverriddenMethodDeclaringClass.isAssignableFrom(mNewMethodDeclaringClass);
	}

    private boolean doSecurityCheck(AnnotatedElement mElement, boolean bThrowException) {
        boolean result;
        if (bIgnoreSecurity)
            result = true;
        else {
            boolean isAccessible = (mElement.getAnnotation(ScriptAllowed.class) != null);
            if(!isAccessible) {
                if(bThrowException)
                    throw new SecurityException("Native element " + getName() + " not allowed for use in scripts.");
                result = false;
            } else
                result = true;
        }
        return result;
    }

	private static boolean isProcessedValue(Object mValue) {
        return 	((mValue == null)
                || (mValue instanceof IRuntimeObject)
                || (mValue instanceof CharSequence) // Incluye String
                || (mValue instanceof Integer)
                || (mValue instanceof Float)
                || (mValue instanceof Double)
                || (mValue instanceof Long)
                || (mValue instanceof Boolean)
                || (int.class.isInstance(mValue))
                || (float.class.isInstance(mValue))
                || (double.class.isInstance(mValue))
                || (long.class.isInstance(mValue))
                );
	}
	
	private Constructor<?> findCorrectConstructor(Object[] mConstructorParameters) {
		// Declared constructors include private ones; each must carry @ScriptAllowed, and the
		// first one whose arity and argument types match is used.
		Constructor<?>[] mConstructors = getWrappedClass().getDeclaredConstructors();
		for(Constructor constructor:mConstructors) {
            constructor.setAccessible(true);
			if(doSecurityCheck(constructor, false)) {
				// Cogemos los parámetros del método.
				Class<?>[] mConstructorParameterTypes = constructor.getParameterTypes();			
		        // Si no tienen el mismo número descartamos el constructor.
				if(mConstructorParameterTypes.length == mConstructorParameters.length) {
					int j;
					for(j=0; j < mConstructorParameterTypes.length; j++)
						if((mConstructorParameters[j] != null) 
									&& (!mConstructorParameterTypes[j].isInstance(mConstructorParameters[j]))
                                    && (!isBoxedParameter(mConstructorParameters[j], mConstructorParameterTypes[j]))
											)
							break;
					if(j == mConstructorParameterTypes.length)
						return constructor;
				}
			}
		}
		return null;
	}

    private static Method findCorrectMethodOverload(ArrayList<Method> lstOverloadedMethods, Object[] FunctionParams) {
        // Pasamos por cada método sobrecargado del mismo.
        Method method;
        // Overloads are tried in list order and the first compatible one wins; a null argument
        // matches any parameter type.
        for(int i = 0; i < lstOverloadedMethods.size(); i++) {
            // Obtenemos la sobrecarga actual de método.
            method = lstOverloadedMethods.get(i);
            // Cogemos todos los parámetros de la sobrecarga
            Class<?>[] mParameterClasses = method.getParameterTypes();
            // Si la sobrecarga no tiene parámetros la aceptamos.
            if((FunctionParams == null) && (mParameterClasses.length == 0)) {
                return method;
            }
            // Si el número de parámetros coincide, comprobamos los tipos de todos los mismos.
            if((FunctionParams != null) && (mParameterClasses.length == FunctionParams.length)) {
                int j;
                // Pasamos por cada parámetro de la sobrecarga
                for(j = 0; j < mParameterClasses.length; j++) {
                    // Si hay algún parámetro en el que no haya coincidencia de tipo lo descartados la sobrecarga
                    // ('instanceof' sirve tanto para tipos como para subtipos).
                    if(FunctionParams[j] != null && !isBoxedParameter(FunctionParams[j], mParameterClasses[j])) {
                        // Unwrapping writes into the caller's array even when this overload is
                        // rejected later, so the array handed to Method.invoke already holds the
                        // raw objects.
                        if(FunctionParams[j] instanceof NativeObjectWrapper)
                            FunctionParams[j] = ((NativeObjectWrapper)FunctionParams[j]).getWrappedObject();
                        if(!mParameterClasses[j].isInstance(FunctionParams[j]))
                            break;
                    }
                }
                // Si se han superado todas las comprobaciones aceptamos la sobrecarga de método.
                if(j == mParameterClasses.length)
                    return method;
            }
        }
        return null;
    }
	
	private static boolean isControlMethod(String FunctionName) {
		// Los nombres de los métodos de control no distinguen mayúsculas de minúsculas.
		return ((FunctionName.compareToIgnoreCase("FindClass") == 0) 
					|| (FunctionName.compareToIgnoreCase("FindClassInExternalPackage") == 0)
					|| (FunctionName.compareToIgnoreCase("NewInstance") == 0)
					|| (FunctionName.compareToIgnoreCase("WrapObject") == 0)
					);
	}

	private Object invokeControlMethod(String FunctionName, Object[] FunctionParams) throws Exception {
		return (FunctionName.compareToIgnoreCase("FindClass") == 0)
				? FindClass(FunctionName, FunctionParams)
				: (FunctionName.compareToIgnoreCase("FindClassInExternalPackage") == 0)
					? FindClassInExternalPackage(FunctionName, FunctionParams)
					: (FunctionName.compareToIgnoreCase("NewInstance") == 0)
						? NewInstance(FunctionParams)
						: (FunctionName.compareToIgnoreCase("WrapObject") == 0)
							? WrapObject(FunctionName, FunctionParams)
							: null
				;
	}
	
	private Object FindClass(String FunctionName, Object[] FunctionParams) throws Exception {
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

		mWrappedClass = Class.forName(StringUtils.SafeToString(FunctionParams[0]));
		// Boolean.parseBoolean accepts only "true" in any case; every other text, including null,
		// gives false.
		bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[1]));
		init();
		return null;
	}
	
    // Carga la clase indicada desde el APK de otro paquete instalado.
	private Object FindClassInExternalPackage(String FunctionName, Object[] FunctionParams) throws Exception {
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
		
		String sPackageName = StringUtils.SafeToString(FunctionParams[0]);
		String sClassName = StringUtils.SafeToString(FunctionParams[1]);
		bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[2]));
		// Fails with NameNotFoundException when the package is not installed.
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(sPackageName, 0);
		if (context.getPackageManager().checkSignatures(context.getPackageName(), sPackageName) != PackageManager.SIGNATURE_MATCH)
			throw new PackageManager.NameNotFoundException(sPackageName);
		String sDir = pInfo.applicationInfo.sourceDir;
		String dataDir = pInfo.applicationInfo.dataDir;
		// Native libraries are looked up in the other package's native library directory.
		String nativeLibDir = pInfo.applicationInfo.nativeLibraryDir;
		// The parent is this app's class loader, so annotations such as ScriptAllowed on the
		// loaded class resolve to the same class that doSecurityCheck looks for.
		PathClassLoader classLoader = new PathClassLoader(sDir, nativeLibDir, context.getClassLoader());
		mWrappedClass = classLoader.loadClass(sClassName);
		init();
		return null;
	}

	private Object NewInstance(Object[] FunctionParams) throws Exception {
		// Replaces only the wrapped object; the class and its member tables stay as they were.
		// Null or empty arguments need a public no-argument constructor.
		newWrappedObjectInstance(FunctionParams);
		return null;
	}
	
	private Object WrapObject(String FunctionName, Object[] FunctionParams) throws Exception {
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		// A null first argument fails at getClass() below.
		mWrappedObject = FunctionParams[0];
		mWrappedClass = getWrappedObject().getClass();
		bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[1]));
		init();
		return null;
	}
		
	// Traducimos el valor devuelto por el método al formato del xonevbscript
	private Object convertValueToVBScript(String sMethodOrField, Object mValue) {
		// Values already usable by the script pass through; anything else is converted below.
		if (!isProcessedValue(mValue)) {
			if (mValue instanceof Object[])
				mValue = objectArrayToXOneVBScriptVariable(sMethodOrField, (Object[])mValue);
            else if (mValue instanceof Iterable)
                mValue = iterableToXOneVBScriptVariable(sMethodOrField, (Iterable)mValue);
            else if (mValue instanceof Enum) 	
                mValue = ((Enum)mValue).name();
            else
                mValue = new NativeObjectWrapper(context, m_runtime, mValue, bIgnoreCaseMethodName);
		}
		return mValue;
	}
	
	// Si algún parámetro es un objeto envuelto, lo sustituimos por el objeto original.
	private static void prepareSetterParameters(Object[] FunctionParams) {
		if(FunctionParams != null)	{				
			for(int i=0; i < FunctionParams.length; i++)
				if(FunctionParams[i] instanceof NativeObjectWrapper) 
					FunctionParams[i] = ((NativeObjectWrapper)FunctionParams[i]).getWrappedObject();
		}
	}
	
	private static XoneVBSVariable objectArrayToXOneVBScriptVariable(String sMethodOrField, Object[] lstValues) {
		// The same array first gives the size to the constructor and is then reused as the index
		// of each element; for 3 values the result named "<method>.result" has slots 0, 1 and 2.
		int[] dimensions = new int[] { lstValues.length };
		// Nombre de la variable resultado.
		XoneVBSVariable lstResult = new XoneVBSVariable(sMethodOrField + ".result", dimensions, null);
		for (int i = 0; i < lstValues.length; i++) {			
			try {
                dimensions[0] = i;
				IArrayEvaluator evaluator = lstResult.GetEvaluator(dimensions);	
				evaluator.AssignValue(lstValues[i]);	
			} 
			catch (Exception e) {
				e.printStackTrace();
			}																								
		}
		return lstResult;
	}

    private static XoneVBSVariable iterableToXOneVBScriptVariable(String sMethodOrField, Iterable<?> lstValues) {
        // Contamos los elementos del Iterable.
        int nLength = 0;
        // The Iterable is walked twice, first to size the result and then to fill it, so it must
        // give a fresh iterator on each call.
        for(Iterator<?> iterator = lstValues.iterator(); iterator.hasNext(); ) {
            iterator.next();
            nLength++;
        }
        int[] dimensions = new int[] {nLength};
        // Nombre de la variable resultado.
        XoneVBSVariable lstResult = new XoneVBSVariable(sMethodOrField + ".result", dimensions, null);
        nLength = 0;
        for(Iterator<?> iterator = lstValues.iterator(); iterator.hasNext(); ) {
            Object mValue = iterator.next();
            try {
                // The index only advances on success, so a failed element shifts the rest down;
                // with 4 elements and the 2nd failing, slots 0 to 2 are filled and slot 3 stays
                // unassigned.
                dimensions[0] = nLength;
                IArrayEvaluator evaluator = lstResult.GetEvaluator(dimensions);
                evaluator.AssignValue(mValue);
                nLength++;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lstResult;
    }
	
	@Override
	public String toString() {
		// A wrapper holding only a class prints the class instead.
		return (getWrappedObject() != null) ? getWrappedObject().toString() : getWrappedClass().toString();
	}

	@Override
	public String getName() {
		return getWrappedClass().getSimpleName();
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}	
	
	// Construimos la información de tipos de los métodos de control.
	private static Hashtable<String, IRuntimeTypeInfo> CreateTypeInfoDataControlMethods() {		
		// Built once and shared by every instance; keys are lowercased ("findclass"), as
		// GetTypeInfo looks control methods up.
		Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<String, IRuntimeTypeInfo>();
		
		// FindClass
		XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder("FindClass", RuntimeTypeInfoType.RTTI_FUNCTION);		
		typeInfo.AddParam("classname", 1, false);
		typeInfo.AddParam("ignorecase", 6, false);
		lstTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
		// FindClassInExternalPackage
		XoneVBSTypeInfoHolder typeInfo1 = new XoneVBSTypeInfoHolder("FindClassInExternalPackage", RuntimeTypeInfoType.RTTI_FUNCTION);		
		typeInfo1.AddParam("packagename", 1, false);
		typeInfo1.AddParam("classname", 1, false);
		typeInfo1.AddParam("ignorecase", 6, false);
		lstTypeInfo.put(typeInfo1.getName().toLowerCase(Locale.US), typeInfo1);
		
		// NewInstance
		XoneVBSTypeInfoHolder typeInfo2 = new XoneVBSTypeInfoHolder("NewInstance", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstTypeInfo.put(typeInfo2.getName().toLowerCase(Locale.US), typeInfo2);
		
		// WrapObject
		XoneVBSTypeInfoHolder typeInfo3 = new XoneVBSTypeInfoHolder("WrapObject", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo3.AddParam("classname", 8, false);
		typeInfo3.AddParam("ignorecase", 6, false);
		lstTypeInfo.put(typeInfo3.getName().toLowerCase(Locale.US), typeInfo3);
		
		return lstTypeInfo;
	}	
		
	private void CreateTypeInfoData() {			
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();		
		// Primero incluimos en la lista todos los métodos de la clase a envolver.		
		String sCurrentMethodName;
		ArrayList<Method> lstOverloadedMethods;
		Method mCurrentMethod;
		
		Iterator<Map.Entry<String, ArrayList<Method>>> it = mWrappedObjectMethods.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ArrayList<Method>> pairs = it.next();
			sCurrentMethodName = pairs.getKey();
			// Dado que mWrappedObjectMethods es un hash de arrays, obtenemos el array asociado a un código de método:
			lstOverloadedMethods = pairs.getValue();
			// Tan solo se usa la primera sobrecarga del método.
			mCurrentMethod = lstOverloadedMethods.get(0);
			XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(sCurrentMethodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			// Añadimos todos los posibles tipos del parámetro.
			Class<?>[] mParameterClasses = mCurrentMethod.getParameterTypes();
			for(Class<?> cCurrentMethodParameterClass:mParameterClasses) {
				// El nombre del parámetro se genera aleatoriamente.
				String sParameterName = Utils.getRandomAlphabeticString(10);
				int nType;
				// The first matching branch sets the code; unmatched types get 255.
				if((Float.class.isAssignableFrom(cCurrentMethodParameterClass))
							|| (Double.class.isAssignableFrom(cCurrentMethodParameterClass))
							|| (float.class.isAssignableFrom(cCurrentMethodParameterClass))
							|| (double.class.isAssignableFrom(cCurrentMethodParameterClass))
										)
					nType = 5;
				else if((Long.class.isAssignableFrom(cCurrentMethodParameterClass))
						|| (long.class.isAssignableFrom(cCurrentMethodParameterClass))
									)
					nType = 3;
				else if(Number.class.isAssignableFrom(cCurrentMethodParameterClass))
					nType = 2;
				else if((Boolean.class.isAssignableFrom(cCurrentMethodParameterClass))
						|| (boolean.class.isAssignableFrom(cCurrentMethodParameterClass))
						)
					nType = 6;
				else if(CharSequence.class.isAssignableFrom(cCurrentMethodParameterClass))
					nType = 1;
				else if(Calendar.class.isAssignableFrom(cCurrentMethodParameterClass))
					nType = 4;
				else if(cCurrentMethodParameterClass.isArray())
					nType = 7;
				else
					nType = 255;
				typeInfo.AddParam(sParameterName, nType, false);
			}
			m_lstTypeInfoList.put(typeInfo.getName(), typeInfo);
		}			
		
		// Y a continuación las propiedades a las que se puede acceder como campos.		
		String sCurrentFieldName;		
		// Fields are added after methods, so a field whose key equals a method's replaces that
		// entry with a property.
		Iterator<Map.Entry<String, Field>> itField = mWrappedObjectFields.entrySet().iterator();
		while(itField.hasNext()) {
			Map.Entry<String, Field> pairs = itField.next();
			sCurrentFieldName = pairs.getKey();
			XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(sCurrentFieldName, RuntimeTypeInfoType.RTTI_PROPERTY);
			m_lstTypeInfoList.put(typeInfo.getName(), typeInfo);
		}
	}

    @Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)  throws Exception {	
		// Los métodos de control se atienden antes que los del objeto envuelto.
		if ((FunctionType == 0) && (isControlMethod(FunctionName)))
			return invokeControlMethod(FunctionName, FunctionParams);
		
		Object result;
		String sMethodOrField;
		// The name is lowered the same way the keys were built in addClassMethods and
		// addClassFields, or looked up unchanged.
		if (bIgnoreCaseMethodName)
			sMethodOrField = FunctionName.toLowerCase(Locale.US);
		else
			sMethodOrField = FunctionName;
		// 0 calls a method, 1 sets a field, 2 reads a field.
		switch(FunctionType)
		{
		case 0:
			result = InvokeMethod(sMethodOrField, FunctionParams);
			break;
		case 1:
			// Setter de campo.
			prepareSetterParameters(FunctionParams);
			result = SetProperty(sMethodOrField, FunctionParams);
			break;
		// Getter de campo.
		case 2:
			result = GetProperty(sMethodOrField);
			break;
		default:
			throw new Exception(getName() + ": Tipo de operación desconocida.");
		}
		
		return result;
	}

	private Object InvokeMethod(String MethodName, Object[] FunctionParams) throws Exception {
		// Obtenemos la lista de todos los overloads del método:
		if(!mWrappedObjectMethods.containsKey(MethodName))
			throw new Exception(getName() + ": Método " + MethodName + " no implementado.");
		ArrayList<Method> lstOverloadedMethods = mWrappedObjectMethods.get(MethodName);
		
		// Buscamos la sobrecarga correcta según los argumentos que nos están pasando.
		Method mMethod = findCorrectMethodOverload(lstOverloadedMethods, FunctionParams);
		if (mMethod == null)
			throw new NullPointerException(getName() + ": Sobrecarga de método " + MethodName + " no encontrada.");
		
		// COMPROBACIÓN DE EXISTENCIA DEL OBJETO:
		if((!Modifier.isStatic(mMethod.getModifiers())) && (mWrappedObject == null)) {
			throw new NullPointerException(getName() + ": El método " + MethodName 
												+ " no es estático pero el objeto envuelto es null");			
		}
		
		// Obtenemos el valor de retorno del método.
		Object mReturnValue = mMethod.invoke(mWrappedObject, FunctionParams);
		
		// Traducimos el valor devuelto por el método al formato del xonevbscript
		return convertValueToVBScript(MethodName, mReturnValue);
	}

	private Object GetProperty(String PropertyName) throws Exception {
		if(!mWrappedObjectFields.containsKey(PropertyName))
			throw new Exception(getName() + ": Propiedad " + PropertyName + " no implementada.");
		
		// Obtenemos el campo al que estamos accediendo.
		Field mField = mWrappedObjectFields.get(PropertyName);
		
		// Obtenemos el valor del campo.
		Object mReturnValue = mField.get(mWrappedObject);
		
		// Traducimos el valor al formato del xonevbscript
		return convertValueToVBScript(PropertyName, mReturnValue);
	}
	
	private Object SetProperty(String PropertyName, Object[] FunctionParams) throws Exception {
		if(!mWrappedObjectFields.containsKey(PropertyName))
			throw new Exception(getName() + ": Propiedad " + PropertyName + " no implementada.");
		
		// Obtenemos el campo al que estamos accediendo.
		Field mField = mWrappedObjectFields.get(PropertyName);
		
		// Le asignamos su valor (null si no hay parámetros).
		if(FunctionParams == null) {
			mField.set(mWrappedObject, null);
		}
		else {
			// A setter takes exactly one value.
			Utils.CheckIncorrectParamCount(PropertyName, FunctionParams, 1);
			mField.set(mWrappedObject, FunctionParams[0]);
		}
		return null;
	}

    @Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        String ElementNameLowerCase = ElementName.toLowerCase(Locale.US);
        // Control methods are looked up with the lowered name; other elements follow the wrapper's
        // case mode.
        if(m_lstTypeInfoListControlMethods.containsKey(ElementNameLowerCase)) {		
            return m_lstTypeInfoListControlMethods.get(ElementNameLowerCase);
        }
        else if (bIgnoreCaseMethodName) {
            if(m_lstTypeInfoList.containsKey(ElementNameLowerCase))
                return m_lstTypeInfoList.get(ElementNameLowerCase);
        } else {
            if(m_lstTypeInfoList.containsKey(ElementName))
                return m_lstTypeInfoList.get(ElementName);
        }
        // Unknown names give null, which GetPropertyManager passes on unchanged.
        return null;
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	@Override
	public boolean dispose() {
		boolean result;

		// After disposal the member tables are null, so any further Invoke or GetTypeInfo on this
		// wrapper fails; the shared control table is kept.
		try {
			mWrappedObject = null;
			mWrappedClass = null;
			if(mWrappedObjectMethods != null){
				mWrappedObjectMethods.clear();
				mWrappedObjectMethods = null;
			}
			if(mWrappedObjectFields != null){
				mWrappedObjectFields.clear();
				mWrappedObjectFields = null;
			}
			if(m_lstTypeInfoList != null){
				m_lstTypeInfoList.clear();
				m_lstTypeInfoList = null;
			}
			context = null;
			m_runtime = null;
			result = true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} 
		
		return result;	
	}
}
