package com.pelvera.interfaces;

/**
 * An intent service class loaded by name from a plugin package.
 */
public interface IReflectedIntentService {
}
