/*
 * Declares the state one debugging context keeps, mostly as getter and setter pairs. It holds the
 * current code line and module name, and flags for requested, pending and propagated breaks and
 * breaking on the next instruction. It also tracks instruction ready and completed, synchronous
 * waiting, code changes and stopping, plus an int state. Activate and Deactivate switch the
 * context, with isActive and isMainThread to query it.
 */
package com.pelvera.interfaces;

public interface IXoneDebugContext {

    void setCurrentCodeLine(int currentCodeLine);

    int getCurrentCodeLine();

    boolean getBreakOnNextInstruction();

    void setBreakOnNextInstruction(boolean breakOnNextInstruction);

    boolean getCodeChanged();

    void setCodeChanged(boolean codeChanged);

    boolean getPropagateBreak();

    int getState();

    void setState(int state);

    boolean getStopDebugging();

    boolean getBreakRequested();

    void setBreakRequested(boolean bRequested);

    boolean getBreakPending();

    void setBreakPending(boolean bPending);

    String getCurrentModuleName();

    void setCurrentModuleName(String currentModuleName);

    boolean getInstructionCompleted();

    void setInstructionCompleted(boolean instructionCompleted);

    boolean getInstructionReady();

    void setInstructionReady(boolean instructionReady);

    boolean getWaitSync();

    void setWaitSync(boolean waitSync);

    void setPropagateBreak(boolean propagateBreak);

    void Activate();

    void Deactivate();

    void setStopDebugging(boolean stopDebugging);

    boolean isActive();

    boolean isMainThread();

    String getName();

    void popCurrentModuleName();
}
