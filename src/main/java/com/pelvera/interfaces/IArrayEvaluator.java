package com.pelvera.interfaces;

/**
 * One element of a script array, read and written through the array that holds it.
 */
public interface IArrayEvaluator extends IReadable, IAssignable {
}
