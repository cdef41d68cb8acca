/*
 * Runs JavaScript through the Rhino engine for an Android app, keeping one process-wide global
 * scope that is built on first use and then reused. Each entry point enters a Rhino context,
 * usually via getRhinoContext, runs the code in a fresh child scope that inherits from the global
 * scope, and exits the context in a finally block. Rhino errors are turned into
 * XOneJavascriptException with a readable report. Java exceptions thrown from native code keep
 * their type but have their message rewritten to include script details. reset drops the global
 * scope so that the next call builds it again.
 */
package com.pelvera.android.javascript;

import android.text.TextUtils;

import com.pelvera.android.javascript.debugguer.Dim;
import com.pelvera.android.javascript.debugguer.ScriptInfo;
import com.pelvera.android.javascript.exceptions.XOneJavascriptException;
import com.pelvera.android.javascript.objects.NativeAlertFunction;
import com.pelvera.android.javascript.objects.NativeConfirmFunction;
import com.pelvera.android.javascript.objects.NativeConsole;
import com.pelvera.android.javascript.objects.NativeCreateObjectFunction;
import com.pelvera.android.javascript.objects.NativePromptFunction;
import com.pelvera.android.javascript.objects.NativeWebSocket;
import com.pelvera.android.javascript.objects.ReservedObjectGetter;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * All state is static, so every script run in the process shares the same context factory,
 * debugger and global scope.
 */
public class XOneJavascript {
	public static final String DEBUG_TAG_INTERNAL = "DebugTagInternal";
	public static final String NEWLINE = System.getProperty("line.separator");
	
	public static void DebugLog(CharSequence sMessage) {
		Utils.DebugLog("XoneJavaScript", sMessage);
	}
	
	public static final String ENTRY_POINT_FUNCTION = "runJavascript";
	/**
	 * Stays null until the first init call; after that it is never cleared, so the factory,
	 * debugger and listener are installed only once per process.
	 */
	private static XOneContextFactory mXOneContextFactory = null;
	/**
	 * Null means the next getRhinoContext call must build it with standard objects and native
	 * members; reset sets it back to null.
	 */
	private static ScriptableObject mGlobalRhinoScope = null;
	/**
	 * Reflective handle to Throwable's private message field, looked up on first use and cached
	 * for later rewrites.
	 */
	private static Field fDetailMessage = null;
	
	private static Dim mDebugImpl = null;
	/**
	 * Creates the debugger on first call and returns the same instance afterwards; init attaches
	 * it to the context factory.
	 */
	public static Dim getDebugImpl() {
		if(mDebugImpl == null) {
			mDebugImpl = new Dim();
		}
		return mDebugImpl;
	}
	
	/**
	 * Does not call getRhinoContext, so it relies on the global scope already built by another
	 * entry point; errors are passed on without any message rewriting.
	 */
	public static void run(Function mFunction, Object ...mParams) throws Exception {
		Context mRhinoContext = Context.enter();
		try {
            Scriptable mChildScope = mRhinoContext.newObject(mGlobalRhinoScope);
            mFunction.call(mRhinoContext, mChildScope, null, mParams);                
        } finally {
            Context.exit();
        }			
	}

