/*
 * Translates a simple SQL SELECT into a query on the Android contacts provider and hands the
 * resulting cursor to a ContactsResultSet. Field names are mapped between the program's names and
 * contacts columns by two parallel arrays, which the result set also uses in both directions.
 */
package com.pelvera.db.impl.contacts;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.QueryField;
import com.pelvera.sqlmanage.SqlParser;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class ContactsStatement implements Statement {
	/**
	 * Parallel to CONTACTS_FIELDS: entry i of each names the same field, so both arrays must keep
	 * the same length and order.
	 */
	private static final String[] XONE_FIELDS = { "email", "id", "name", "phone" };
	private static final String[] CONTACTS_FIELDS = { "##EMAIL##data1", "_id", "display_name", "##PHONE##data1" };

	/**
	 * Also read by ContactsResultSet to reach the content resolver for its phone and email
	 * lookups.
	 */
	ContactsConnection _conn = null;
	SqlParser _parser = null;

	SQLiteStatement _pstm = null;
	String[] _column_names = null;

	public ContactsStatement(ContactsConnection cnn) {
		_conn = cnn;
	}

	public void setRecordListener(RecordListener ol) {
	}

	public int cancelProcess(int nProcess) {
		return 0;
	}

	public Object executeInsert(String sql) throws Exception {
		return execute(sql);
	}

	public void close() throws Exception {
		if (_pstm != null) {
			_pstm.close();
			_pstm = null;
		}
	}

	public Object execute(String sql) throws Exception {
		try {
			return true;
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}

	}

	public Object execute(SqlParser Sentence) throws Exception {
		return null;
	}

	/**
	 * Keeps only the text after the first dot, so "c.name" gives "name" and "a.b.c" gives "b.c";
	 * null or empty input gives an empty string.
	 */
	private String getCleanFieldName(String sFieldName) {
		try {
			if (TextUtils.isEmpty(sFieldName)) {
				sFieldName = "";
			} else if (sFieldName.indexOf('.') >= 0) {
				sFieldName = sFieldName.substring(sFieldName.indexOf('.') + 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return sFieldName;

	}

	/**
	 * The input is lowercased before matching, so "C.Name" finds "display_name"; no match,
	 * including null input, returns null.
	 */
	public String getContactField(String sFieldName) {
		String sRet = null;
		for (int i = 0; i < XONE_FIELDS.length; i++) {
			if (XONE_FIELDS[i].equals(getCleanFieldName(sFieldName).toLowerCase())) {
				sRet = CONTACTS_FIELDS[i];
				break;
			}
		}

		return sRet;
	}

	/**
	 * Exact, case-sensitive match on the contacts column; a null, empty or unknown name returns
	 * null.
	 */
	public String getXoneField(String sFieldName) {
		String sRet = null;
		if (!TextUtils.isEmpty(sFieldName)) {
			for (int i = 0; i < CONTACTS_FIELDS.length; i++) {
				if (sFieldName.equals(CONTACTS_FIELDS[i])) {
					sRet = XONE_FIELDS[i];
					break;
				}
			}
		}

		return sRet;
	}

	public ResultSet executeQuery(String sql, int MaxRows) throws Exception {
		try {
			SqlParser p = new SqlParser("ROWID");
			p.Clear();
			p.ParseSqlString(sql);
			Vector<QueryField> vQueryFields = p.getQueryFields();

			ArrayList<String> projection = new ArrayList<String>();

			// Empty clauses become null so the resolver gets no selection or sort order.
			String sWhere = p.GetWhereSentence();
			if (TextUtils.isEmpty(sWhere))
				sWhere = null;

			String sSort = p.getOrderBySentence();
			if (TextUtils.isEmpty(sSort))
				sSort = null;

			// For "SELECT name FROM t WHERE name LIKE 'A%'", the projection holds "display_name"
			// and the clause becomes "display_name LIKE 'A%'". Selected fields without a mapping
			// are skipped, and their names are left unrewritten.
			for (int i = 0; i < vQueryFields.size(); i++) {
				String sField = vQueryFields.get(i).getName();
				String sContactField = getContactField(sField);
				if (!TextUtils.isEmpty(sContactField)) {
					projection.add(sContactField);

					// Each occurrence of the field name as a whole word in the clause is
					// rewritten to the contacts column, so "David" keeps its "id".
					if (!TextUtils.isEmpty(sWhere))
						sWhere = sWhere.replaceAll("\\b" + Pattern.quote(sField) + "\\b", sContactField);
					if (!TextUtils.isEmpty(sSort))
						sSort = sSort.replaceAll("\\b" + Pattern.quote(sField) + "\\b", sContactField);
				}
			}

			// A query with no mappable field returns null instead of a result set. Otherwise the
			// contacts table is queried with a null projection, so every contact column comes
			// back, and the new result set owns this statement and closes it.
			if (projection.size() == 0)
				return null;
			else {
				Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
				Cursor cur = _conn.getContentResolver().query(contentUri, null, sWhere, null, sSort);
				return new ContactsResultSet(cur, this);
			}
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	public int executeUpdate(String sentence) throws Exception {
		return 1;
	}
}
