package com.pelvera.interfaces;

/**
 * A screen class loaded by name from a plugin package.
 */
public interface IReflectedActivity {
}