	/**
	 * Runs script source in a child scope and reports failures with the script's name and text.
	 * The parameters are set on the global scope and again on the child scope.
	 */
	public static void run(android.content.Context mAndroidContext, String sScriptName, String sScriptText, Map<String, Object> mParameters,
			Hashtable<String, JavascriptIncludeFile> lstJavascriptIncludeFiles) throws Exception {
		
		Context mRhinoContext = getRhinoContext(mAndroidContext, mParameters);
		
		try {
           Scriptable mChildScope = mRhinoContext.newObject(mGlobalRhinoScope);
           addXOneScriptObjects(mChildScope, mParameters);
           // The source name "XoneScript" marks the main script, and getScriptExceptionText leaves
           // the Source line out for that name.
           Script mScript = mRhinoContext.compileString(sScriptText, "XoneScript", 1, null);
           mScript.exec(mRhinoContext, mChildScope);
		} catch(WrappedException ex) {
			Throwable mWrappedException = ex.getWrappedException();
			// Plugin-missing errors pass through with their own message, so callers can detect
			// them by type.
			if (mWrappedException instanceof PluginNotInstalledException) {
				throw (RuntimeException)mWrappedException;
			} else {
				ScriptInfo mScriptInfo = new ScriptInfo(sScriptName, sScriptText);
				String sNewDetails = getScriptExceptionText(mScriptInfo, ex);
				// Overwrites the wrapped exception's message through reflection so it carries
				// script context while keeping its type and stack trace; if this fails, the
				// original message is kept.
				try {
					if (fDetailMessage == null) {
						fDetailMessage = Throwable.class.getDeclaredField("detailMessage");
						fDetailMessage.setAccessible(true);
					}
					fDetailMessage.set(mWrappedException, sNewDetails);
				} catch (Throwable t) {}
				
				// Rethrows by kind so checked exceptions, runtime exceptions and errors all keep
				// their type. Only a Throwable that fits none of these rethrows the wrapper.
				if(mWrappedException instanceof RuntimeException) {
					throw (RuntimeException)mWrappedException;			
				} else if(mWrappedException instanceof Exception) {
					throw (Exception)mWrappedException;
				} else if(mWrappedException instanceof Error) {
					throw (Error)mWrappedException;
				} else {
					throw ex;
				}
			}
		} catch(JavaScriptException ex) {
			throw ex;
		} catch(RhinoException ex) {
			// If the error came from an include file, the report names that file;
			// throwScriptException always throws, so the main-script report below only runs when
			// no file matches.
			JavascriptIncludeFile jsIncludeFile = findIncludeFile(ex, lstJavascriptIncludeFiles);
			if (jsIncludeFile != null) {
				throwScriptException(jsIncludeFile, ex);
			}
			ScriptInfo mScriptInfo = new ScriptInfo(sScriptName, sScriptText);
			throwScriptException(mScriptInfo, ex);
		} finally {
           // Balances the Context.enter done inside getRhinoContext.
           Context.exit();
		}			
	}
	
    /**
     * Matches the exception's source name as a suffix of each key and returns the first hit in
     * Hashtable iteration order. For example, source "lib.js" matches the key "scripts/lib.js",
     * but it would also match "scripts/mylib.js". It returns null when the source name is empty or
     * nothing matches.
     */
    private static JavascriptIncludeFile findIncludeFile(RhinoException ex, Hashtable<String, JavascriptIncludeFile> lstJavascriptIncludeFiles) {
    	JavascriptIncludeFile file = null;
    	String sIncludeFileName = ex.sourceName();
    	if (!TextUtils.isEmpty(sIncludeFileName)){
    		Set<String> setKeys = lstJavascriptIncludeFiles.keySet();
    		for (String sKey: setKeys){
    			if (sKey.endsWith(sIncludeFileName)){
    				file = lstJavascriptIncludeFiles.get(sKey);
    				break;
    			}
    		}
    	}
    	return file;
    }

	/**
	 * Returns true when the global scope still has to be built, which happens on the first call
	 * and after reset. The factory setup runs only once either way.
	 */
	private static boolean init(android.content.Context mAndroidContext) {
		if(mXOneContextFactory == null) {
			mXOneContextFactory = new XOneContextFactory();
			ContextFactory.initGlobal(mXOneContextFactory);
			getDebugImpl().attachTo(mXOneContextFactory);					
			mXOneContextFactory.addListener(new XOneContextListener(mAndroidContext));
		}
		return (mGlobalRhinoScope == null);
	}
	
	/**
	 * Leaves a Rhino context entered, so every caller must call Context.exit. The parameters go
	 * onto the global scope on every call, so they stay visible to later runs until a later call
	 * overwrites them.
	 */
	private static Context getRhinoContext(android.content.Context mAndroidContext, Map<String, Object> mParameters) throws Exception {
		boolean bInitialLoad = init(mAndroidContext);
	    Context mRhinoContext = Context.enter();
			        
        if(bInitialLoad == true) {
            mGlobalRhinoScope = mRhinoContext.initStandardObjects();
            // On first load the parameters are added before the native members, so a parameter
            // with a name like "alert" is replaced by the native function.
            addXOneScriptObjects(mGlobalRhinoScope, mParameters);
            addCompiledRuntimeMembers(mAndroidContext, mGlobalRhinoScope);
        } else {
            addXOneScriptObjects(mGlobalRhinoScope, mParameters);
        }

		return mRhinoContext;
	}
	
