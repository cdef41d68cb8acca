/*
 * Builds an in-memory map of field links between tables from the rows of an Rl table, and serves
 * that map by table name. Initialize reads Rl one row per pass in ascending ID order, requires all
 * four table and field names, can test each table.field pair with a probe query, and hands the
 * link to MapField. MapField groups links under the lowercased source table in a TableMapping.
 * GetTableMapping lowercases its argument too, so lookups ignore case.
 */
package com.pelvera.replicator;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.utils.DataUtils;

import java.util.Hashtable;

import xone.utils.StringUtils;

public class SqlMapper
{
	/**
	 * Column that the probe query in ValidateTableField filters on.
	 */
	private String m_strRowIdField;
	private Hashtable<String, TableMapping> m_lstMappings;

	public SqlMapper(String RowIdFieldName)
	{
		m_strRowIdField = RowIdFieldName;
		m_lstMappings = new Hashtable<String, TableMapping>();
	}

	public String getRowIdField()
	{
		return m_strRowIdField;
	}

	public void setRowIdField(String value)
	{
		m_strRowIdField = value;
	}

	/**
	 * Returns false without querying when conn is null, and true when the loop ends. On any
	 * failure the open result set is closed and the exception is rethrown, and the mappings made
	 * before it stay in place.
	 */
	public boolean Initialize(Connection conn, boolean TestRl) throws Exception
	{
		ResultSet rs = null;
		if (conn != null)
		{
			long nRlID;
			String strT1;
			String strF1;
			String strT2;
			String strF2;
			String strCnd;
			long nLastRlID = 0;
			String strCmd;
			try
			{
				// Each pass asks for the smallest ID above the last one seen, so for IDs 3 and 7
				// the passes get 3, then 7, then the MIN over no rows.
				while (true)
				{
					strCmd = String.format("SELECT MIN(ID) AS N FROM Rl WHERE ID >%d", nLastRlID);
					rs = conn.executeQuery(strCmd);
					if (rs == null)
						throw new Exception("Command Error. Select in RL failed.");
					if (rs.next() == true)
					{
						nRlID = DataUtils.RsReadLong(rs, "N");
						rs.close();
						rs = null;
						// A value not above the last ID ends the loop; this is how the pass after
						// the highest ID stops.
						if (nRlID > nLastRlID)
							nLastRlID = nRlID;
						else
							break;
						strCmd = String.format("SELECT * FROM Rl WHERE ID=%d", nRlID);
						rs = conn.executeQuery(strCmd);
						if (rs == null)
							throw new Exception("Command Error. Select row in RL failed.");
						if (rs.next() == true)
						{
							nRlID = DataUtils.RsReadLong(rs, "ID");
							strT1 = DataUtils.RsReadString(rs, "T1");
							if (StringUtils.IsEmptyString(strT1) == true)
							{
								strCmd = String.format("Registro %d del RL. Falta T1.", nRlID);
								rs.close();
								rs = null;
								throw new Exception(strCmd);
							}
							strF1 = DataUtils.RsReadString(rs, "F1");
							if (StringUtils.IsEmptyString(strF1) == true)
							{
								strCmd = String.format("Registro %d del RL. Falta F1.", nRlID);
								rs.close();
								rs = null;
								throw new Exception(strCmd);
							}
							strT2 = DataUtils.RsReadString(rs, "T2");
							if (StringUtils.IsEmptyString(strT2) == true)
							{
								strCmd = String.format("Registro %d del RL. Falta T2.", nRlID);
								rs.close();
								rs = null;
								throw new Exception(strCmd);
							}
							strF2 = DataUtils.RsReadString(rs, "F2");
							if (StringUtils.IsEmptyString(strF2) == true)
							{
								strCmd = String.format("Registro %d del RL. Falta F2.", nRlID);
								rs.close();
								rs = null;
								throw new Exception(strCmd);
							}
							strCnd = "";
							rs.close();
							rs = null;
							// With TestRl set, a pair whose probe query fails aborts the whole
							// load, with the row's ID in the message.
							if (TestRl == true)
							{
								if (ValidateTableField(conn, strT1, strF1) == false)
								{
									strCmd = String.format("Registro %d del RL. La combinación %s.%s no es del todo correcta.", nRlID, strT1, strF1);
									throw new Exception(strCmd);
								}
								if (ValidateTableField(conn, strT2, strF2) == false)
								{
									strCmd = String.format("Registro %d del RL. La combinación %s.%s no es del todo correcta.", nRlID, strT2, strF2);
									throw new Exception(strCmd);
								}
							}
							MapField(strT1, strF1, strT2, strF2, strCnd);
						}
					}
					else
						break;
				}
				if (rs != null)
					rs.close();
				return true;
			}
			catch (Exception e)
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException e1)
					{
						e1.printStackTrace();
					}
				}
				throw e;
			}
		}
		return false;
	}

	/**
	 * Creates the TableMapping for a source table on first use and adds to it afterwards. Any
	 * failure is rethrown with both sides of the link put before the original message.
	 */
	private void MapField(String Table1, String Field1, String Table2, String Field2, String Condition) throws Exception
	{
		TableMapping map;
		try
		{
			String strTableFrom = Table1.toLowerCase();
			if (m_lstMappings.containsKey(strTableFrom) == false)
			{
				map = new TableMapping();
				m_lstMappings.put(strTableFrom, map);
			}
			else
				map = m_lstMappings.get(strTableFrom);
			map.AddFieldMapping(Field1, Table2, Field2, Condition);
		}
		catch (Exception e)
		{
			String strError = String.format("Error creando el mapeo para %s.%s ->%s.%s", Table1, Field1, Table2, Field2);
			throw new Exception(strError + " " + e.getMessage());
		}
	}
	

	private void MapField(String Table1, String Field1, String Table2, String Field2) throws Exception
	{
		MapField(Table1, Field1, Table2, Field2, null);
	}

	/**
	 * Returns true when the probe query yields any result set, with rows or without, so it only
	 * shows that the table, field and row-id column can be queried; an exception gives false.
	 */
	private boolean ValidateTableField(Connection conn, String Table, String Field)
	{
		boolean result;
		result = false;
		ResultSet rs = null;
		try
		{
			String strCmd = String.format("SELECT %s FROM %s WHERE %s='ROWID-PA-PROBAR'", Field, Table, m_strRowIdField);

			rs = conn.executeQuery(strCmd);
			if (rs != null)
			{
				rs.close();
				result = true;
			}
		}
		catch (Exception e)
		{
			e.getMessage();
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when no Rl row named this table as its source.
	 */
	public TableMapping GetTableMapping(String TableName)
	{
		String key = TableName.toLowerCase();
		if (m_lstMappings.containsKey(key) == false)
			return null;
		return m_lstMappings.get(key);
	}
}
