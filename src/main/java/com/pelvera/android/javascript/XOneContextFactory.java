package com.pelvera.android.javascript;

import org.mozilla.javascript.ContextFactory;

public class XOneContextFactory extends ContextFactory {
    /**
     * Enables Rhino's strict mode and warnings-as-errors features; all other features use the
     * defaults.
     */
    @Override
    protected boolean hasFeature(org.mozilla.javascript.Context cx, int nFeatureIndex) {
        // Forcing true here applies to every context this factory creates, whatever that context's
        // language version.
        switch (nFeatureIndex) {
            case org.mozilla.javascript.Context.FEATURE_STRICT_MODE:
                return true;

            case org.mozilla.javascript.Context.FEATURE_WARNING_AS_ERROR:
                return true;

            default:
                return super.hasFeature(cx, nFeatureIndex);
        }
    }
}
