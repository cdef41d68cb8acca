package com.pelvera.android.javascript;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptRuntime;

public class XOneContextListener implements ContextFactory.Listener {
    private android.content.Context mAndroidContext;

    public XOneContextListener(android.content.Context mAndroidContext) {
        // Keeps only the application context so that no Activity is held by the listener.
        this.mAndroidContext = mAndroidContext.getApplicationContext();
    }

    @Override
    public void contextCreated(org.mozilla.javascript.Context cx) {

        // Initialize every newly created Rhino context
        initGlobalContext(cx);
    }

    @Override
    public void contextReleased(org.mozilla.javascript.Context cx) {
    }

    private void initGlobalContext(org.mozilla.javascript.Context mRhinoContext) {
        // Engine messages are read from the Android resources
        ScriptRuntime.messageProvider = new AndroidMessageProvider(mAndroidContext);

        // A context's class shutter can be set only once; an existing one is kept.
        org.mozilla.javascript.Context.ClassShutterSetter mSetter = mRhinoContext.getClassShutterSetter();
        if (mSetter != null)
            mSetter.setClassShutter(new JavascriptAllowedClassShutter());


        // Java primitive values are not wrapped into Java objects
        mRhinoContext.getWrapFactory().setJavaPrimitiveWrap(false);
        // Interpreted mode avoids generating JVM bytecode, which Android cannot load.
        mRhinoContext.setOptimizationLevel(-1); // interpreted mode
    }
}