	/**
	 * Calls an existing script function with the given arguments; a null argument array becomes an
	 * empty one.
	 */
	public static void run(android.content.Context mAndroidContext, Function mFunction, Map<String, Object> mParameters, Object[] mParams) throws Exception {
		if (mParams == null) {
			mParams = new Object[]{};
		}
		
		Context mRhinoContext = getRhinoContext(mAndroidContext, mParameters);
		
		try {
            Scriptable mChildScope = mRhinoContext.newObject(mGlobalRhinoScope);
            addXOneScriptObjects(mChildScope, mParameters);
            mFunction.call(mRhinoContext, mChildScope, null, mParams);
		} catch(WrappedException ex) {
			Throwable mWrappedException = ex.getWrappedException();
			if (mWrappedException instanceof PluginNotInstalledException) {
				throw (RuntimeException)mWrappedException;
			} else {
				// A function has no ScriptInfo, so the report names the function instead, or "In
				// anonymous function" when its name is empty or it is not a BaseFunction.
				StringBuilder sNewDetailsBuilder = getScriptExceptionText(ex);
				String sFunctionName = null;
				if (mFunction instanceof BaseFunction){
					sFunctionName = ((BaseFunction )mFunction).getFunctionName();
				}
				sNewDetailsBuilder.append(NEWLINE);
				if (!TextUtils.isEmpty(sFunctionName)){
					sNewDetailsBuilder.append("In function: ");
					sNewDetailsBuilder.append(sFunctionName);
				} else {
					sNewDetailsBuilder.append("In anonymous function");
				}
				String sNewDetails = sNewDetailsBuilder.toString();
				try {
					if (fDetailMessage == null) {
						fDetailMessage = Throwable.class.getDeclaredField("detailMessage");
						fDetailMessage.setAccessible(true);
					}
					fDetailMessage.set(mWrappedException, sNewDetails);
				} catch (Throwable t) {}
				
				if(mWrappedException instanceof RuntimeException) {
					throw (RuntimeException)mWrappedException;			
				} else if(mWrappedException instanceof Exception) {
					throw (Exception)mWrappedException;
				} else if(mWrappedException instanceof Error) {
					throw (Error)mWrappedException;
				} else {
					throw ex;
				}
			}
		} catch(JavaScriptException ex) {
			throw ex;
		} catch( RhinoException ex) {
			throwScriptException(ex);
		} finally {
           Context.exit();
		}			
	}
	
	/**
	 * Converts each value with javaToJS and sets it as a property, replacing any existing property
	 * of the same name; a null or empty map does nothing.
	 */
	private static void addXOneScriptObjects(Scriptable mScope, Map<String, Object> mParameters) {
		if(mParameters == null || mParameters.size() == 0) {
			return;
		}
		
		Set<Entry<String, Object>> mEntrySet = mParameters.entrySet();
		
		for(Entry<String, Object> entry : mEntrySet) {
			String sKey = entry.getKey();
			Object mValue = entry.getValue();
			ScriptableObject.putProperty(mScope, sKey, Context.javaToJS(mValue, mScope));
		}
	}
	
	/**
	 * Evaluates each file in list order into the given scope. The first failing file throws, and
	 * the files after it are not evaluated.
	 */
	private static void addCompiledIncludeFiles(Context mRhinoContext, ScriptableObject mScope, ArrayList<JavascriptIncludeFile> lstJavascriptIncludeFiles) throws IOException {
		
		if(lstJavascriptIncludeFiles == null || lstJavascriptIncludeFiles.size() == 0) {
			return;
		}
				
		for(JavascriptIncludeFile mIncludeFile : lstJavascriptIncludeFiles) {
            try {
    			mIncludeFile.getEvaluateReader(mRhinoContext, mScope);
            } catch(RhinoException ex) {
    			throwScriptException(mIncludeFile, ex);
            }
		}
	}	
	
