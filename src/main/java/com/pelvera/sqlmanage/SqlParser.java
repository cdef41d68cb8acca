/*
 * Parses SQL text into parts this object keeps: for INSERT, UPDATE and DELETE a table name, a
 * field-to-value map, a WHERE text and a row id; for SELECT a column list, a chain of joined
 * tables, WHERE, GROUP BY, HAVING and ORDER BY text and, for unions, one copied parser per branch.
 * ParseSqlString is the entry point: it resets state, reads the keyword and hands the shared
 * cursor m_nParserIndex to one statement parser, whose token readers advance that same index while
 * the Peek methods only look ahead. RegenerateSql rebuilds text from the parsed parts, so changes
 * made through SetFieldValue, AddFields, StripSqlFields or Normalize appear in its output.
 * Serialize and Deserialize move the DML parts to and from a byte buffer, and the static helpers
 * turn a field map into ContentValues.
 */
package com.pelvera.sqlmanage;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.LittleEndianDataOutputStream;
import com.jaltemex.common.ReplicationErrorCodes;
import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.StringUtils;

public class SqlParser {
	public static String EMPTY = "";
	
	/**
	 * Words that end a VALUES or SET expression in GetNextValueToken when they follow a blank;
	 * IsReservedWord matches them case-insensitively.
	 */
	private String[] m_strReservedWords = 
	{"insert", "update", "delete", "into", "values", "set", "where", "from", "having", "group", "by", "order" };

	/**
	 * Field name to raw SQL value text for INSERT and UPDATE, filled by the DML parsers and
	 * Deserialize and read by the Regenerate methods; quoted literals keep their quotes, so
	 * "'abc'" stays quoted while "a+1" stays a formula.
	 */
	private Hashtable<String, String> m_lstFields;
	/**
	 * Column types, set only through SetFieldType; GetFieldType reports 0 for names not in it.
	 */
	private Hashtable<String, Integer> m_lstFieldsType;
	/**
	 * Columns of a SELECT in the order found, kept free of exact name-and-alias duplicates by
	 * AddField.
	 */
	private Vector<QueryField> m_lstSelectFields;
	
	/**
	 * The sentence being parsed, trimmed by ParseSqlString; every tokenizer reads it from
	 * m_nParserIndex onward.
	 */
	private String m_strSentence;
	private String m_strCurrentToken;
	/**
	 * 1 insert, 2 delete, 3 update, 4 select, -1 after a failed parse; it picks the branch in
	 * RegenerateSql, Normalize and StripSqlFields.
	 */
	private int m_sqlType;
	/**
	 * Shared read position into m_strSentence; GetNextToken and GetNextSqlToken advance it and
	 * GetNextValueToken sometimes steps it back by one to push a token back for the caller, while
	 * the Peek methods leave it alone.
	 */
	private int m_nParserIndex;
	private String m_strRowIdFieldName;
	private String m_strRowId;
	private String m_strTable;
	/**
	 * Head of the FROM chain: AddTable puts each new table in front and links the previous head as
	 * its second table, so the head is the last table read.
	 */
	private QueryTable m_tableFrom;
	private String m_strWhere;
	private String m_strGroupBy;
	private String m_strHaving;
	private String m_strOrderBy;
	/**
	 * State number of the DML parsers; each one refuses to start unless it is 0, and
	 * GetNextValueToken checks for state 13 to spot the closing ')' of a VALUES list.
	 */
	private int m_status;
	/**
	 * Set by AddTable when a table name carried the prefix marker.
	 */
	private boolean m_bUsePrefix;
	
	private XoneMessageHolder m_messages;
	
	private boolean m_bDistinct;
	/**
	 * Becomes true once AddUnionQuery has moved a branch into m_lstUnionQueries; from then on
	 * RegenerateSelect emits the union instead of this object's own columns and tables.
	 */
	private boolean m_bIsUnionQuery;
	/**
	 * One parser per UNION branch, created lazily by AddUnionQuery and kept by Clear(false).
	 */
	private Vector<SqlParser> m_lstUnionQueries;
	
	/**
	 * When true, RegenerateSelect asks the table chain for its join conditions and appends them to
	 * the WHERE.
	 */
	private boolean m_bTranslateJoins = false;	
	/**
	 * When true, RegenerateUnionQuery wraps each branch in parentheses.
	 */
	private boolean m_bSurroundUnions = false;
	
	/**
	 * Starts with empty field maps; without a message holder GetMessage falls back to the English
	 * default texts.
	 */
	public SqlParser(String RowIdFieldName) {
		m_strRowIdFieldName = RowIdFieldName;
		m_sqlType = 0;
		m_lstFields = new Hashtable<String, String>();
		m_lstFieldsType = new Hashtable<String, Integer>();
		m_lstSelectFields = new Vector<QueryField>();
	}

	public SqlParser(String RowIdFieldName, XoneMessageHolder Messages) {
		m_strRowIdFieldName = RowIdFieldName;
		m_sqlType = 0;
		m_lstFields = new Hashtable<String, String>();
		m_lstFieldsType = new Hashtable<String, Integer>();
		m_lstSelectFields = new Vector<QueryField>();
		m_messages = Messages;
	}	

	/**
	 * Copies the DML parts of Source: messages, row id field name, type, table, WHERE, sentence
	 * and a new map holding the same field entries, so later puts here leave Source's map
	 * unchanged. Field types, select columns, joins and union state start empty; AddUnionQuery
	 * relies on CopyData to fill the select parts afterwards.
	 */
	public SqlParser (SqlParser Source) {
		m_messages = Source.getMessageHolder();
		m_strRowIdFieldName = Source.GetRowIdFieldName();
		m_sqlType = Source.GetSqlType();
		m_lstFields = new Hashtable<String, String>();
		m_lstFieldsType = new Hashtable<String, Integer>();
		m_strTable = Source.GetTableName();
		m_strWhere = Source.GetWhereSentence();
		Hashtable<String, String> setHash = Source.GetFields();
		for (Enumeration<String> enm = setHash.keys(); enm.hasMoreElements();) {
			String strKey = enm.nextElement();
			String strVal = setHash.get(strKey);
			m_lstFields.put(strKey, strVal);
		}
		m_strSentence = Source.GetSentence();
		m_lstSelectFields = new Vector<QueryField>();
	}


	public String GetRowIdFieldName() {
		return m_strRowIdFieldName;
	}
	
	public void SetRowIdFieldName(String value) {
		m_strRowIdFieldName = value;
	}

	public String GetWhereSentence() {
		return m_strWhere;
	}
	
	public XoneMessageHolder getMessageHolder() {
		return m_messages;
	}
	
	public void SetWhereSentence(CharSequence value) {
		m_strWhere = value.toString();
	}
	
	/**
	 * Finds the row id lazily and caches it once non-empty: first the value stored under the row
	 * id field name with its single quotes removed, else the text between the first two quotes of
	 * the WHERE, so " WHERE ID='A7'" gives A7. When neither yields text nothing is cached and
	 * m_strRowId is returned as it was, null or empty, so a later call searches again.
	 */
	public String GetRowId() {
		String strRID = null;
		if (TextUtils.isEmpty(m_strRowId)) {

			if (m_lstFields.containsKey(m_strRowIdFieldName))
				strRID = m_lstFields.get(m_strRowIdFieldName);

			if (TextUtils.isEmpty(strRID)) {
				strRID = GetWhereSentence();
				// TODO: Mejorar la forma de obtener la RowId a partir de m_strWhere. Por ejemplo, puede estar en otra posici√≥n en WHERE.
				if (!TextUtils.isEmpty(strRID)) {
					int nQuote = strRID.indexOf("'");
					int nClosingQuote = strRID.indexOf("'", nQuote + 1);
					if (nQuote >= 0 && nClosingQuote > nQuote)
						strRID = strRID.substring(nQuote + 1, nClosingQuote);
					else
						strRID = null;
				}
				else {
					strRID = null;
				}
			}
			else {
				strRID = StringUtils.removeChars(strRID, "'");
			}

			if (!TextUtils.isEmpty(strRID)) {
				m_strRowId = strRID;
			}
		}

		return m_strRowId;
	}
	
	public Hashtable<String, String> GetFields() {
		return m_lstFields;
	}

	public int GetSqlType() {
		return m_sqlType;
	}
	
	public void SetSqlType(int value) {
		m_sqlType = value;
	}

	public String GetTableName() {
		return m_strTable;
	}
	
	public void SetTableName(String value) {
		m_strTable = value;
	}
	
	public boolean getTranslateJoins() {
		return m_bTranslateJoins;
	}
	
	public void setTranslateJoins(boolean value) {
		m_bTranslateJoins = value;
	}
			
	public boolean getSurroundUnions() {
		return m_bSurroundUnions;
	}
	
	public void setSurroundUnions(boolean value) {
		m_bSurroundUnions = value;
	}	

	public String GetSentence() {
		return m_strSentence;
	}
	
	public boolean getIsUnionQuery() {
		return m_bIsUnionQuery;
	}
	
