package com.pelvera.db.impl.xmlrpc;

public final class R {
	public static final class string {
		public static final int xmlrpc_timeout = 2131165663;
		public static final int xmlrpc_nodata = 2131165662;
	}
	public static final class raw {
		public static final int cacerts = 2131099648;
	}
}
