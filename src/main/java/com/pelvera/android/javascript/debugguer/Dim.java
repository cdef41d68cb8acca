package com.pelvera.android.javascript.debugguer;

import org.mozilla.javascript.tools.debugger.GuiCallback;

/**
 * The script debugger attached to the JavaScript context factory: Rhino's debugger core, with no
 * debugger window. Rhino's core hands every compiled script to its window, so this one gets a
 * window that keeps nothing (the core keeps the sources itself), and it never interrupts a script
 * since nothing sets a breakpoint or asks for a break.
 */
public class Dim extends org.mozilla.javascript.tools.debugger.Dim {

	public Dim() {
		setGuiCallback(new GuiCallback() {
			@Override
			public void updateSourceText(SourceInfo sourceInfo) {
			}

			@Override
			public void enterInterrupt(StackFrame lastFrame, String threadTitle, String alertMessage) {
			}

			@Override
			public boolean isGuiEventThread() {
				return false;
			}

			@Override
			public void dispatchNextGuiEvent() throws InterruptedException {
			}
		});
	}
}
