package com.pelvera.android.nfc;

public final class R {
	
    public static final class layout {
    	public static final int mainnfc	= 0x7f03003d;    	
    } 
    
    public static final class id {
    	public static final int progressBar1 = 0x7f0b00d0;    	
        
    }
    
    public static final class string {
    	public static final int app_name =	0x7f0701b1;
    	public static final int hello = 0x7f070075;    	
    }
}
