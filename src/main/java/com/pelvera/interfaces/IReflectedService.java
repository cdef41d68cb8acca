package com.pelvera.interfaces;

/**
 * A service class loaded by name from a plugin package.
 */
public interface IReflectedService {
}
