/*
 * Declares an empty class with no members or behaviour.
 */
package com.pelvera.android.calendarcontent;

public class XoneCustomGridView {}
