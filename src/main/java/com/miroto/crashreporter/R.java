package com.miroto.crashreporter;

public final class R {
	public static final class string{
		public static final int app_name=0x7f0701b1;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f080000;
		public static final int AppTheme=0x7f080001;
	}
}
