package com.pelvera.sqlmanage;

/**
 * One field of a SELECT list: its expression and its alias ("" when it has none).
 */
public class QueryField {

	private final String m_strName;
	private final String m_strAlias;

	/**
	 * A null alias is kept as "", so callers may compare it directly.
	 */
	public QueryField(String Name, String Alias) {
		m_strName = Name;
		m_strAlias = (Alias == null) ? "" : Alias;
	}

	public String getName() {
		return m_strName;
	}

	public String getAlias() {
		return m_strAlias;
	}
}
