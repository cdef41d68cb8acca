package com.pelvera.android.javascript;

import org.mozilla.javascript.ContextFactory;

public class XOneContextFactory extends ContextFactory {
    /**
     * Enables Rhino context features 11 and 12; all other features use the defaults.
     */
    @Override
    protected boolean hasFeature(org.mozilla.javascript.Context cx, int nFeatureIndex) {
        // Forcing true here applies to every context this factory creates, whatever that context's
        // language version.
        switch (nFeatureIndex) {
            case 11:
                return true;

            case 12:
                return true;

            default:
                return super.hasFeature(cx, nFeatureIndex);
        }
    }
}
