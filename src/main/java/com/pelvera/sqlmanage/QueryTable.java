package com.pelvera.sqlmanage;

import android.text.TextUtils;

/**
 * One table in a chain linked through m_secondTable. The head renders the whole FROM text, as
 * nested joins or as a comma list.
 */
public class QueryTable {
	private boolean m_bTranslateJoins;

	public QueryTable getSecondTable() {
		return m_secondTable;
	}

	public void setSecondTable(QueryTable value) {
		m_secondTable = value;
	}

	private QueryTable m_secondTable;
	private eJoinType m_joinType;
	private boolean m_bUseParenthesisAtJoins = false;
	
	public boolean getTranslateJoins() {
		return m_bTranslateJoins;
	}
	
	/**
	 * Passed down the chain so every table renders in the same mode.
	 */
	public void setTranslateJoins(boolean value) {
		m_bTranslateJoins = value;
		if (m_secondTable != null) {
			m_secondTable.setTranslateJoins(value);
		}
	}

	public String getActualName(){
		return (!m_bUsePrefix)?m_strTableName:"##PREF##" + m_strTableName;
	}	
	
	private String m_strTableName;
	private String m_strTableAlias;
	
	public String getAlias() {
		return m_strTableAlias;
	}

	public void setAlias(String value) {
		m_strTableAlias = value;
	}

	public String getJoinCondition() {
		return m_strJoinCondition;
	}

	eJoinType getJoinType() {
		return m_joinType;
	}

	public void setJoinCondition(String value, eJoinType Type) {
		m_strJoinCondition = value;
		m_joinType = Type;
	}

	private String m_strJoinCondition;
	
	/**
	 * The second table is rendered first, then this table is joined on its own condition. Example:
	 * A alias a with condition "a.id=b.id" and default join, over B alias b with no condition,
	 * gives "##PREF##B b LEFT OUTER JOIN ##PREF##A a ON a.id=b.id".
	 */
	public String getTableName() {
		String tableName;
		if (m_secondTable == null) {
			tableName = String.format("%s%s", (m_bUsePrefix) ? "##PREF##" : "", m_strTableName);
		} else {
			if (m_bTranslateJoins) {
				tableName = TranslatedJoinTableName();
			} else {
				String openParen = "(";
				String closeParen = ")";
				if (!m_bUseParenthesisAtJoins) {
					openParen = "";
					closeParen = "";
				}

				String strSecond = openParen + m_secondTable.getTableName();
				if (TextUtils.isEmpty(m_secondTable.getJoinCondition())) {
					String strTmp = " " + m_secondTable.getAlias();
					strSecond += strTmp;
				}
				// Any type other than right or inner, including the constructor default, renders
				// as LEFT OUTER JOIN.
				String strJoin = "LEFT OUTER JOIN";
				switch (m_joinType) {
				case eRightJoin:
					strJoin = "RIGHT JOIN";
					break;
				case eInnerJoin:
					strJoin = "INNER JOIN";
					break;
				}

				String strTmp = String.format(" %s %s%s %s ON %s" + closeParen, strJoin, (m_bUsePrefix) ? "##PREF##" : "", m_strTableName, m_strTableAlias,
						m_strJoinCondition);
				tableName = strSecond + strTmp;
			}
		}

		return tableName;
	}

	/**
	 * Comma list that ignores join type and conditions; pair it with getTranslatedJoinConditions.
	 * Example: "##PREF##A a,##PREF##B b".
	 */
	public String TranslatedJoinTableName() {
		String strOut = ((m_bUsePrefix) ? "##PREF##" : "") + m_strTableName;
		if (!TextUtils.isEmpty(m_strTableAlias)) {
			strOut += " " + m_strTableAlias;
		}

		if (m_secondTable != null) {
			strOut += ","  + m_secondTable.TranslatedJoinTableName();
		}

		return strOut;
	}

	public void setTableName(String value) {
		m_strTableName = value;
	}

	public boolean getUsePrefix() {
		return m_bUsePrefix;
	}

	public void setUsePrefix(boolean value) {
		m_bUsePrefix = value;
	}

	private boolean m_bUsePrefix;

	/**
	 * The prefix is on by default.
	 */
	public QueryTable(String Name, String Alias) {
		m_strTableName = Name;
		m_strTableAlias = Alias;
		m_bUsePrefix = true;
		m_joinType = eJoinType.eLeftJoin;

	}
	
	/**
	 * Each non-empty condition is parenthesised and joined with AND down the chain. Returns ""
	 * when no table has one.
	 */
	public String getTranslatedJoinConditions() {
		String strOut = "";
		if (!TextUtils.isEmpty(m_strJoinCondition)) {
			strOut = strOut + "(" + m_strJoinCondition + ")";			
		}
		
		if (m_secondTable != null) {
			String strTmp = m_secondTable.getTranslatedJoinConditions();
			if (!TextUtils.isEmpty(strTmp)) {
				strOut += " AND " + strTmp;
			}
		}
		
		return strOut;
	}
	
}
