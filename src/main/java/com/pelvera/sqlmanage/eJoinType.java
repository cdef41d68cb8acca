package com.pelvera.sqlmanage;

/**
 * How a table is joined to the one before it in a FROM chain.
 */
public enum eJoinType {
	eInnerJoin,
	eLeftJoin,
	eRightJoin
}