	/**
	 * Evaluates one include file in the global scope, so its definitions are visible to every
	 * later run until reset.
	 */
	public static void evalIncludeFiles(android.content.Context mAndroidContext, Map<String, Object> mParameters, JavascriptIncludeFile mIncludeFile) throws Exception {
		if(mIncludeFile == null) {
			return;
		}
		
		Context mRhinoContext = getRhinoContext(mAndroidContext, mParameters);
		
		if(mGlobalRhinoScope == null) {
			// Exits the context entered by getRhinoContext before returning early.
			Context.exit();
			return;
		}
		
        try {
        	mIncludeFile.getEvaluateReader(mRhinoContext, mGlobalRhinoScope);
        } catch(RhinoException ex) {
            throwScriptException(mIncludeFile, ex);
        } finally {
            Context.exit();
        }
	}
	
	/**
	 * Installs the native globals console, createObject, alert, prompt, confirm and WebSocket. The
	 * Android context must implement IXoneAndroidApp, or the casts fail.
	 */
	private static void addCompiledRuntimeMembers(android.content.Context mApp, ScriptableObject mScope) throws IOException {
		try {
			ScriptableObject.putProperty(mScope, "console", Context.javaToJS(new NativeConsole(), mScope));
			ScriptableObject.putProperty(mScope, "createObject", Context.javaToJS(new NativeCreateObjectFunction((IXoneAndroidApp)mApp), mScope));
			ScriptableObject.putProperty(mScope, "alert", Context.javaToJS(new NativeAlertFunction((IXoneAndroidApp)mApp), mScope));
			ScriptableObject.putProperty(mScope, "prompt", Context.javaToJS(new NativePromptFunction((IXoneAndroidApp)mApp), mScope));
			ScriptableObject.putProperty(mScope, "confirm", Context.javaToJS(new NativeConfirmFunction((IXoneAndroidApp)mApp), mScope));
			ScriptableObject.putProperty(mScope, "WebSocket", Context.javaToJS(new NativeWebSocket(), mScope));
			
			addReservedObjects((IXoneAndroidApp)mApp, mScope);
		} catch(RhinoException ex) {
			throwScriptException(ex);
		}
	}
	
	/**
	 * Defines codeScanner, replica, pushMessage and $http as getter properties, so each object is
	 * produced by ReservedObjectGetter only when a script reads the property.
	 */
	private static void addReservedObjects(IXoneAndroidApp mApp, ScriptableObject mScope) {
		ReservedObjectGetter codeScannerGetter = new ReservedObjectGetter(mApp, mScope, "codeScanner");
		mScope.setGetterOrSetter("codeScanner", 0, codeScannerGetter, false);

		ReservedObjectGetter replicaGetter = new ReservedObjectGetter(mApp, mScope, "replica");
		mScope.setGetterOrSetter("replica", 0, replicaGetter, false);

		ReservedObjectGetter pushMessageGetter = new ReservedObjectGetter(mApp, mScope, "pushMessage");
		mScope.setGetterOrSetter("pushMessage", 0, pushMessageGetter, false);

		ReservedObjectGetter httpGetter = new ReservedObjectGetter(mApp, mScope, "$http");
		mScope.setGetterOrSetter("$http", 0, httpGetter, false);
	}
	
	/**
	 * Each throwScriptException overload always throws and never returns normally.
	 */
	private static void throwScriptException(RhinoException ex) throws IOException {
		throw new com.pelvera.android.javascript.exceptions.XOneJavascriptException(ex);
	}
	
	private static void throwScriptException(JavascriptIncludeFile jsIncludeFile, final RhinoException ex) throws IOException {
		throw new com.pelvera.android.javascript.exceptions.XOneJavascriptException(getScriptExceptionText(jsIncludeFile, ex));	
	}
	
	private static void throwScriptException(ScriptInfo mScriptInfo, final RhinoException ex) throws IOException {
		throw new com.pelvera.android.javascript.exceptions.XOneJavascriptException(getScriptExceptionText(mScriptInfo, ex));
	}
	
