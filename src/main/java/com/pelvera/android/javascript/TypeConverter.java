/*
 * Converts values between Java and Rhino JavaScript forms. toJavascript turns a Calendar or Date
 * into a JavaScript Date built from its millisecond time, and needs a Rhino Context entered on the
 * current thread. toJava dispatches on runtime type to unwrap Java wrappers, JavaScript Dates,
 * arrays and concatenated strings, and passes anything else through unchanged. Results are
 * unchecked casts to the caller's type.
 */
package com.pelvera.android.javascript;

import java.util.Vector;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class TypeConverter {
    public static <T>T toJavascript(Object obj) {
        if (obj instanceof java.util.Calendar) {
            // A fresh standard-objects scope is built on each call so that the Date constructor is
            // available to newObject.
            Scriptable mScope = Context.getCurrentContext().initStandardObjects();
            obj = Context.getCurrentContext().newObject(mScope, "Date", new Object[]{((java.util.Calendar) obj).getTimeInMillis()});
        } else if (obj instanceof java.util.Date) {
            Scriptable mScope = Context.getCurrentContext().initStandardObjects();
            obj = Context.getCurrentContext().newObject(mScope, "Date", new Object[]{((java.util.Date) obj).getTime()});
        }
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller.
        return (T) obj;
    }

    public static <T>T toJava(Object objToCheck) {
        if (objToCheck instanceof NativeJavaObject) {
            objToCheck = toJava((NativeJavaObject) objToCheck);
        }
        else if (objToCheck instanceof Scriptable && "Date".equals(((Scriptable) objToCheck).getClassName())) {
            objToCheck = toJavaDate((Scriptable) objToCheck);
        }
        else if (objToCheck instanceof NativeArray) {
            objToCheck = toJava((NativeArray) objToCheck);
        }
        else if (objToCheck instanceof ConsString) {
            objToCheck = toJava((ConsString) objToCheck);

        }

        return (T) objToCheck;
    }

    public static <T>T toJava(NativeJavaObject mNativeJavaObject) {
        return (T) mNativeJavaObject.unwrap();
    }

    public static java.util.Date toJavaDate(Scriptable mNativeDate) {
        return (java.util.Date) Context.jsToJava(mNativeDate, java.util.Date.class);
    }

    public static Object[] toJava(NativeArray mNativeArray) {
        return (Object[]) Context.jsToJava(mNativeArray, Object[].class);
    }

    public static java.lang.String toJava(ConsString mConsString) {
        return (java.lang.String) Context.jsToJava(mConsString, java.lang.String.class);
    }

    /**
     * Copies elements in NativeArray's iteration order without converting them, so the vector
     * holds raw JavaScript values.
     */
    public static Vector<Object> toJavaVector(NativeArray mNativeArray) {
        final Vector<Object> vector = new Vector<Object>(mNativeArray.size());
        for (Object object : mNativeArray) {
            vector.add(object);
        }
        return vector;
    }
}
