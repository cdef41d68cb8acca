package com.pelvera.db.commons;

/**
 * Bits of XoneConnectionData.getFlags(): which settings were given or changed after the
 * connection was made.
 */
public final class XoneConnDataFlags {

	public static final int PREFIX_MODIFIED = 0x0001;
	public static final int CONNSTRING_MODIFIED = 0x0002;
	public static final int ROWIDFIELD_MODIFIED = 0x0004;
	public static final int ROWIDLEN_MODIFIED = 0x0008;
	public static final int SQLFIELD_MODIFIED = 0x0010;
	public static final int OPERIDLEN_MODIFIED = 0x0020;
	public static final int DATEMASK_MODIFIED = 0x0040;
	public static final int TABLEQUOTE_MODIFIED = 0x0080;
	public static final int FIELDQUOTE_MODIFIED = 0x0100;
	public static final int SUBQUERIES_MODIFIED = 0x0200;

	private XoneConnDataFlags() {
	}
}
