/*
 * Reads rows of an Android contacts cursor through the ResultSet interface, translating the
 * program's field names to contacts columns and back through the owning ContactsStatement. next()
 * or moveTo() positions the cursor and records the end flag that EOF() reports, and the getters
 * then read the current row by name or by 1-based ordinal. The "phone" and "email" fields are
 * resolved by a second query per row against the phone or email data for the current contact id.
 * close() releases both the cursor and the owning statement.
 */
package com.pelvera.db.impl.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ContactsResultSet implements ResultSet {

	/**
	 * False before any move; afterwards true when the last next() or moveTo() did not land on a
	 * row.
	 */
	boolean _EOF;
	Cursor _cursor = null;
	ContactsStatement _pstm = null;

	public ContactsResultSet(Cursor cur, ContactsStatement owner) throws SQLException {
		if (cur == null)
			throw new SQLException("Type mismatch", "");
		_cursor = cur;
		_pstm = owner;
	}

	public boolean EOF() throws SQLException {
		return _EOF;
	}

	public void close() throws SQLException {
		try {
			// Close failures of the cursor or the statement are ignored and both fields are
			// cleared. After this, only getColumnCount and getColumnName keep working, returning 0
			// and an empty string from their catch blocks.
			_cursor.close();
		} catch (Exception e) {
		}
		;
		try {
			if (_pstm != null)
				_pstm.close();
		} catch (Exception e) {
		}
		;
		_cursor = null;
		_pstm = null;
	}

	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}

	public int getColumnCount() {
		int i = 0;
		try {
			String[] _sRT = _cursor.getColumnNames();
			i = _sRT.length;
		} catch (Exception e) {
		}

		return i;
	}

	public String getColumnName(int ordinal) {
		String sRet = "";
		try {
			// The ordinal goes to the cursor as given, with no 1-based shift. The raw column name
			// is mapped back to a program field, so "display_name" gives "name" and an unmapped
			// column gives an empty string.
			sRet = _pstm.getXoneField(_cursor.getColumnName(ordinal));
			if (TextUtils.isEmpty(sRet))
				sRet = "";
		} catch (Exception e) {
		}
		;

		return sRet;
	}

	public int[] getColumnTypes() {
		return null;
	}

	public Date getDate(String fld) throws SQLException {
		String strTmp = _cursor.getString(_cursor.getColumnIndex(_pstm.getContactField(fld)));
		Date dt;
		int nDay = 0;
		int nMonth = 0;
		int nYear = 0;
		int nHour = 0;
		int nMinute = 0;
		if (StringUtils.IsEmptyString(strTmp)) {
			dt = null;
		} else {
			// Expected formats: "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss"
			switch (strTmp.length()) {
			case 10:
				// Date's deprecated constructor counts years from 1900 and months from 0, so a
				// month part of 01 becomes 0; seconds in the 19-character form are not read.
				nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4)) - 1900;
				nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7)) - 1;
				nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
				break;
			case 19:
				nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4)) - 1900;
				nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7)) - 1;
				nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
				nHour = NumberUtils.SafeToInt(strTmp.substring(11, 13));
				nMinute = NumberUtils.SafeToInt(strTmp.substring(14, 16));
				break;
			}

			// Any length other than 10 or 19 leaves every part at zero before the Date is built.
			dt = new Date(nYear, nMonth, nDay, nHour, nMinute);
		}
		return dt;
	}

	public int getInt(String fld) throws SQLException {
		try {
			// The field name is mapped first, so "c.name" reads the "display_name" column; any
			// cursor exception is rethrown through SQLException.createException.
			return _cursor.getInt(_cursor.getColumnIndex(_pstm.getContactField(fld)));
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	public String getString(int fld) throws SQLException {
		try {
			// Ordinals are 1-based, cursor columns are 0-based
			if (fld > 0)
				fld--;
			// So ordinal 1 reads column 0 and 3 reads column 2; ordinal 0 also reads column 0.
			return _cursor.getString(fld);
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	public String getString(String fld) throws SQLException {
		try {
			return _cursor.getString(_cursor.getColumnIndex(_pstm.getContactField(fld)));
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	public Object getValue(String fld, int nType) throws SQLException {
		try {
			Object o = null;

			// When the contact reports a phone, only the first matching phone row's number is
			// returned. With no phone or no phone row, control falls through to the general lookup
			// below, where the mapped name is not a column of this cursor and the result is null.
			if (fld.equals("phone")) {
				String id = _cursor.getString(_cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// HAS_PHONE_NUMBER is parsed as an integer; a non-numeric value throws and is
				// rethrown as SQLException below.
				int hasPhone = Integer.parseInt(_cursor.getString(_cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
				if (hasPhone > 0) {
					Cursor pCur = _pstm._conn.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

					if (pCur.moveToNext()) {
						o = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						closeCursorSafely(pCur);
						return o;
					} else
						closeCursorSafely(pCur);

				}
			}

			// Email has no has-flag check: the email data is queried for every row, and the first
			// DATA value is returned.
			if (fld.equals("email")) {
				String id = _cursor.getString(_cursor.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor pCur = _pstm._conn.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

				if (pCur.moveToNext()) {
					String sEmail = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					closeCursorSafely(pCur);

					return sEmail;
				} else
					closeCursorSafely(pCur);
			}

			int nIndex = _cursor.getColumnIndex(_pstm.getContactField(fld));

			// nType 0 gives a Long, 1 a String and 2 a Double; any other type, a missing column
			// (index -1) or a SQL NULL gives null.
			if ((nIndex >= 0) && (!_cursor.isNull(nIndex))) {
				switch (nType) {
				case 0:
					o = _cursor.getLong(nIndex);
					break;
				case 1:
					o = _cursor.getString(nIndex);
					break;
				case 2:
					o = _cursor.getDouble(nIndex);
					break;
				}
			}
			return o;
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	/**
	 * Returns true only when an open cursor was closed here; a null or already-closed cursor gives
	 * false, and a failing close is printed and also gives false.
	 */
	private static boolean closeCursorSafely(Cursor mCursor) {
		boolean bRet = false;
		if (mCursor != null && !mCursor.isClosed())
			try {
				mCursor.close();
				bRet = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		return bRet;
	}

	public Object getValue(int fld, int nType) throws SQLException {
		Object o = null;
		try {
			// Ordinals are 1-based, cursor columns are 0-based
			if (fld > 0)
				fld--;
			// Ordinal 0 and 1 both read column 0, and a negative ordinal reaches the cursor
			// unchanged.
			if (!_cursor.isNull(fld))
				switch (nType) {
				case 0:
					o = _cursor.getLong(fld);
					break;
				case 1:
					o = _cursor.getString(fld);
					break;
				case 2:
					o = _cursor.getDouble(fld);
					break;
				}
			return o;
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}

	}

	public boolean next() throws SQLException {
		try {
			_EOF = !_cursor.moveToNext();
			return !_EOF;
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	public boolean moveTo(int position) throws SQLException {
		// The position is a 0-based row index passed as given, without the ordinal shift; unlike
		// next(), cursor exceptions are not wrapped here.
		_EOF = (!_cursor.moveToPosition(position));
		return !_EOF;
	}
}
