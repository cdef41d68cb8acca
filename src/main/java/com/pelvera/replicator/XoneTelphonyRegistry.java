/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.pelvera.replicator;

public class XoneTelphonyRegistry
{
}
