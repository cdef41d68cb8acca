package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the classes, methods and fields that JavaScript code may reach. It is read at run time.
 * Subclasses of a marked class (XoneCompany, XoneUser of XoneDataObject) are reachable too.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
public @interface ScriptAllowed {
}
