/*
 * A Rhino ClassShutter that lets scripts see only classes annotated with ScriptAllowed. Class
 * names are loaded without initialisation through this class's loader. Unknown names are hidden,
 * and every package is allowed.
 */
package com.pelvera.android.javascript;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.ClassShutter;

public class JavascriptAllowedClassShutter implements ClassShutter {

	@Override
	public boolean visibleToScripts(String fullClassName) {
		try {
			return visibleToScripts(Class.forName(fullClassName, false, JavascriptAllowedClassShutter.class.getClassLoader()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public boolean visibleToScripts(Class<?> cl) {
		return cl.getAnnotation(ScriptAllowed.class) != null;
	}

	public boolean isPackageVisibleToScripts(String packageName) {
		return true;
	}

}
