/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvera.ui.format;

public class XoneElement {
}