	/**
	 * Copies each of Source's fields into this map: with Force false only names not already
	 * present are added, so existing values win; with Force true Source's values overwrite. Any
	 * exception is rethrown as a ReplicationException with a localized message, otherwise the
	 * result is true.
	 */
	public boolean AddFields(SqlParser Source, boolean Force) throws ReplicationException {
		try {
			for (Enumeration<String> enm = Source.GetFields().keys(); enm.hasMoreElements();) {
				String strField = enm.nextElement();
				String strValue = Source.GetFields().get(strField);
			      
				if (!Force && m_lstFields.containsKey(strField) == false || Force == true)
					SetFieldValue(strField, strValue);
			}
			return true;
		}
		catch (Exception ex) {
			throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, ex.getMessage(),
					GetMessage("SYS_MSG_SQL_ADDFIELDERROR",
					"Error adding fields to the operation."));
		}
	}
	 
	/**
	 * Writes the markers 'J' and 'L', the type as one byte, then table, row id and WHERE through
	 * StringUtils.SerializeString, then an int count followed by each field as name bytes, a 0,
	 * value bytes and a 0. Each char is cast to byte, so only its low 8 bits are written, and
	 * field order follows the Hashtable enumeration.
	 */
	public byte[] Serialize() throws IOException {
		String strFieldName;
		int i;
		
		LittleEndianDataOutputStream writer = new LittleEndianDataOutputStream();
		writer.writeByte('J');
		writer.writeByte('L');
		writer.writeByte((byte)m_sqlType);
		
		StringUtils.SerializeString(m_strTable, writer);
		StringUtils.SerializeString(m_strRowId, writer);
		StringUtils.SerializeString(m_strWhere, writer);
	    
	    Enumeration<String> keys = m_lstFields.keys();
	    writer.writeInt(m_lstFields.size());
	    while (keys.hasMoreElements()) {
	        strFieldName = keys.nextElement();
	        String strFieldValue = m_lstFields.get(strFieldName);
	        for(i=0; i < strFieldName.length(); i++) {
	        	byte value =(byte) strFieldName.charAt(i);
	            writer.writeByte(value);
	        }
	        writer.writeByte((byte)0);

	        // A null or empty value writes just its terminator, which Deserialize reads back as an
	        // empty string.
	        if (!TextUtils.isEmpty(strFieldValue)) {
		        for(i=0; i < strFieldValue.length(); i++)        
	        		writer.writeByte((byte)strFieldValue.charAt(i));
	        }
	        
	        writer.writeByte((byte)0);
	    }
	   
	    return writer.toByteArray();
	}

	/**
	 * Resets the parse state, then rebuilds type, table, row id, WHERE and fields from a buffer
	 * holding the bytes 'J' and 'L', a type byte, three strings each read as an int length plus
	 * zero-terminated bytes, an int field count and that many zero-terminated name and value
	 * pairs. It returns false for buffers shorter than 22 bytes, a wrong marker or a string whose
	 * length disagrees with its bytes; a null buffer throws IOException.
	 */
	public boolean Deserialize(byte[] Source) throws IOException {
		String strKey, strVal;
		byte byteRead;
		int nCount;
		int i = 0;
		boolean bResult = false;
				
		// BeginParse runs before the null check, so even a failed call leaves fields, table, WHERE
		// and row id cleared.
		BeginParse();
		if (Source == null) {
			throw new IOException("Error de datos. El buffer de origen es nulo.");
		}
		
		if (Source.length >= 22) {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(Source);
			LittleEndianDataInputStream reader = new LittleEndianDataInputStream(byteStream);
			
			if (reader.readByte() != 'J')
				return false;
			
			byteRead = reader.readByte();
			if ('L' != byteRead)
				return false;
		 
			m_sqlType = (int)reader.readByte();
			int nLen = reader.readInt();
			i += 3 + 4;
		
			m_strTable = "";
			do {
				byteRead = reader.readByte();
				if (byteRead != 0)
					m_strTable += (char)(byteRead & 0xFF);
				i++;

			} while (byteRead != 0);
			
		    if (nLen != m_strTable.length())
		    	return false;
		        
		    nLen = reader.readInt();
			i += 4;
			m_strRowId = EMPTY;
			
			// A zero length still leaves its terminator byte in the buffer, which the else branch
			// consumes so the next int lines up.
			if (nLen > 0) {
				do {
					byteRead = reader.readByte();
					if (byteRead != 0)
						m_strRowId += (char)(byteRead & 0xFF);
					i++;
	
				} while (byteRead != 0);
			}
			else
				reader.readByte();
		        
		    if (nLen != m_strRowId.length())
		        return false;
		        

		    nLen = reader.readInt();
			i += 4;
			m_strWhere = "";
			if (nLen > 0) {
				do {
					byteRead = reader.readByte();
					if (byteRead != 0)
						m_strWhere += (char)(byteRead & 0xFF);
					i++;
	
				} while (byteRead != 0);
			}
			else
				reader.readByte();
			
		    if (nLen != m_strWhere.length())
		    	return false;
		        
		    nCount = reader.readInt();
		    // Names and values carry no length prefix and each ends at its 0 byte; a repeated name
		    // keeps the last value read.
		    for (int idx = 0; idx < nCount; idx++) {
		        strKey = EMPTY;
		        strVal = EMPTY;

                do {
                    byteRead = reader.readByte();
                    if (byteRead != 0)
                        strKey += (char)(byteRead & 0xFF);
                } while (byteRead != 0);

                do {
                    byteRead = reader.readByte();
                    if (byteRead != 0)
                        strVal += (char)(byteRead & 0xFF);
                } while (byteRead != 0);

		        m_lstFields.put(strKey, strVal);
		    }
		    
		    // Without a stored row id, it is derived from the fields or WHERE just read.
		    if (TextUtils.isEmpty(m_strRowId))
		    	m_strRowId = GetRowId();
		        
		    bResult = true;
		} 
		
		return bResult;
	}

	/**
	 * Clears the cursor and the DML parts; select columns, tables and union state are left as they
	 * are.
	 */
	private void BeginParse() {
		m_nParserIndex = 0;
		m_strCurrentToken = null;
		m_lstFields = new Hashtable<String, String>();
		m_strTable = null;
		m_strWhere = EMPTY;
		m_strRowId = null;
	}

	public boolean FieldExists(String Field) {
		return m_lstFields.containsKey(Field);
	}
	
	public String GetFieldValue(String Field) {
		if (m_lstFields.containsKey(Field) == false)
			return null;
		else
			return m_lstFields.get(Field);
	}
	
	/**
	 * Reads tokens until one is not a blank, tab or line break; returns null when the cursor
	 * already sits at the end, and the last blank when only blanks remain.
	 */
	private String GetNextSpacedToken() throws Exception {
		String strToken = null;

		while (m_nParserIndex < m_strSentence.length()) {
			strToken = GetNextToken();
			if ((strToken.compareTo(" ") != 0) &&
				(strToken.compareTo("\t") != 0) &&
				(strToken.compareTo("\n") != 0) &&
				(strToken.compareTo("\r") != 0))
				break;
		}
		
		return strToken;
	}
	
	/**
	 * DML tokenizer: returns one separator character as its own token, a run of other characters
	 * up to the next separator, a single-quoted literal with its quotes, or an empty string when
	 * nothing is left. Inside a literal a doubled quote is kept as both characters, so 'it''s'
	 * comes back whole. A word that stops at a separator steps the cursor back so the separator is
	 * the next token; an unterminated literal at the end of the sentence throws.
	 */
	private String GetNextToken() throws Exception {
		String strToken = "";
		boolean bStringToken = false;
		char ch;
		
		while (m_nParserIndex < m_strSentence.length()) {
			ch = m_strSentence.charAt(m_nParserIndex++);
	        if (ch == '\'') {
	        	if (bStringToken == false)
	        		bStringToken = true;
	        	else {
	        		if (m_nParserIndex > m_strSentence.length())
	        			throw new Exception(GetMessage("SYS_MSG_SQL_SYNTAXERROR",
	        								"Syntax error in SQL Sentence."));
	        		
	        		if (m_nParserIndex >= m_strSentence.length()) {
	        			strToken += ch;
	        			break;
	        		}
	        		
	        		// A quote not followed by another quote closes the literal; a pair is a quote
	        		// kept inside it, and the second one is skipped here and appended below.
	        		if (m_strSentence.charAt(m_nParserIndex) != '\'') {
	        			strToken += ch;
	        			break;
	        		}
	        		
	        		strToken += ch;
	        		m_nParserIndex++;
	        	}
	        }
	        else	{
	            if (bStringToken == false && IsSeparator(ch)) {
	                if (strToken.length() > 0) {
	                	m_nParserIndex--;
	                	m_strCurrentToken = strToken;
	                	return strToken;
	                }
	                
	                m_strCurrentToken = "" + ch;
	                strToken = m_strCurrentToken;
	                return strToken;
	            }    
	        }

	        strToken += ch;
	    }

		if (bStringToken) {
			if (strToken.length() < 2)
				throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN",
									"Syntax Error. String token incomplete."));
			
			if (strToken.charAt(strToken.length() - 1) != '\'')
				throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN",
									"Syntax Error. String token incomplete."));
		}
		
		m_strCurrentToken = strToken;
	    return strToken;
	}
		
	/**
	 * Reads one value expression for VALUES or SET. Parentheses are counted so commas inside calls
	 * stay in the value. The value ends at a top-level comma, or at a space, tab or line break
	 * followed by a comma or a reserved word, and that terminator is pushed back for the caller.
	 * For example, "b + 1 WHERE x" yields "b + 1".
	 */
	private String GetNextValueToken() throws Exception {
		String strToken;
		String strValue;
		int nParOpen = 0;
		
		// The first read skips leading blanks, and an opening '(' there is counted so its matching
		// ')' does not end the value.
		strValue = GetNextSpacedToken();
		if (strValue.equals("("))
			nParOpen++;
		
		while (m_nParserIndex < m_strSentence.length())	{   				
			strToken = GetNextToken();
			if (strToken.compareTo("(") == 0)
				nParOpen++;
			else if (strToken.compareTo(")") == 0) {
				// In state 13 a ')' that is the last character of the sentence ends the VALUES
				// list rather than the value, so it is pushed back for state 14; "VALUES (1, b+1)"
				// yields b+1 and then ')'.
				if (m_nParserIndex == m_strSentence.length() && m_status == 13) {
					m_nParserIndex--;
					return strValue;
				}
				
				nParOpen--;
				if (nParOpen < 0)
					throw new Exception(GetMessage("SYS_MSG_SQL_SYNTAXERROR",
										"Syntax error in SQL Sentence."));
			}
				
			// A blank at depth 0 ends the value only when the next visible token is a comma or
			// reserved word, so "a + 1" keeps its inner blanks.
			if ((strToken.compareTo(" ") == 0 || strToken.compareTo("\t") == 0 || strToken.compareTo("\n") == 0 || strToken.compareTo("\r") == 0) && nParOpen == 0) {
				String strTmpToken = PeekNextSpacedToken();
				if (strTmpToken.equals(",") || IsReservedWord(strTmpToken)) {
					// Steps back onto the blank so the caller's next spaced read lands on the
					// comma or keyword.
					m_nParserIndex--;
					return strValue; 
				}
			}
			
			// A depth-0 comma is pushed back so the caller's state reads it as the list separator.
			if (strToken.compareTo(",") == 0 && nParOpen == 0) {
				m_nParserIndex--;
				return strValue;
			}
			
			strValue += strToken;
		}
		
		return strValue;		
	}
	
	private boolean IsReservedWord(String Token) {
		for (int i = 0; i < m_strReservedWords.length; i++){
			String strReserved = m_strReservedWords[i];
			if (strReserved.compareToIgnoreCase(Token) == 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Looks ahead for the next non-blank token without moving m_nParserIndex, advancing a local
	 * index by each token's length; returns null at the end of the sentence and the last blank
	 * when only blanks remain.
	 */
	private String PeekNextSpacedToken() throws Exception {
		String strToken = null;
		
		int nTmpParserIndex = m_nParserIndex;
		while (nTmpParserIndex < m_strSentence.length()) {
			strToken = PeekNextToken(nTmpParserIndex);
			nTmpParserIndex += strToken.length();
			if (strToken.equals(" ") == false && 
				strToken.equals("\t") == false &&
				strToken.equals("\n") == false && 
				strToken.equals("\r") == false)
				return strToken;
		}
		
		return strToken;
	}
		
	/**
	 * Same rules as GetNextToken, but starting at Index without touching the cursor, and a literal
	 * may open with either ' or " and must close with the same character. A doubled closing
	 * character stays inside the literal as both characters, so each token's length equals the
	 * characters it covers, which PeekNextSpacedToken needs to advance.
	 */
	private String PeekNextToken(int Index) throws Exception {
		String strToken = "";
		boolean bStringToken = false;
		char cStringToken = ' '; 
		char ch;
		
		while (Index < m_strSentence.length()) {
			ch = m_strSentence.charAt(Index++);
			if (ch == '\'' || ch == '\"') {
				if (bStringToken == false) {
					bStringToken = true;
					cStringToken = ch;	// The second time it is found, the token will be ended.
				}
				else  {
					if (Index > m_strSentence.length())
						throw new Exception(GetMessage("SYS_MSG_SQL_SYNTAXERROR",
											"Syntax error in SQL Sentence."));
					
					if (Index >= m_strSentence.length()) {
						strToken += ch;
						break;
					}
					
					if (m_strSentence.charAt(Index) != cStringToken) {
						strToken += ch;
						break;
					}
					
					strToken += ch;
					Index++;
				}
			}
			else {
				if (bStringToken == false && IsSeparator(ch)) {
					if (strToken.length() > 0) {
						Index--;
						return strToken;
					}
						
					strToken = "" + ch;
					return strToken;
				}
			}
			
			strToken += ch;
		}

		// Check if string token has been ended correctly.
		if (bStringToken) {
			if (strToken.length() < 2)
				throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN",
									"Syntax Error. String token incomplete."));
			
			if (strToken.charAt(strToken.length() - 1) != cStringToken)
				throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN",
									"Syntax Error. String token incomplete."));
		}
		
		return strToken;
	}
		
	/**
	 * Treats a value as a formula when it has at least two characters, is not wrapped in single
	 * quotes and contains one of + - * / | &. For example "a+1" and "-5" are formulas, while
	 * "'x-y'" and "7" are not.
	 */
	private static boolean IsFormula(String Value) {
	    if (EMPTY.equals(Value) || Value.length() < 2)
	        return false;

	    if (Value.charAt(0) == '\'' && Value.charAt(Value.length() - 1) == '\'')
	        return false;

	    String[] strOpers = { "+", "-", "*", "/", "|", "&" };

	    for (int i = 0; i < strOpers.length; i++) {
	        String strOper = strOpers[i];
	        if (Value.indexOf(strOper) != -1)
	            return true;
	    }

	    return false;
	}
	
									
	/**
	 * Separators for the DML tokenizer. Unlike the String overload, this set includes operators
	 * and parentheses.
	 */
	private boolean IsSeparator(char ch) {
	    switch (ch) {
	    case '+':
	    case '-':
	    case '*':
	    case '/':
	    case '|':
	    case '&':
	    case '=':
	    case ' ':
	    case '\t':
	    case '\n':
	    case '\r':
	    case ',':
	    case '(':
	    case ')':
	        return true;
	    }

	    return false;
	}
		
	/**
	 * Moves the row id field between the name "ROWID" and m_strRowIdFieldName: with bNormalize
	 * true a value stored under the configured name moves to "ROWID", with false it moves back.
	 * For DELETE and UPDATE a WHERE that is not the empty string, null included, is replaced by "
	 * WHERE <name>='<row id>'", dropping any other condition. Afterwards m_strRowIdFieldName holds
	 * the new name; it returns true in every case and does nothing when the name already is
	 * "ROWID".
	 */
	public boolean Normalize(boolean bNormalize) {
	    if (m_strRowIdFieldName.compareTo("ROWID") == 0)
	        return true;

	    // Example: with the name ID and bNormalize true, an INSERT field ID='7' becomes ROWID='7'
	    // and the name becomes ROWID, so a second call returns at once.
	    String strSrcFld = bNormalize ? "ROWID" : m_strRowIdFieldName;
	    String strDstFld = bNormalize ? m_strRowIdFieldName : "ROWID"; 

	    switch (m_sqlType) {
	        case 1:
	            if (m_lstFields.containsKey(strDstFld)) {
	                String strVal = m_lstFields.get(strDstFld);
	                m_lstFields.remove(strDstFld);
	                m_lstFields.put(strSrcFld, strVal);
	            }
	            break;

	        case 2:
	        case 3:
	            {
	                String strVal = m_strWhere;
	                boolean bRemove = false;
	
	                if (!EMPTY.equals(strVal)) {
	                    bRemove = true;
	                    // GetRowId runs before the name changes at the end, so it still looks the
	                    // row id up under the old field name.
	                    strVal = String.format(" WHERE %s='%s'", strSrcFld, GetRowId());
	                }
	
	                if (bRemove) {
	                    SetWhereSentence(strVal);
	                }
	            }
	            break;
	    }

	    m_strRowIdFieldName = strSrcFld;
	    return true;
	}

	/**
	 * Parses "INTO table (f1, f2) VALUES (v1, v2)" after the INSERT keyword with states 6 to 14,
	 * pairing names and values by position. Returns false on an unexpected token, a count mismatch
	 * or any exception, which is printed and swallowed. The row id field's value sets m_strRowId,
	 * without its quotes when quoted; values for which StringUtils.IsEmptyString is true are not
	 * stored.
	 */
	private boolean ParseInsertStatement() {
		String strField, strValue;
		String strToken;
		
		boolean bParsed = false;
		Vector<String> lstFields = null;
		Vector<String> lstValues = null;
		
		if (m_status != 0)
			return bParsed;
		
		try	{
			m_status = 6;	// Starts parsing the INSERT keyword
			// Example with row id field ID: "INTO t (ID, a) VALUES ('5', b+1)" walks states
			// 6,7,8,9,10,9,10,11,12,13,14,13,14 and ends with fields ID='5' and a=b+1 and row id
			// 5.
			while (m_nParserIndex < m_strSentence.length()) {
				switch (m_status) {
				case 6:	// Expecting 'INTO' keyword.
					strToken = GetNextSpacedToken();
					if (strToken.compareToIgnoreCase("into") != 0)
						return bParsed;
					m_status = 7;
					break;

				case 7: // Expecting table name.
					strToken = GetNextSpacedToken();
					m_strTable = strToken;
					m_status = 8;
					break;
				
				case 8: // Expecting '(' token.
					strToken = GetNextSpacedToken();
					if (strToken.compareTo("(") != 0)
						return bParsed;
					
					m_status = 9;
					// The lists are created only on reaching '(', so a sentence ending earlier
					// leaves them null and the size check throws, which the catch turns into
					// false.
					lstFields = new Vector<String> ();
					lstValues = new Vector<String> ();
					break;
					
				case 9:	// Expecting field name.
					strToken = GetNextSpacedToken();
					if (strToken.compareTo(",") == 0)
						return bParsed;
					else
						lstFields.addElement(strToken.trim());

					m_status = 10;
					break;
					
				case 10:	// Expecting either ',' or ')' token.
					strToken = GetNextSpacedToken();
					if (strToken.compareTo(",") == 0)
						m_status = 9;
					else if (strToken.compareTo(")") == 0)
						m_status = 11;
					else
						return bParsed;
					
					break;
					
				case 11: // Expecting 'VALUES' keyword.
					strToken = GetNextSpacedToken();
					if (strToken.compareToIgnoreCase("values") != 0)
						return bParsed;
					m_status = 12;
					break;
					
				case 12:	// Expecting '(' token, again.
					strToken = GetNextSpacedToken();
					if (strToken.compareTo("(") != 0)
						return bParsed;
					
					m_status = 13;
					break;
					
				case 13:	// Expecting value name.
					strToken = GetNextValueToken();
					if (strToken.compareTo(",") == 0)
						return bParsed;
					
					lstValues.addElement(strToken.trim());
					m_status = 14;
					break;
					
				case 14:	// Expecting either ',' or ')' token.
					strToken = GetNextSpacedToken();
					if (strToken.compareTo(",") == 0)
						m_status = 13;
					else if (strToken.compareTo(")") == 0)
						m_status = 1;
					else
						return bParsed;
					
					break;
					
				case 1: // Expecting anything
					break;
				}
			}
			
			if (lstFields.size() != lstValues.size())
				return bParsed;
				
			for (int i = 0; i < lstFields.size(); i++) {
				strField = lstFields.elementAt(i);
				strValue = lstValues.elementAt(i);
				
				if (strField.compareTo(m_strRowIdFieldName) == 0){
					if (strValue.charAt(0) == '\'' && strValue.charAt(strValue.length() - 1) == '\'')
						m_strRowId = strValue.substring(1, strValue.length() - 1);
					else
					if (strValue.compareToIgnoreCase("NULL") == 0) {
						strValue = null;
						m_strRowId = strValue;
					}
					else
						m_strRowId = strValue;
				}

				if (StringUtils.IsEmptyString(strValue) == false)
					m_lstFields.put(strField, strValue);
			}
				
			m_sqlType = 1;
			bParsed = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bParsed;
	}
		
	/**
	 * Parses "FROM table WHERE ..." after the DELETE keyword. Every token after WHERE, blanks
	 * included, is appended verbatim to m_strWhere, which finally gets a " WHERE " prefix; a
	 * sentence ending right after the table name parses with an empty WHERE.
	 */
	private boolean ParseDeleteStatement() {
		String strToken;
		
		boolean bParsed = false;
		boolean bRowIdField = false;
		boolean bNextValueIsRowId = false;
		
		if (m_status != 0)
			return bParsed;
		
		try {
			m_status = 2;
			while (m_nParserIndex < m_strSentence.length()) {
				switch (m_status) {
				case 2: // Expecting FROM keyword.
					strToken = GetNextSpacedToken();
					if (strToken.compareToIgnoreCase("from") != 0)
						return bParsed;
					
					m_status = 3;
					break;
				
				case 3: // Expecing table name.
					strToken = GetNextSpacedToken();
					m_strTable = strToken;
					m_status = 4;
					break;
					
				case 4: // Expecting WHERE keyword.
					strToken = GetNextSpacedToken();
					if (strToken.compareToIgnoreCase("where") != 0)
						return bParsed;

					m_strWhere = EMPTY;
					m_status = 5;
					break;
				
				// Row id detection: the row id field name arms bRowIdField, a following '=' arms
				// bNextValueIsRowId, and the next non-blank token, if it is a quoted literal
				// longer than two characters, becomes the row id without quotes; that token also
				// disarms both flags. In "ID = 'x9'" the tokens ID, blank, =, blank, 'x9' give row
				// id x9. The name match is case-sensitive.
				case 5:
					strToken = GetNextToken();
					if (strToken.compareTo(m_strRowIdFieldName) == 0)
						bRowIdField = true;
					
					if (bRowIdField && strToken.compareTo("=") == 0)
						bNextValueIsRowId = true;
					
					if (bNextValueIsRowId) {
						if (strToken.length() > 2)
							if (strToken.charAt(0) == '\'' &&
								strToken.charAt(strToken.length() - 1) == '\'')
								m_strRowId = strToken.substring(1, strToken.length() - 1);
						if (strToken.trim().length() > 0 && strToken.compareTo("=") != 0)
							bNextValueIsRowId = bRowIdField = false;
					}
					
					m_strWhere += strToken;
					break;
				}
			}

			if (EMPTY.equals(m_strWhere) == false)
				m_strWhere = " WHERE " + m_strWhere;

			m_sqlType = 2;
			bParsed = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bParsed;			
	}
	
	/**
	 * Parses "table SET f = v, ... WHERE ..." after the UPDATE keyword with states 15 to 22. Each
	 * value comes from GetNextValueToken and is stored as read, a repeated field name keeping the
	 * last value; the WHERE tail is collected and scanned for the row id as in
	 * ParseDeleteStatement. The sentence may end after a value, giving no WHERE.
	 */
	private boolean ParseUpdateStatement() {
		String strFieldName = null;
		String strToken, strValue;
		
		boolean bParsed = false;
		boolean bNextValueIsRowId = false;
		boolean bRowIdField = false;
		
		try	{
			if (m_status == 0) {
				m_status = 15;
				while (m_nParserIndex < m_strSentence.length()) {
					switch (m_status) {
					case 15: // Expecing table name.
						strToken = GetNextSpacedToken();
						m_strTable = strToken;
						m_status = 16;
						break;
						
					case 16: // Expecting SET keyword.
						strToken = GetNextSpacedToken();
						if (strToken.compareToIgnoreCase("set") != 0)
							return bParsed;
						m_status = 17;
						break;
						
					case 17:
						strToken = GetNextSpacedToken();
						strFieldName = strToken;
						m_status = 18;
						break;
						
					case 18: // Expecting '=' token.
						strToken = GetNextSpacedToken();
						if (strToken.compareTo("=") != 0)
							return bParsed;
						m_status = 19;
						break;
					
					case 19: // Get value.
						strValue = GetNextValueToken();
						
						m_lstFields.put(strFieldName, strValue);
						m_status = 20;
						break;
				
					// A comma starts the next field name and WHERE starts the condition; any other
					// token fails the parse.
					case 20:	// Expecincg either ',' or WHERE keywords
						strToken = GetNextSpacedToken();
						if (strToken.compareToIgnoreCase("where") == 0)
							m_status = 22;
						else
							if (strToken.compareTo(",") == 0){
								strFieldName = null;
								m_status = 17;
							}
							else
								return bParsed;
						
						break;

					case 21: // Expecting WHERE keyword.
						strToken = GetNextSpacedToken();
						if (strToken.compareToIgnoreCase("where") != 0)
							return bParsed;
						
						m_status = 22;
						break;
	
					case 22:
						strToken = GetNextToken();
						if (strToken.compareTo(m_strRowIdFieldName) == 0)
							bRowIdField = true;
						
						if (bRowIdField && strToken.compareTo("=") == 0)
							bNextValueIsRowId = true;
							
						if (bNextValueIsRowId){
							if (strToken.length() > 2)
								if (strToken.charAt(0) == '\'' &&
									strToken.charAt(strToken.length() - 1) == '\'')
									m_strRowId = strToken.substring(1, strToken.length() - 1);
							if (strToken.trim().length() > 0 && strToken.compareTo("=") != 0)
								bNextValueIsRowId = bRowIdField = false;
						}
						
						m_strWhere += strToken;
						break;
					}
				}

				if (EMPTY.equals(m_strWhere) == false)
					m_strWhere = " WHERE " + m_strWhere;

				m_sqlType = 3;
				bParsed = true;
			}
		}
		catch (Exception ex)	{
			ex.printStackTrace();
		}
		
		return bParsed;
	}

	/**
	 * Returns the statement type: 1 insert, 2 delete, 3 update, 4 select, or -1 when the keyword
	 * is unknown or parsing fails. Leading '(' are counted, and the same number of ')' must follow
	 * the statement; a SELECT matches them while it is parsed.
	 */
	public int ParseSqlString(String Sentence) throws Exception {
		int nResult = -1;
		boolean bIsPar;
		int nOpenPars = 0;
		
		// Trims the sentence and resets the DML parts before any token is read.
		m_strSentence = Sentence.trim();
		BeginParse();
		String strKeyword;
		boolean bParseOk;
		
		do {
			bIsPar = false;
			// Each '(' before the keyword is counted; the first other token is taken as the
			// keyword and compared in lower case.
			strKeyword = GetNextToken();
			if (strKeyword.compareTo("(") == 0) {
				bIsPar = true;
				nOpenPars++;
			}
		} while (bIsPar);
		
		m_status = 0;
		strKeyword = strKeyword.toLowerCase();
		if (strKeyword.compareTo("insert") == 0)
			bParseOk = ParseInsertStatement();
		else if (strKeyword.compareTo("update") == 0)
			bParseOk = ParseUpdateStatement();
		else if (strKeyword.compareTo("delete") == 0)
			bParseOk = ParseDeleteStatement();
		else if (strKeyword.equals("select"))
			bParseOk = ParseSelectStatement();
		else {
			// An unknown keyword gives -1 without running any statement parser.
			m_sqlType = -1;
			return nResult;
		}
		
		if (bParseOk == false)
			m_sqlType = -1;
		else {
			// For DML, tokens left after the statement must be ')' closing each leading '(';
			// reading stops at the first other token, including the empty string at the end, and
			// any unmatched count gives -1.
			if (nOpenPars > 0 && m_sqlType != 4) {
				do {
					bIsPar = false;
					strKeyword = GetNextToken();
					if (strKeyword.compareTo(")") == 0) {
						bIsPar = true;
						nOpenPars--;
					}
				} while (bIsPar);
				
				if (nOpenPars > 0) {
					m_sqlType = -1;
					return nResult;
				}
			}
			
			nResult = m_sqlType;
		}
		
		return nResult;
	}
	
	/**
	 * Returns null without a table; m_strWhere already carries its " WHERE " prefix from parsing,
	 * so table t and " WHERE ID='5'" give "DELETE FROM t  WHERE ID='5'".
	 */
	private String RegenerateDelete() {
	    if (TextUtils.isEmpty(m_strTable))
	        return null;

	    return String.format("DELETE FROM %s %s", m_strTable, m_strWhere);
	}

	/**
	 * Builds the column and value lists in one pass over m_lstFields so the n-th value lines up
	 * with the n-th column, in Hashtable order rather than the sentence's. Values go in as stored,
	 * so quoted literals keep their quotes; returns null when there are no fields or only ones
	 * with an empty name.
	 */
	private String RegenerateInsert() {
        String strFields = EMPTY;
        String strValues = EMPTY;
        String strSql = null;
        
        if (m_lstFields.size() == 0)
            return strSql;

        for (Enumeration<String> enm = m_lstFields.keys(); enm.hasMoreElements();) {
            String strField = enm.nextElement();
            String strValue = m_lstFields.get(strField);

            if (EMPTY.equals(strField))
                continue;

            if (strFields.length() > 0) {
                strFields += ",";
                strValues += ",";
            }

            strFields += strField;
            strValues += strValue;
        }

        if (strFields.length() == 0)
            return strSql;

        strSql = String.format("INSERT INTO %s (%s) VALUES (%s)", m_strTable, strFields, strValues);

        return strSql;
	}

	/**
	 * Parses a SELECT with the step number nStep: 0 waits for SELECT, 1 reads columns, 2 reads
	 * tables and joins through nTableStep, 3 WHERE, 4 and 7 expect BY after ORDER and GROUP, 9 and
	 * 8 read those lists, 10 HAVING, 5 and 6 handle UNION and UNION ALL. A break out of a step
	 * means an unexpected token and returns false, while continue reads the next token. Columns go
	 * through AddField, tables through AddTable, clauses are stored as text.
	 */
	private boolean ParseSelectStatement() {
		int nStep, nTableStep;
		int nOpenPar = 0, nTableOpenPar = 0, nJoinOpenPar = 0, nInitPar;
		eJoinType jt;
		String strToken;
		// Accumulates the text of the clause or expression being read; steps clear it when a new
		// one begins.
		String strPrevToken = EMPTY;
		boolean bParseOk;
		// Going below zero during the scan or staying above zero at the end fails the parse.
		nInitPar = nOpenPar;
		String strField = EMPTY;
		String strAlias = EMPTY;
		String strTable = EMPTY;
		String strJoin = EMPTY;
		boolean bFieldFound = false;
		boolean bTableFound = false;
		boolean bAlias = false;
		boolean bOpenJoinFormula = false;
		
		bParseOk = false;
		// Rescans from the start so leading '(' are counted in nInitPar. Each is later matched by
		// an unbalanced ')' after the FROM table or in the WHERE, GROUP BY, ORDER BY or HAVING
		// steps.
		m_nParserIndex = 0;
		nStep = 0;
		nTableStep = 0;
		// Every table starts as a left join, the first one after FROM included; RIGHT or INNER
		// change the type for the table that follows.
		jt = eJoinType.eLeftJoin;		
		int nLen = m_strSentence.length();
		
		while (m_nParserIndex < nLen) {
			// GetNextSqlToken returns single-character separators, parentheses and operators
			// included, as their own tokens; the String overload of IsSeparator used below treats
			// only blanks and commas as skippable.
			strToken = GetNextSqlToken();
			switch (nStep) {
				case 0:		// Instruction
					if (IsSeparator(strToken) == false) {
						if (strToken.equals("(")) {
							nInitPar++;
							continue;
						}
						
						strToken = strToken.toLowerCase();
						if (strToken.equals("union")) {
							nStep = 5;
							continue;
						}

						// An ORDER after a closed union branch ends that branch, so it is stored
						// first and the ORDER BY then applies to the whole union.
						if (strToken.equals("order")) {
							if (getIsUnionQuery()) {
								AddUnionQuery();
							}
							
							nStep = 4;
							strPrevToken = "";
							nOpenPar = 0;
							continue;
						}
						
						
						if (strToken.equals("select") == false)
							break;
						
						nStep = 1;
						strPrevToken = strAlias = strField = "";
						bAlias = bFieldFound = false;
						nOpenPar = 0;
						continue;
					} else
						continue;
					
				case 5:		// Union
					if (IsSeparator(strToken))
						continue;
					
					// ALL moves to step 6, which consumes the next token unseen, stores the branch
					// and returns to step 0 to wait for the next SELECT.
					if (strToken.equalsIgnoreCase("all"))
					{						
						nStep = 6;
						continue;
					}
					
					// A plain UNION followed by SELECT or '(' stores the branch and goes straight
					// to the column step; that '(' is not counted.
					if (strToken.equalsIgnoreCase("select") == false &&
						strToken.equals("(") == false)
						break;

					AddUnionQuery();
					
					nStep = 1;
					strPrevToken = strAlias = strField = strTable = strJoin = "";
					nOpenPar = 0;					
					continue;

				case 6:		// Union All
					AddUnionQuery();
					
					nStep = 0;
					strPrevToken = strAlias = strField = strTable = strJoin = "";
					nOpenPar = 0;					
					continue;
											
				case 1:		// Fields Statement
					// Every token except AS, FROM and DISTINCT at depth 0 is appended to
					// strPrevToken, so it ends up holding the column expression; blanks, and
					// commas inside parentheses, are appended and then skipped. Example: "a.x AS
					// y, COUNT(b) FROM t" adds (a.x, y) and (COUNT(b), empty).
					if (strToken.equals(",") == false || ((strToken.equals(",") == true && nOpenPar > 0))) {
						if (strToken.equalsIgnoreCase("as") == false &&
								strToken.equalsIgnoreCase("from") == false &&
								strToken.equalsIgnoreCase("distinct") == false || nOpenPar > 0)
								strPrevToken += strToken;
											
						if (IsSeparator(strToken))
							continue;
					}

					if (strToken.equals("("))
						nOpenPar++;
					
					if (strToken.equals(")")) {
						nOpenPar--;
						if (nOpenPar < 0)
							return bParseOk;
					}

					if (nOpenPar == 0) {
						// A depth-0 comma closes the column: without AS its expression is the
						// accumulated text, with AS strField was taken when AS was seen and
						// strAlias holds the last token after it.
						if (strToken.equals(",")) {
							if (bFieldFound == false)
								return bParseOk;
							
							if (bAlias == false)
								strField = strPrevToken.trim();
							
							AddField(strField, strAlias);
							strPrevToken = strAlias = strField = "";
							bFieldFound = bAlias = false;
							continue;
						}
							
						if (strToken.equalsIgnoreCase("distinct")) {
							m_bDistinct = true;
							strPrevToken = "";
							continue;
						}
							
						// FROM may end the list with a pending column, which is added first; an
						// empty column list is accepted here.
						if (strToken.equalsIgnoreCase("from")) {
							if (bFieldFound) {
								if (bAlias == false)
									strField = strPrevToken.trim();
								
								AddField(strField, strAlias);
								bFieldFound = bAlias = false;
								strPrevToken = strAlias = strField = "";
							}

							nStep = 2;
							nTableStep = 0;
							nOpenPar = 0;
							bTableFound = bAlias = false;						
							continue;							
						}
						
						// AS takes the text so far as the column and clears the buffer for the
						// alias; a second AS, or AS before any column, fails.
						if (strToken.equalsIgnoreCase("as")) {
							if (bFieldFound == false)
								return bParseOk;
							
							if (bAlias)
								return bParseOk;
									
							bAlias = true;
							strField = strPrevToken.trim();
							strPrevToken = "";
							continue;			
						}		
					}
					
					// The first token of a column only marks it as found; its full text is taken
					// from strPrevToken when the column ends.
					if (bFieldFound == false) {
						strField = strToken;
						bFieldFound = true;
						continue;
					}
					
					if (bAlias)
						strAlias = strToken;
					
					continue;

				case 2:		// Table Statement
					switch (nTableStep) {
					// Table step 0 reads a table name and an optional alias; a '(' here opens a
					// parenthesized join counted in nOpenPar, which table steps 4 and 5 later
					// close.
					case 0:
						if (IsSeparator(strToken) == false) {
							if (strToken.equals("(")) {
								nOpenPar++;
								continue;
							}
							
							// A join or clause keyword ends the current table, which must exist,
							// and adds it to the chain; the join type for the next table is chosen
							// from the keyword.
							if (strToken.equalsIgnoreCase("left") ||
								strToken.equalsIgnoreCase("right") ||
								strToken.equalsIgnoreCase("inner") ||
								strToken.equalsIgnoreCase("where") ||
								strToken.equalsIgnoreCase("group") ||
								strToken.equalsIgnoreCase("order") ||
								strToken.equalsIgnoreCase("union")) {
								if (bTableFound == false)
									return bParseOk;
								
								AddTable(strTable, strAlias, strJoin, jt);
									
								strAlias = strTable = strJoin = "";
								bTableFound = bAlias = false;
								jt = eJoinType.eLeftJoin;
								if (strToken.equalsIgnoreCase("right"))
									jt = eJoinType.eRightJoin;
								else if (strToken.equalsIgnoreCase("inner"))
									jt = eJoinType.eInnerJoin;
								
								if (strToken.equalsIgnoreCase("where")) {
									nStep = 3;
									nOpenPar = 0;
									continue;
								}
								else if (strToken.equalsIgnoreCase("group")) {
									nStep = 7;
									continue;
								}
								else if (strToken.equalsIgnoreCase("order")) {
									nStep = 4;
									continue;
								}
								else if (strToken.equalsIgnoreCase("union")) {
									nStep = 5;
									continue;
								}
								
								// LEFT, RIGHT or INNER continue to table step 1, which reads an
								// optional OUTER and then JOIN.
								nTableStep = 1;
								continue;
							}
							
							// A ')' after the table closes one of the leading parentheses, as in
							// the WHERE.
							if (strToken.equals(")") && nOpenPar == 0 && bTableFound) {
								nInitPar--;
								if (nInitPar < 0)
									return bParseOk;
								
								AddTable(strTable, strAlias, strJoin, jt);
								strAlias = strTable = strJoin = "";
								bTableFound = bAlias = false;
								nStep = 0;
								continue;
							}
							
							// Fill any table field.
							if (bTableFound == false) {
								strTable = strToken;
								bTableFound = true;
								continue;
							}
							
							if (bAlias == false) {
								strAlias = strToken;
								bAlias = true;
								continue;
							}
						}
						continue;

					case 1:
						if (IsSeparator(strToken) == false) {
							if (strToken.equalsIgnoreCase("outer")) {
								nTableStep = 2;
								continue;
							}
							if (strToken.equalsIgnoreCase("join")) {
								nTableStep = 3;
								strPrevToken = "";
								nTableOpenPar = 0;
								continue;
							}
							
							// Any other word after LEFT, RIGHT or INNER fails the parse.
							break;
						}
						
						continue;
						
					case 2:
						if (IsSeparator(strToken) == false) {
							if (strToken.equalsIgnoreCase("join")) {
								nTableStep = 3;
								strPrevToken = "";
								nTableOpenPar = 0;
								continue;
							}
							
							return bParseOk;
						}
						
						continue;

					// After JOIN: a table name or a parenthesized subquery collected with its
					// blanks into strTable while nTableOpenPar is above 0, then an optional alias
					// and ON; a third plain word fails.
					case 3:
						if (IsSeparator(strToken)) {
							if (nTableOpenPar != 0)
								strPrevToken += strToken;
							
							continue;
						}
						
						if (strToken.equals("(")) {
							nTableOpenPar++;
							strPrevToken += strToken;
							continue;
						}
						
						if (strToken.equals(")")) {
							nTableOpenPar--;
							if (nTableOpenPar < 0)
								return bParseOk;
							
							strPrevToken += strToken;
							if (nTableOpenPar == 0) {
								strTable = strPrevToken;
								bTableFound = true;
								strPrevToken = "";
							}
							
							continue;
						}
						
						if (nTableOpenPar > 0) {
							strPrevToken += strToken;
							continue;
						}
						
						if (strToken.equalsIgnoreCase("on")) {
							nTableStep = 4;
							nJoinOpenPar = 0;
							strJoin = "";
							continue;
						}
						
						if (bTableFound == false) {
							strTable = strToken;
							bTableFound = true;
							continue;
						}
						
						if (bAlias == false) {
							strAlias = strToken;
							bAlias = true;
							continue;
						}
						
						return bParseOk;
						
					// ON condition: tokens go into strJoin until a join keyword at depth 0, WHERE,
					// GROUP or ORDER adds the table. bOpenJoinFormula marks a '(' opened inside
					// the condition, so the ')' closing it stays in strJoin, while a ')' with none
					// opened closes the parenthesized join from table step 0 and moves to step 5.
					// For "(a LEFT JOIN b ON a.id=b.id) WHERE" that final ')' adds b and ends the
					// group.
					case 4:
						boolean bAddTable = false;						
						
						if (strToken.equals("(")) {
							nJoinOpenPar++;
							bOpenJoinFormula = true;
						}
						
						if (strToken.equals(")")) {
							nJoinOpenPar--;
							if (nJoinOpenPar <= 0) {
								if (bOpenJoinFormula == false) {
									nOpenPar--;
									if (nOpenPar < 0)
										return bParseOk;
									
									if (bTableFound == false)
										return bParseOk;
									
									AddTable(strTable, strAlias, strJoin, jt);
									strAlias = strTable = strJoin = "";
									bTableFound = bAlias = false;
									nTableStep = 5;
									continue;
								}
								else
									bOpenJoinFormula = false;
							}
							
						} else {
							if ((strToken.equalsIgnoreCase("left") ||
									strToken.equalsIgnoreCase("right") ||
									strToken.equalsIgnoreCase("inner")) &&
								nOpenPar == 0 && nJoinOpenPar == 0) {
								
								if (bTableFound == false)
									return bParseOk;
								
								bAddTable = true;
							}
						}
						
						// WHERE, GROUP and ORDER also add the pending table and switch steps;
						// nTableStep is reset at the next FROM.
						if (strToken.equalsIgnoreCase("where")) {
							nOpenPar = 0;
							nStep = 3;
							bAddTable = true;
						}
						
						if (strToken.equalsIgnoreCase("group")) {
							nOpenPar = 0;
							nStep = 7;
							bAddTable = true;
						}
							
						if (strToken.equalsIgnoreCase("order")) {
							nOpenPar = 0;
							nStep = 4;
							bAddTable = true;
						}
						
						if (bAddTable) {
							AddTable(strTable, strAlias, strJoin, jt);
							strAlias = strTable = strJoin = "";
							bTableFound = bAlias = false;
							
							// After adding, a join keyword sets the type for the next table and
							// returns to table step 1 for OUTER or JOIN.
							if (strToken.equalsIgnoreCase("left") ||
								strToken.equalsIgnoreCase("right") ||
								strToken.equalsIgnoreCase("inner")) {
								
								jt = eJoinType.eLeftJoin;
								if (strToken.equalsIgnoreCase("right"))
									jt = eJoinType.eRightJoin;
								else if (strToken.equalsIgnoreCase("inner"))
									jt = eJoinType.eInnerJoin;									
								
								nTableStep = 1;
							}
							
							continue;
						}
						
						strJoin += strToken;
						continue;

					case 5:		// After a parenthesized join
						if (IsSeparator(strToken) == false) {
							// A ')' either closes a further level of nested joins or, at depth 0,
							// one of the leading parentheses.
							if (strToken.equals(")")) {
								if (nOpenPar != 0) {
									strJoin = "";
									nOpenPar--;
									continue;
								}
								
								nInitPar--;
								if (nInitPar < 0)
									return bParseOk;
							}
							
							if (strToken.equalsIgnoreCase("left") ||
								strToken.equalsIgnoreCase("right") ||
								strToken.equalsIgnoreCase("inner")) {
								nTableStep = 1;
								continue;
							}
							
							if (strToken.equalsIgnoreCase("where")) {
								nOpenPar = 0;
								nStep = 3;
								continue;
							}
							
							if (strToken.equalsIgnoreCase("group")) {
								nOpenPar = 0;
								nStep = 7;
								continue;
							}
							
							if (strToken.equalsIgnoreCase("union")) {
								if (nOpenPar > 0)
									return bParseOk;
								
								nStep = 5;
								continue;
							}
							
							// ORDER, like UNION, is refused while a nested join is still open.
							if (strToken.equalsIgnoreCase("order")) {
								if (nOpenPar > 0)
									return bParseOk;
								
								nStep = 4;
							}
						}
						
						continue;
					}
					
					break;
					
				// WHERE text accumulates in strPrevToken with its blanks. ORDER, GROUP and UNION
				// end it, GROUP and UNION only at depth 0; a ')' at depth 0 closes a leading
				// parenthesis, ends the WHERE and returns to step 0, where a following UNION or
				// ORDER is handled.
				case 3:	// WHERE statement
					if (strToken.equalsIgnoreCase("order")) {
						nStep = 4;
						m_strWhere = strPrevToken.trim();
						continue;
					}
					else if (strToken.equalsIgnoreCase("group")) {
						if (nOpenPar > 0)
							return bParseOk;
						
						nStep = 7;
						m_strWhere = strPrevToken.trim();
						continue;
					}
					else if (strToken.equalsIgnoreCase("union")) {
						if (nOpenPar > 0)
							return bParseOk;
						
						m_strWhere = strPrevToken.trim();
						nStep = 5;
						continue;
					}
					
					if (strToken.equals("("))
						nOpenPar++;
					
					if (strToken.equals(")"))
					{
						if (nOpenPar == 0) {
							nInitPar--;
							if (nInitPar < 0)
								return bParseOk;
							
							 m_strWhere = strPrevToken.trim();
							 nStep = 0;
							 continue;
						} else {
							nOpenPar--;
							// m_strWhere is refreshed each time the depth returns to 0, and the
							// end-of-loop check copies strPrevToken again if the sentence ends in
							// this step.
							if (nOpenPar == 0) {
								strPrevToken += strToken;
								m_strWhere = strPrevToken.trim();
								continue;
							}
						}
					}
					
					strPrevToken += strToken;
					continue;

				case 4:	// ORDER BY statement.
					if (IsSeparator(strToken))
						continue;
					
					// Only BY may follow ORDER; blanks are skipped and anything else fails.
					if (strToken.equalsIgnoreCase("by")) {
						strPrevToken = "";
						nStep = 9;
						nOpenPar = 0;
						continue;
					}
					
					break;

				case 7:	// GROUP BY statement
					if (IsSeparator(strToken) == false) {
						if (strToken.equalsIgnoreCase("by")) {
							strPrevToken = "";
							nOpenPar = 0;
							nStep = 8;
							continue;
						}
						
						break;
					}
					
					continue;
						
				// GROUP BY list, collected like the WHERE; HAVING or ORDER at depth 0 ends it.
				case 8:	// GROUP BY Fields
					if (strToken.equalsIgnoreCase("having")) {
						if (nOpenPar > 0)
							return bParseOk;
						
						nStep = 10;
						m_strGroupBy = strPrevToken.trim();
						nOpenPar = 0;
						strPrevToken = "";
						continue;
					} else if (strToken.equalsIgnoreCase("order")) {
						if (nOpenPar > 0)
							return bParseOk;
						
						nStep = 4;
						m_strGroupBy = strPrevToken.trim();
						continue;
					}

					if (strToken.equals("("))
						nOpenPar++;
					
					if (strToken.equals(")")) {
						if (nOpenPar == 0) {
							nInitPar--;
							if (nInitPar < 0)
								return bParseOk;
							
							m_strGroupBy = strPrevToken.trim();
							nStep = 0;
							continue;
						} else
						{
							nOpenPar--;
							if (nOpenPar == 0) {
								strPrevToken += strToken;
								m_strGroupBy = strPrevToken.trim();
								continue;
							}
						}
					}
						
					strPrevToken += strToken;
					continue;
					
			// ORDER BY list; HAVING after it is still accepted and moves to step 10.
			case 9:	// ORDER BY fields
					if (strToken.equalsIgnoreCase("having")) {
						
						if (nOpenPar > 0)
							return bParseOk;
						
						nStep = 10;
						m_strOrderBy = strPrevToken.trim();
						nOpenPar = 0;
						strPrevToken = "";
						continue;
					}

					if (strToken.equals("("))
						nOpenPar++;
					
					if (strToken.equals(")")) {
						if (nOpenPar == 0) {
							nInitPar--;
							if (nInitPar < 0)
								return bParseOk;
							
							m_strOrderBy = strPrevToken.trim();
							nStep = 0;
							continue;
						}
						else {
							nOpenPar--;
							if (nOpenPar == 0) {
								strPrevToken += strToken;
								m_strOrderBy = strPrevToken.trim();
								continue;
							}
						}
					}
					
					strPrevToken += strToken;
					continue;
					
			// HAVING text, ended by ORDER at depth 0 or by a ')' closing a leading parenthesis.
			case 10:	// HAVING
					if (strToken.equals("("))
						nOpenPar++;
					
					if (strToken.equals(")")) {
						if (nOpenPar == 0) {
							nInitPar--;
							if (nInitPar < 0)
								return bParseOk;
							
							m_strHaving = strPrevToken.trim();
							nStep = 0;
							continue;
						}
						else {
							nOpenPar--;
							if (nOpenPar == 0) {
								strPrevToken += strToken;
								m_strHaving = strPrevToken.trim();
								continue;
							}
						}
					}
					
					if (strToken.equalsIgnoreCase("order")) {
						if (nOpenPar > 0)
							return bParseOk;
						
						m_strHaving = strPrevToken.trim();
						strPrevToken = "";
						nStep = 4;
						continue;
					}				
					
					strPrevToken += strToken;
					continue;					
			}
			
			// Unexpected token.
			return bParseOk;
		}

		// Every leading '(' must have been closed.
		if (nInitPar > 0)
			return bParseOk;
		
		// A table still pending when the text ends, as in "SELECT a FROM t x", is added here.
		if (bTableFound)
			AddTable(strTable, strAlias, strJoin, jt);
		
		// Clauses still open at the end take the accumulated text, then each stored clause is
		// trimmed.
		if (nStep == 3 && strPrevToken.length() > 0)
			m_strWhere = strPrevToken;
		
		if (TextUtils.isEmpty(m_strWhere) == false)
			m_strWhere = m_strWhere.trim();
		
		if (nStep == 8 && strPrevToken.length() > 0)
			m_strGroupBy = strPrevToken;

		if (TextUtils.isEmpty(m_strGroupBy) == false)
			m_strGroupBy = m_strGroupBy.trim();
		
		if (nStep == 9 && strPrevToken.length() > 0)
			m_strOrderBy = strPrevToken;

		if (TextUtils.isEmpty(m_strOrderBy) == false)
			m_strOrderBy = m_strOrderBy.trim();
					
		if (nStep == 10 && strPrevToken.length() > 0)
			m_strHaving = strPrevToken;
		
		if (TextUtils.isEmpty(m_strHaving) == false)
			m_strHaving = m_strHaving.trim();		
		
		// When unions were seen, the last branch is moved into the list too. Its ORDER BY is saved
		// around AddUnionQuery, whose Clear(false) would null it, so it stays on this object and
		// RegenerateUnionQuery applies it to the whole union.
		if (m_bIsUnionQuery && m_lstSelectFields.size() > 0) {
			String strUnionOrderBy = m_strOrderBy;
			m_strOrderBy = null;
			AddUnionQuery();
			m_strOrderBy = strUnionOrderBy;
		}
		
		m_sqlType = 4;
		bParseOk = true;
		return bParseOk;
	}
	
	/**
	 * Copies the current SELECT parts into a new parser, appends it to m_lstUnionQueries and
	 * clears the parts here for the next branch while keeping the list. When the current branch
	 * has no FROM table CopyData returns false, the branch is not stored and the parts here stay
	 * as they are.
	 */
	private boolean AddUnionQuery() {
		if (m_lstUnionQueries == null) {
			m_lstUnionQueries = new Vector<SqlParser>();
		}

		SqlParser newQuery = new SqlParser(this);
		newQuery.SetSqlType(4);
		if (newQuery.CopyData(this)) {
			m_lstUnionQueries.addElement(newQuery);

			Clear(false);

			// Inform that all data in the next parsing corresponds to another query.
			m_bIsUnionQuery = true;
			return true;
		}
		return false;
	}

	/**
	 * Tokens the SELECT parser skips as blanks; commas are included, unlike parentheses and
	 * operators.
	 */
	private boolean IsSeparator(String Token) {
		return (Token.equals("\r") || Token.equals("\n") || Token.equals("\t") || Token.equals(" ") || Token.equals(","));
	}
	
	/**
	 * SELECT tokenizer: blanks, commas, parentheses and + - / * = come back one character at a
	 * time, other text runs up to the next of these, and a single-quoted literal is returned with
	 * its quotes even if it holds separators. A quote after text ends that text first. A doubled
	 * quote splits a literal into adjacent tokens, so 'it''s' gives 'it' and 's', which
	 * concatenate back. Text reaching the end of the sentence, an unclosed literal included, is
	 * returned whole.
	 */
	private String GetNextSqlToken() {
		int i = m_nParserIndex;
		String strToken = null;
		boolean bTextStart = false;
		int nLen = m_strSentence.length();
		
		while (i < nLen) {
			char ch = m_strSentence.charAt(i);
			switch (ch) {
			// Separators
			case ' ': 
			case '\t':
			case '\n':
			case '\r':
			case ',':
			case '(':
			case ')':
			case '+':
			case '-':
			case '/':
			case '*':
			case '=':
				if (bTextStart) {
					i++;
					continue;
				}
			
				int nTokIdxTo = (i > nLen ? i - 1 : i);
				// A separator at the start of the token is itself the token, one character long.
				if (nTokIdxTo == m_nParserIndex)
					nTokIdxTo++;
				
				strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
				m_nParserIndex = nTokIdxTo;
				break;
			
			case '\'':
				if (bTextStart == false) {
					if (i > m_nParserIndex) {
						strToken = m_strSentence.substring(m_nParserIndex, i);
						m_nParserIndex = i;
						break;
					}
					
					bTextStart = true;
					if (bTextStart == false) {
						nTokIdxTo = (i > m_nParserIndex ? i - 1 : i);
						strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
						m_nParserIndex = i;
						break;
					}
					
					i++;
					continue;
				}
				
				nTokIdxTo = (i > nLen ? i : i + 1);
				strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
				m_nParserIndex = nTokIdxTo;
				break;

			default:
				i++;
				continue;
			}
			
			break;			// End of loop
		}
		
		// The loop ran off the end without a separator, so the rest of the sentence is the token.
		if (m_nParserIndex < i) {
			strToken = m_strSentence.substring(m_nParserIndex, nLen);
			m_nParserIndex = i;
		}
		
		return strToken;
	}
	
	/**
	 * Builds "UPDATE table SET f=v,..." followed by the stored WHERE, which carries its own "
	 * WHERE " prefix; fields {a: 1} on table t with " WHERE ID='5'" give "UPDATE t SET a=1  WHERE
	 * ID='5'". Returns null with no field that has a name.
	 */
	private String RegenerateUpdate() {
        String strSql = null;
        String strValues = EMPTY;
        
        if (m_lstFields.size() == 0)
            return strSql;

        for (Enumeration<String> enm = m_lstFields.keys(); enm.hasMoreElements();) {
            String strField = enm.nextElement();
            String strValue = m_lstFields.get(strField);
            
            if (EMPTY.equals(strField))
                continue;
            
            if (strValues.length() > 0)
                strValues += ",";
            
            strValues += String.format("%s=%s", strField, strValue);
        }

        if (strValues.length() == 0)
            return strSql;

        strSql = String.format("UPDATE %s SET %s %s", m_strTable, strValues, m_strWhere);

        return strSql;
	}

	/**
	 * Dispatches on m_sqlType; any other type, -1 after a failed parse included, gives null.
	 */
	public String RegenerateSql() {
		String strSql = null;
		
	    switch (m_sqlType)
	    {
	        case 1:
	            strSql = RegenerateInsert();
	            break;

	        case 2:
	            strSql = RegenerateDelete();
	            break;

	        case 3:
	            strSql = RegenerateUpdate();
	            break;
	            
	        case 4:
	        	strSql = RegenerateSelect();
	            break;
	        };

	    return strSql;
	}
	
	/**
	 * Rebuilds a SELECT from the parsed parts, delegating for a union and returning null without a
	 * FROM table. The alias is appended only when the chain has a single table; WHERE is wrapped
	 * in parentheses, translated join conditions follow as their own WHERE or as an AND, then
	 * GROUP BY, HAVING and ORDER BY in that order.
	 */
	private String RegenerateSelect() {
		String strQuery;
		
		if (m_bIsUnionQuery) {
			strQuery = RegenerateUnionQuery();
		}
		else {
			if (m_tableFrom == null)
				return null;
			
			m_tableFrom.setTranslateJoins(m_bTranslateJoins);
			
			strQuery = "SELECT " + (m_bDistinct ? "DISTINCT  " : "  ") + GetFieldList() +
			" FROM " + m_tableFrom.getTableName();

			if (m_tableFrom.getSecondTable() == null)
				strQuery += " " + m_tableFrom.getAlias();

			// Trailing tabs and CRLF pairs are stripped so the clauses below attach directly after
			// the table.
			strQuery = strQuery.trim();
			while (strQuery.endsWith("\t"))
				strQuery = strQuery.substring(0, strQuery.length() - 1);
			
			while (strQuery.endsWith("\r\n"))
				strQuery = strQuery.substring(0, strQuery.length() - 2);

			if (!TextUtils.isEmpty(m_strWhere))
				strQuery += " WHERE (" + m_strWhere + ")";

			if (m_bTranslateJoins) {
				String strJoins = m_tableFrom.getTranslatedJoinConditions();
				if (!TextUtils.isEmpty(strJoins)) {
					if (TextUtils.isEmpty(m_strWhere))
						strJoins = " WHERE (" + strJoins + ")";
					else
						strJoins = " AND (" + strJoins + ")";
				}

				strQuery += strJoins;			
			}

			if (!TextUtils.isEmpty(m_strGroupBy))
				strQuery += " GROUP BY " + m_strGroupBy;

			if (!TextUtils.isEmpty(m_strHaving))
				strQuery += " HAVING " + m_strHaving;

			if (!TextUtils.isEmpty(m_strOrderBy))
				strQuery += " ORDER BY " + m_strOrderBy;
		}
		
		return strQuery;
	}
	
	/**
	 * Joins the columns as "name AS alias" or the bare name with commas, so (a.x, y) and
	 * (COUNT(b), empty) give "a.x AS y,COUNT(b)".
	 */
	private String GetFieldList() {
		String str = "";
		int i = 0;
		int nCount = m_lstSelectFields.size();
		
		for (int j = 0; j < m_lstSelectFields.size(); j++) {	
			QueryField fld = m_lstSelectFields.elementAt(j);
			str += fld.getName();
			if (!TextUtils.isEmpty(fld.getAlias()))
				str += " AS " + fld.getAlias();
			
			if (i < nCount - 1)
				str += ",";
			
			i++;
		}
		
		return str;
	}
	
	/**
	 * Regenerates each stored branch and joins them with UNION ALL on its own line, each branch in
	 * parentheses when m_bSurroundUnions is set; the ORDER BY kept on this object is appended once
	 * after the last branch.
	 */
	private String RegenerateUnionQuery() {
		String strSql;
		String strQuery = "";
		for (int i = 0; i < m_lstUnionQueries.size(); i++) {
			SqlParser query = m_lstUnionQueries.elementAt(i);
			String strNewQuery = query.RegenerateSql();
			
			if (!TextUtils.isEmpty(strQuery))
				strQuery += " \r\nUNION ALL\r\n ";
			
			strSql = (m_bSurroundUnions ? "(" : "");
			strSql += strNewQuery;
			strSql += (m_bSurroundUnions ? ")" : "");
			strQuery += strSql;
		}
		
		if (!TextUtils.isEmpty(m_strOrderBy))
			strQuery += "\r\nORDER BY " + m_strOrderBy;
		
		return strQuery;
	}
	    	    
	/**
	 * Creates the map on first use; Hashtable throws NullPointerException for a null name or
	 * value.
	 */
	public void SetFieldValue(String FieldName, String FieldValue) {
		if (m_lstFields == null)
			m_lstFields = new Hashtable<String, String>();
		
		m_lstFields.put(FieldName, FieldValue);
	}
	
	public void SetFieldType(String FieldName, Integer FieldType) {
		if (m_lstFieldsType == null) {
			m_lstFieldsType = new Hashtable<String, Integer>();
		}
		m_lstFieldsType.put(FieldName, FieldType);
	}
	
	/**
	 * Returns 0 for a name with no recorded type.
	 */
	public Integer GetFieldType(String FieldName) {
		Integer fieldType = 0;
		
		if (m_lstFieldsType != null) {
			if(m_lstFieldsType.containsKey(FieldName)) {
				fieldType = m_lstFieldsType.get(FieldName);
			}
		}
		
		return fieldType;
	}
	
	/**
	 * Merges Source's fields into this operation and counts what is left of Source. For each
	 * Source field also present here, unless both values are formulas per IsFormula, an INSERT
	 * overwrites its value with Source's, other types remove the field here, and the count drops
	 * by one. An INSERT met by an UPDATE of the same row id subtracts one more. Errors become a
	 * ReplicationException.
	 */
	public int StripSqlFields(SqlParser Source, int PriorityMap) throws ReplicationException
	{
	    int nRemaining = Source.GetFields().size();

	    try
	    {
	        for (Enumeration<String> enm = Source.GetFields().keys(); enm.hasMoreElements(); )
	        {
	            String strField = enm.nextElement();
	            String strValue = Source.GetFields().get(strField);
	            if (m_lstFields.containsKey(strField))
	            {
	                boolean bStrip = true;
	                String strValueTo = GetFieldValue(strField);
	                boolean bFormulaFrom = IsFormula(strValue);
	                boolean bFormulaTo = IsFormula(strValueTo);
	                // Example: this {a: a+1} and Source {a: a+2} are both formulas, so a is kept
	                // and still counted; an UPDATE {a:'3', c:'4'} against this INSERT {a:'1'} with
	                // the same row id sets a to '3' and returns 2-1-1 = 0.
	                if (bFormulaFrom && bFormulaTo)
	                    bStrip = false;
	                if (bStrip)
	                {
	                    if (m_sqlType == 1){
	                    	SetFieldValue(strField, strValue);
	                    }
	                    else{
	                    	m_lstFields.remove(strField);
	                    }
	                    nRemaining -= 1;
	                }
	            }
	        }
	        if (m_sqlType == 1 && Source.GetSqlType() == 3 && GetRowId() != null && GetRowId().equals(Source.GetRowId()))
	            nRemaining -= 1;
	    }
	    catch (Exception ex)
	    {
	        throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, ex.getMessage(),
	        		GetMessage("SYS_MSG_SQL_STRIPFIELDERROR", "Error stripping operation fields."));
	    }

	    return nRemaining;
	}

	/**
	 * Replaces this object's SELECT parts with Source's, clearing the union list too. Columns are
	 * copied first, so when Source has no FROM table the method returns false with the columns
	 * copied and nothing else set.
	 */
	public boolean CopyData(SqlParser Source) {
		QueryField field;
		
		Clear();		
		for (int i = 0; i < Source.getQueryFields().size(); i++) {
			field = Source.getQueryFields().elementAt(i);
			AddField(field.getName(), field.getAlias());
		}
		
		QueryTable table = Source.getTableFrom();
		if (table == null)
			return false;
		
		CopyTable(table);
		m_bDistinct = Source.getDistinct();
		m_strWhere = Source.GetWhereSentence();
		m_strGroupBy = Source.getGroupBySentence();
		m_strOrderBy = Source.getOrderBySentence();
		m_strHaving = Source.getHavingSentence();
		return true;
	}
		
	public boolean getDistinct() {
		return m_bDistinct;
	}
	
	public String getOrderBySentence() {
		return m_strOrderBy;
	}
	
	public void setOrderBySentence(String value) {
		m_strOrderBy = value;
	}
	
	public String getGroupBySentence() {
		return m_strGroupBy;
	}
	
	public void setGroupBySentence(String value) {
		m_strGroupBy = value;
	}
	
	/**
	 * Recurses to the end of the chain first, then adds each table on the way back; because
	 * AddTable puts each new table at the head, the copy keeps the source order. For a chain c, b,
	 * a the calls add a, b, c and leave c at the head.
	 */
	private boolean CopyTable(QueryTable Table) {
		QueryTable next = Table.getSecondTable();
		if (next != null) {
			CopyTable(next);
		}
		
		AddTable(Table.getActualName(), Table.getAlias(), 
				 Table.getJoinCondition(), Table.getJoinType());
		return true;
	}
	
	/**
	 * Makes a new head table linked to the previous head. A name starting with the 8-character
	 * marker ##PREF## has it stripped and sets the prefix flag on that table and on this parser;
	 * name, alias and join condition are trimmed.
	 */
	private void AddTable(String TableName, String TableAlias, String JoinCondition, eJoinType JoinType) {
		String strName = TableName;
		boolean bPrefix = false;
		
		if (strName.startsWith("##PREF##")) {
			strName = strName.substring(8, strName.length());
			bPrefix = true;
			m_bUsePrefix = true;
		}
		
		QueryTable tbl = new QueryTable(strName.trim(), TableAlias.trim());
		tbl.setSecondTable(m_tableFrom);
		tbl.setJoinCondition(JoinCondition.trim(), JoinType);
		tbl.setUsePrefix(bPrefix);
		m_tableFrom = tbl;
	}
	
	public QueryTable getTableFrom() {
		return m_tableFrom;
	}
	
	public boolean getUsePrefix() {
		return m_bUsePrefix;
	}
	
	public void setUsePrefix(boolean value) {
		m_bUsePrefix = value;
	}
	
	public String getHavingSentence() {
		return m_strHaving;
	}
	
	public void setHavingSentence(String value) {
		m_strHaving = value;
	}

	public void Clear() {
		Clear(true);
	}
	
	/**
	 * Resets the SELECT parts; with ClearUnions false the union list survives, which AddUnionQuery
	 * needs between branches. m_bIsUnionQuery and the DML fields are not touched.
	 */
	private void Clear(boolean ClearUnions) {
		if (m_tableFrom != null)
			m_tableFrom = null;

		if (m_lstSelectFields != null)
			m_lstSelectFields.removeAllElements();
		
		if (ClearUnions && m_lstUnionQueries != null)
			m_lstUnionQueries.removeAllElements();
		
		m_bDistinct = false;
		m_strWhere = null;
		m_strGroupBy = null;
		m_strOrderBy = null;
		m_strHaving = null;
	}
	
	public Vector<SqlParser> getUnionQueries() {
		return m_lstUnionQueries;
	}

	public Vector<QueryField> getQueryFields() {
		return m_lstSelectFields;
	}
	
	/**
	 * Returns the existing entry when name and alias both match exactly, so a repeated column is
	 * stored once.
	 */
	public QueryField AddField(String FieldName, String FieldAlias) {
		QueryField field;
		
		for (int i=0; i < m_lstSelectFields.size(); i++) {
			field = m_lstSelectFields.elementAt(i);
			if (field.getName().equals(FieldName) && field.getAlias().equals(FieldAlias))
				return field;
		}
		
		field = new QueryField(FieldName, FieldAlias);
		m_lstSelectFields.addElement(field);
		
		return field;
	}
	
	/**
	 * Looks the text up in the message holder when one was given, else returns the English
	 * default.
	 */
	private String GetMessage(String Key, String Default) {
		if (m_messages != null)
			return m_messages.GetMessage(Key, Default);
		
		return Default;
	}
	
	/**
	 * Null or the exact text NULL becomes SQL NULL. Quoted literals and numbers go through
	 * Utils.cleanStringValue, and a literal's doubled quotes become single. Any other value
	 * makes the whole result null, and null input also gives null.
	 */
	public static ContentValues convertFieldsToContentValues(Hashtable<String, String> fields) {
    	if (fields != null) {
    		ContentValues values = new ContentValues();
    		Set<String> keys = fields.keySet();
    		
    		for (String key : keys) {
    			String value = fields.get(key);
    			if (value != null && !"NULL".equals(value)) {
    				// Returning null at the first function value discards the values already put,
    				// so callers get all fields or nothing.
    				boolean bIsValue = checkIfNotFunctionValue(value);
    				if (bIsValue) {
    				    values.put(key, Utils.cleanStringValue(value).replace("''", "'"));
    				}
    				else {
    					return null; // Si es función.
    				}
    			}
    			else {
    				values.putNull(key);
    			}
    		}
    		
    		return values;
    	}
    	
    	return null;
    }
	
	/**
	 * A value counts as plain data when it both starts and ends with a single quote, or when
	 * Double.parseDouble accepts it: "12.5" and "'x'" are values, "now()" and "col" are not.
	 * parseDouble also accepts forms such as "NaN" and "1e3".
	 */
	public static boolean checkIfNotFunctionValue(String value) {
		boolean bIsValue = true;

		if (!value.startsWith("'") || !value.endsWith("'")) {

			try {
				// Puede ser incluso algún campo, con lo cual al leerlo se debería hacer bien...
				double unused = Double.parseDouble(value);
			} catch (Exception e) {
				bIsValue = false;
			}
		}
		return bIsValue;
	}
    
    /**
     * Trims and drops a leading WHERE plus one blank, matched case-insensitively, so " WHERE a=1"
     * gives "a=1". Text without that prefix is returned as given, untrimmed, and null or empty
     * gives an empty string.
     */
    public static String getWhereOnlyFields(String where) {
    	String WhereOnlyFields; 
    	if (TextUtils.isEmpty(where)) {
    		WhereOnlyFields = "";
    	}
    	else {
    		String strClean = where.trim();
            if (strClean.length() >= 6 && strClean.substring(0, 6).compareToIgnoreCase("WHERE ") == 0){
                WhereOnlyFields = strClean.substring(6);
            }
            else{
                WhereOnlyFields = where;
            }
    	}
    	return WhereOnlyFields;
    }

}
