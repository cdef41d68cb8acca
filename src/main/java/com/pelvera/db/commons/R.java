package com.pelvera.db.commons;

public final class R {
	
	public static final class raw {
		public static final int cacerts=0x7f060000;
	}
}
