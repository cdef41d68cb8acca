package com.pelvera.android.javascript;

import java.text.MessageFormat;

import org.mozilla.javascript.ScriptRuntime;

/**
 * Rhino's engine messages read from the app's string resources: the key "msg.no.paren" is the
 * string "msg_no_paren", formatted like Rhino does with MessageFormat. A key without a string in
 * the app falls back to the provider that Rhino had before (its own Messages.properties).
 */
public class AndroidMessageProvider implements ScriptRuntime.MessageProvider {
    private final android.content.Context mAndroidContext;
    private final ScriptRuntime.MessageProvider mFallback;

    public AndroidMessageProvider(android.content.Context mAndroidContext) {
        this.mAndroidContext = mAndroidContext;
        ScriptRuntime.MessageProvider mCurrent = ScriptRuntime.messageProvider;
        // Installed again for every new context: keep Rhino's own provider as the fallback.
        this.mFallback = (mCurrent instanceof AndroidMessageProvider) ? ((AndroidMessageProvider) mCurrent).mFallback : mCurrent;
    }

    @Override
    public String getMessage(String sMessageId, Object[] arguments) {
        String sFormat = null;
        try {
            String sName = sMessageId.replace('.', '_').replace('-', '_');
            int nId = mAndroidContext.getResources().getIdentifier(sName, "string", mAndroidContext.getPackageName());
            if (nId != 0)
                sFormat = mAndroidContext.getString(nId);
        } catch (Exception ignored) {
        }

        if (sFormat == null) {
            if (mFallback != null)
                return mFallback.getMessage(sMessageId, arguments);
            throw new RuntimeException("no message resource found for message property " + sMessageId);
        }
        return new MessageFormat(sFormat).format(arguments);
    }
}
