/*
 * Holds the names of two custom permissions as string constants, so code can refer to them.
 */
package com.pelvera.android.framework;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.pelvera.android.framework.permission.C2D_MESSAGE";
        public static final java.lang.String SPECIAL_COMMAND = "com.pelvera.android.framework.permission.SPECIAL_COMMAND";
    }
}
