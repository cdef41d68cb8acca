package com.pelvera.android.controls.curl;

public final class R {
    public static final class layout {
        public static final int curlviewanimatorlayout=0x7f03000a;
    }
    public static final class id {
        public static final int animatorview=0x7f0b0052;
        public static final int curlview=0x7f0b0053;
    }
}
