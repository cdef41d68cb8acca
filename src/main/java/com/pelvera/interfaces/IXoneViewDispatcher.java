package com.pelvera.interfaces;

/**
 * Dispatches the work of a screen's views; screens may have none.
 */
public interface IXoneViewDispatcher {
}
