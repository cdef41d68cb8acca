package com.pelvera.replicator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Relations of one table's fields to other tables (rows of table Rl: T1.F1 -> T2.F2), as SqlMapper
 * collects them. Field names keep their case; lookups ignore it.
 */
public class TableMapping
{
	public static class FieldMapping
	{
		private final String m_strField;
		private final String m_strTable2;
		private final String m_strField2;
		private final String m_strCondition;

		FieldMapping(String Field, String Table2, String Field2, String Condition)
		{
			m_strField = Field;
			m_strTable2 = Table2;
			m_strField2 = Field2;
			m_strCondition = Condition;
		}

		public String getField() { return m_strField; }
		public String getTable2() { return m_strTable2; }
		public String getField2() { return m_strField2; }
	}

	private final Hashtable<String, List<FieldMapping>> m_lstFields;

	public TableMapping()
	{
		m_lstFields = new Hashtable<String, List<FieldMapping>>();
	}

	/**
	 * One field may point to several tables; each call adds one relation.
	 */
	public void AddFieldMapping(String Field1, String Table2, String Field2, String Condition) throws Exception
	{
		if (Field1 == null || Table2 == null || Field2 == null)
			throw new Exception("Mapeo incompleto.");
		String key = Field1.toLowerCase();
		List<FieldMapping> lst = m_lstFields.get(key);
		if (lst == null)
		{
			lst = new ArrayList<FieldMapping>();
			m_lstFields.put(key, lst);
		}
		lst.add(new FieldMapping(Field1, Table2, Field2, Condition));
	}

	/**
	 * Relations of the field, or null when it has none.
	 */
	public List<FieldMapping> GetFieldMappings(String Field)
	{
		return Field == null ? null : m_lstFields.get(Field.toLowerCase());
	}
}
