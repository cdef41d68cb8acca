package com.pelvera.db.soa;

public final class R {
    public static final class string {
        public final static int app_name = 0x7f0701b1; 
        public final static int soa_nodata = 0x7f0701d8;
        public final static int soa_timeout = 0x7f0701d9;
    }

    public static final class style {
        public final static int AppBaseTheme = 0x7f080000;
        public final static int AppTheme = 0x7f080001;
    }
    
    public final static class drawable {
        public final static int ic_launcher = 0x7f02005f;
    }
    
    public static final class raw{
		public final static int cacerts= 0x7f060000;
    }    
}
