package com.pelvera.db.impl.contacts;

public final class R {
    public static final class raw {
        public static final int cacerts=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f0701b1;
    }
    public static final class style {
        public static final int AppTheme=0x7f080001;
    }
}
