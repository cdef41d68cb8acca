/*
 * Declares debugger host calls to start, stop and synchronise execution, plus a byte-array command
 * handler keyed by an int id.
 */
package com.pelvera.interfaces;

public interface IXoneDebuggingHost {
    public abstract boolean StartDebugging();

    public abstract boolean StopDebugging();

    public abstract byte[] ProcessDebuggingCommand(int commandId, byte[] debuggingCommand);

    public abstract boolean SyncExecution();
}
