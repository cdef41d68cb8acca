package com.pelvera.db.soa;

import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;

import java.util.ArrayList;

/**
 * MatrixCursor that also hands out a cell as the object it was stored with (a SoapPrimitive, a
 * nested SoapObject, a number ...), not only its string form. The rows are kept a second time as
 * given, since MatrixCursor does not expose its own array.
 */
public class ExtendedMatrixCursor extends MatrixCursor {
	private final ArrayList<Object[]> m_lstRows = new ArrayList<Object[]>();

	public ExtendedMatrixCursor(String[] columnNames) {
		super(columnNames);
	}

	@Override
	public void addRow(Object[] columnValues) {
		super.addRow(columnValues);
		m_lstRows.add(columnValues.clone());
	}

	@Override
	public void addRow(Iterable<?> columnValues) {
		super.addRow(columnValues);
		ArrayList<Object> lst = new ArrayList<Object>();
		for (Object o : columnValues) {
			lst.add(o);
		}
		m_lstRows.add(lst.toArray());
	}

	/**
	 * Value of column nColumn in the current row. Throws CursorIndexOutOfBoundsException outside
	 * the rows or columns, like the typed getters.
	 */
	public Object get(int nColumn) {
		int nPos = getPosition();
		if (nPos < 0 || nPos >= m_lstRows.size()) {
			throw new CursorIndexOutOfBoundsException(nPos, m_lstRows.size());
		}
		if (nColumn < 0 || nColumn >= getColumnCount()) {
			throw new CursorIndexOutOfBoundsException("Requested column: " + nColumn + ", # of columns: " + getColumnCount());
		}
		return m_lstRows.get(nPos)[nColumn];
	}
}
