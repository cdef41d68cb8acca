package com.pelvera.db.json;

public final class R {
    public static final class raw {
        public static final int cacerts = 0x7f060000;
    }
    public static final class string {
        public static final int xmlrpc_nodata = 0x7f0701de;
        public static final int xmlrpc_timeout = 0x7f0701df;
    }
}