	private static StringBuilder getScriptExceptionText(final RhinoException ex) throws IOException {
		String sExceptionType = null;
		String sSource = ex.sourceName();
		int nLineNumber = ex.lineNumber();
		int nColumnNumber = ex.columnNumber();
		String sCause = null;
		
		if (ex instanceof WrappedException) {
			Throwable mWrappedException = ((WrappedException) ex).getWrappedException();
			sExceptionType = mWrappedException.getClass().getSimpleName();
			sCause = mWrappedException.getMessage();
		}
		
		// The wrapped exception's message is preferred; Rhino's own details are used when that
		// message is empty or the exception is not a wrapper.
		if(TextUtils.isEmpty(sCause)){
			sCause = ex.details();
		}
		
		StringBuilder sErrorInfo = new StringBuilder();
		if (ex instanceof WrappedException){
			sErrorInfo.append("Javascript runtime exception in native method.");
		} else if (ex instanceof EvaluatorException){
			sErrorInfo.append("Javascript evaluator exception.");
		} else if (ex instanceof EcmaError){
			sErrorInfo.append("Javascript runtime exception.");
		} else {
			sErrorInfo.append("Javascript exception.");
		}
		sErrorInfo.append(NEWLINE);
		if (!TextUtils.isEmpty(sExceptionType)){
			sErrorInfo.append("Exception type: ");
			sErrorInfo.append(sExceptionType);
			sErrorInfo.append(NEWLINE);
		}
		//En caso de ser "XoneScript" es el script principal del nodo
		if (!TextUtils.isEmpty(sSource) && sSource.compareTo("XoneScript")!=0){
			sErrorInfo.append("Source: ");
			sErrorInfo.append(sSource);
			sErrorInfo.append(NEWLINE);
		}
		if (!TextUtils.isEmpty(sCause)){
			sErrorInfo.append("Cause: ");
			sErrorInfo.append(sCause);
			sErrorInfo.append(NEWLINE);
		}
		// Zero means the position is unknown, so that part is left out; the newline is only added
		// when a column line follows.
		if(nLineNumber != 0){
			sErrorInfo.append("Line number: ");
			sErrorInfo.append(nLineNumber);
			if(nColumnNumber != 0){
				sErrorInfo.append(NEWLINE);
			}
		}
		if(nColumnNumber != 0){
			sErrorInfo.append("Column number: ");
			sErrorInfo.append(nColumnNumber);
		}
		return sErrorInfo;
	}
	
	/**
	 * Adds the failing source line taken from the include file, when it is available, and the
	 * include file's name.
	 */
	private static String getScriptExceptionText(JavascriptIncludeFile jsIncludeFile, final RhinoException ex) throws IOException {
		StringBuilder sErrorInfo = getScriptExceptionText(ex);
		
		String sLine = jsIncludeFile.getLine(ex.lineNumber());
		if(!TextUtils.isEmpty(sLine)){
			sErrorInfo.append(NEWLINE);
			sErrorInfo.append("Line: ");
			sErrorInfo.append(sLine);
		}
		sErrorInfo.append(NEWLINE);
		sErrorInfo.append("In include file: ");
		sErrorInfo.append(jsIncludeFile.getName());
		return sErrorInfo.toString();
	}
	
	/**
	 * Adds the failing script line, the collection name and the node. For an "onchange" node it
	 * reports the field name instead of the node name.
	 */
	private static String getScriptExceptionText(ScriptInfo mScriptInfo, final RhinoException ex) throws IOException {
		StringBuilder sErrorInfo = getScriptExceptionText(ex);
		String sCollectionName = mScriptInfo.getCollectionName();
		String sNodeName = mScriptInfo.getNodeName();
		String sLine = mScriptInfo.getLine(ex.lineNumber());
		if(!TextUtils.isEmpty(sLine)){
			sErrorInfo.append(NEWLINE);
			sErrorInfo.append("Line: ");
			sErrorInfo.append(sLine);
		}
		sErrorInfo.append(NEWLINE);
		sErrorInfo.append("In collection name: ");
		sErrorInfo.append(sCollectionName);
		sErrorInfo.append(NEWLINE);
		if(sNodeName.equals("onchange")){
			sErrorInfo.append("In <onchange> node field: ");
			sErrorInfo.append(mScriptInfo.getFieldName());
		} else {
			sErrorInfo.append("In node: ");
			sErrorInfo.append(sNodeName);
		}
		return sErrorInfo.toString();
	}	
		
	/**
	 * Only the scope is cleared; the factory, debugger and listener stay installed, and the next
	 * getRhinoContext call builds a new scope with fresh native members.
	 */
	public static void reset() {
		mGlobalRhinoScope = null;
	}	
}
