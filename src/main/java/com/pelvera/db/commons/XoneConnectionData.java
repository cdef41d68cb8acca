/*
 * Holds one database connection's configuration and the SQL helpers built on it, while subclasses
 * supply engine-specific work such as recordset creation, execution, escaping, quoting and row-id
 * generation. Settings come from constructor defaults, from setNodeData reading attributes of an
 * XML node where a matching platform child takes precedence, or from setters. Each explicit change
 * ORs a bit into m_nFlags so callers can tell what was modified. PrepareSqlString expands ##...##
 * macros from the owning app's current company, user, currency and collections and from the clock,
 * and FixObjectName applies the prefix and table quotes to names. SetPlatform must be called
 * before setNodeData for the platform node to be selected.
 */
package com.pelvera.db.commons;

import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

public abstract class XoneConnectionData {

	public abstract boolean retrievesAutonumericKeys();
	public abstract boolean HasEscapeChars();
	public abstract String getDbmsTag();

	// Nombre de la conexion principal (si no tiene conn_name el xml)
	public static String MAIN_CONNECTION = "##MAIN_CONNECTION##";

	public abstract ResultSet CreateRecordset(Connection Conn,SqlParser Sentence) throws Exception;
	public abstract ResultSet CreateRecordset(Connection Conn,String Sentence, int flags) throws Exception;
	public abstract ResultSet CreateRecordset(Connection Conn,String Sentence) throws Exception;
	public abstract ResultSet CreateRecordset(Connection Conn,SqlParser Sentence, int flags) throws Exception;
	public abstract ResultSet CreateRecordset(Connection Conn,CallParameter Call, int flags) throws Exception;
	public abstract Connection GetNewConnection(boolean ReadOnly) throws Exception; 
	public abstract Object ExecuteParsedSql(Connection Conn,SqlParser Sentence, boolean Remote) throws SQLException, Exception;
	public abstract Object ExecuteSqlString(Connection Conn,String Sentence, boolean Remote) throws SQLException, Exception;

	public abstract String EscapeString(String Source);

	public abstract boolean LimitAllowed();
	public abstract String InsertTop(String Sentence, int Records);
	public abstract boolean TopAllowed();
	public abstract boolean IsOuterJoinSupported();


	public abstract String QuoteFieldName(String Field);

	public abstract boolean isUniqueRowID(String RowID, String TableName) throws Exception;
	public abstract String GenerateRowId(String TableName);
	public abstract long RetrieveNumericKey(String KeyToRetrieve, String TableName, String RowID, String SqlFieldName) throws Exception;
	public abstract void Terminate();

	public abstract String ReplaceCustomOper(IFieldProperties DataTable, String DField, String Oper) throws Exception;

	/**
	 * Whether parsed sentences (SqlParser) are passed to the connection as they are; false sends
	 * them as SQL text. Connections that take parsed sentences override this.
	 */
	public boolean acceptsParsedSentences() {
		return false;
	}

	//Modificar atributos
	protected String 					m_strTableQuoteOpen = "";	//Caracter para entrecomillar los nombres de tablas
	protected String 					m_strTableQuoteClose = "";	//Caracter para entrecomillar los nombres de tablas

	protected String 					m_strName;
	protected String 					m_strPrefix = "";
	protected String 					m_strConnString;
	/**
	 * Exposed as this same vector by getInitStrings, so strings callers add there land here.
	 */
	protected Vector<String>			m_lstInitStrings;
	protected String 					m_strFieldQuoteOpen = "";
	protected String 					m_strFieldQuoteClose = "";
	protected boolean 					m_bSupportsTransactions;
	protected boolean 					m_bSubqueries;
	protected boolean					m_bHasTblField;

	protected String 					m_strSqlFieldName; 	//Named hidden field
	protected String 					m_strRowIdFieldName;//Retrieved hidden field
	protected int    					m_nOperIdLength;   	//The length of the operid field
	protected int    					m_nRowIdLength;    	//The length for the rowid

	//Propiedades inmutables
	protected IXoneApp 					m_owner;			//Good old parent
	protected String 					m_strPlatform;		//Si se usa solo un nodo platform
	protected XmlNode					m_platform;			//Si se usa solo uno
	protected XmlNode					m_xmlNodeData;		//Datos originales recibidos
	protected ObjectDeveloper			m_developer;		//Desarrollador de parametros
	protected boolean 					m_bIsReplicating;	// procesando replica
	protected int    					m_nDbId;			// database id si esta replicando la CORE_CONNECTION
	protected int    					m_nMid;			    // master id si esta replicando la CORE_CONNECTION
	protected String 					m_strDatemask;		//Formato de envio de fechas
	protected XoneMessageHolder 		m_messages; 		//Mensajeria
	/**
	 * Bit set of XoneConnDataFlags values, ORed in by setters when a setting is explicitly changed
	 * and never cleared in this class; read through getFlags.
	 */
	protected int						m_nFlags;			// flags indicados o modificados
	protected Hashtable<String, Object>	m_extendedProperties;

	/**
	 * Sets defaults of ROWID and SQL for the hidden field names, 100 for the operid length and 35
	 * for the rowid length; Owner must be non-null because its message holder is read here.
	 */
	public XoneConnectionData(String Name, IXoneApp Owner) {
		// A null or empty name falls back to MAIN_CONNECTION, so the main connection needs no
		// conn_name.
		if (StringUtils.IsEmptyString(Name))
			m_strName = MAIN_CONNECTION;
		else
			m_strName = Name;
		m_owner = Owner;
		m_developer = new ObjectDeveloper();
		m_strRowIdFieldName = "ROWID";
		m_strSqlFieldName = "SQL";
		m_nOperIdLength = 100;
		m_nRowIdLength = 35;
		m_lstInitStrings = new Vector<String>();
		m_messages = Owner.getMessageHolder();
		m_extendedProperties = new Hashtable<String, Object>();
	}

	// modifica el prefijo con posterioridad al constructor
	public void setPrefix(String value) {
		m_strPrefix = value;
		// The flag is raised even for an empty value, unlike the quote and datemask setters.
		m_nFlags |= XoneConnDataFlags.PREFIX_MODIFIED;
	}

	public boolean supportsTransactions() {
		return m_bSupportsTransactions;
	}

	public void setConnString(String value) {
		m_strConnString = value;
		// setNodeData assigns m_strConnString directly, so a connstring read from XML does not
		// raise this flag.
		m_nFlags |= XoneConnDataFlags.CONNSTRING_MODIFIED;
	}

	// procesando replica
	public boolean getIsReplicating() {
		return m_bIsReplicating;
	}

	public void setIsReplicating(boolean value) {
		m_bIsReplicating = value;
	}

	public int getMID() {
		return m_nMid;
	}

	public void setMID(int value) {
		m_nMid = value;
	}

	public int getDBID() {
		return m_nDbId;
	}
	public void setDBID(int value) {
		m_nDbId = value;
	}

	public void addExtendedProperty(String name, Object obj) {
		if(m_extendedProperties == null)
			m_extendedProperties = new Hashtable<String, Object>();

		// Hashtable rejects null names and null values with a NullPointerException.
		m_extendedProperties.put(name, obj);
	}

	public void removeExtendedProperty(String name) {
		if(m_extendedProperties != null && m_extendedProperties.containsKey(name))
			m_extendedProperties.remove(name);
	}

	public Object getExtendedProperty(String name) {
		// Stays null when the name is absent, so a missing property and one never added look
		// alike.
		Object obj = null;
		if(m_extendedProperties != null && m_extendedProperties.containsKey(name))
			obj = m_extendedProperties.get(name);

		return obj;
	}

	public Hashtable<String, Object> getExtendedList() {
		// Returns the table itself, so changes by callers affect this connection's properties.
		return m_extendedProperties;
	}

	public String getRowIdFieldName() {
		return m_strRowIdFieldName;
	}

	public void setRowIdFieldName(String value) {
		m_strRowIdFieldName = value;
		// An empty name restores the ROWID default without raising the flag.
		if (StringUtils.IsEmptyString(m_strRowIdFieldName)) {
			m_strRowIdFieldName = "ROWID";
		} else {
			m_nFlags |= XoneConnDataFlags.ROWIDFIELD_MODIFIED;
		}
	}

	public int getRowIdLength() {
		return m_nRowIdLength;
	}

	public void setRowIdLength(int value) {
		m_nRowIdLength = value;
		// Lengths below 35 are raised to 35 without a flag, e.g. 20 becomes 35 while 40 is kept
		// and flagged.
		if (m_nRowIdLength < 35) {
			m_nRowIdLength = 35;
		} else {
			m_nFlags |= XoneConnDataFlags.ROWIDLEN_MODIFIED;
		}
	}

	public String getSqlFieldName() {
		return m_strSqlFieldName;
	}

	public void setSqlFieldName(String value) {
		m_strSqlFieldName = value;
		m_nFlags |= XoneConnDataFlags.SQLFIELD_MODIFIED;
	}

	public int getOperIdLength() {
		return m_nOperIdLength;
	}

	public void setOperIdLength(int value) {
		m_nOperIdLength = value;
		// Same floor rule with 50: a value of 30 becomes 50 unflagged, and 80 is kept and flagged.
		if (m_nOperIdLength < 50) {
			m_nOperIdLength = 50;
		} else {
			m_nFlags |= XoneConnDataFlags.OPERIDLEN_MODIFIED;
		}
	}

	public Vector<String> getInitStrings() {
		return m_lstInitStrings;
	}

	public String getDatemask() {
		return m_strDatemask;
	}

	public void setDatemask(String value) {
		m_strDatemask = value;
		// Clearing the mask still stores the empty value but raises no flag.
		if (!StringUtils.IsEmptyString(m_strDatemask))
			m_nFlags |= XoneConnDataFlags.DATEMASK_MODIFIED;
	}

	public int getFlags() {
		return m_nFlags;
	}

	public String getTableQuoteOpen() {
		return m_strTableQuoteOpen;
	}

	public void setTableQuoteOpen(String value) {
		m_strTableQuoteOpen = value;
		// Open and close setters share one flag, so either one being non-empty marks table quoting
		// as changed.
		if(!StringUtils.IsEmptyString(value))
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
	}

	public String getTableQuoteClose() {
		return m_strTableQuoteClose;
	}

	public void setTableQuoteClose(String value) {
		m_strTableQuoteClose = value;
		if (!StringUtils.IsEmptyString(value))
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
	}


	public String getFieldQuoteOpen() {
		return m_strFieldQuoteOpen;
	}

	public void setFieldQuoteOpen(String value) {
		m_strFieldQuoteOpen = value;
		if(!StringUtils.IsEmptyString(value))
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;
	}

	public String getFieldQuoteClose() {
		return m_strFieldQuoteClose;
	}

	public void setFieldQuoteClose(String value) {
		m_strFieldQuoteClose = value;
		if (!StringUtils.IsEmptyString(value))
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;
	}

	public boolean getSubqueries() {
		return m_bSubqueries;
	}

	public void setSubqueries(boolean value) {
		m_bSubqueries = value;
		m_nFlags |= XoneConnDataFlags.SUBQUERIES_MODIFIED;
	}

	public XmlNode getNodeData() {
		return m_xmlNodeData;
	}

	public void setNodeData(XmlNode value) {

		m_xmlNodeData = value;
		// A null node only stores null; every setting read below keeps its previous value.
		if(m_xmlNodeData != null) {
			//Obtenemos el nodo platform
			if (!StringUtils.IsEmptyString(m_strPlatform)) {
				m_platform = m_xmlNodeData.SelectSingleNode("platform", "name", m_strPlatform);
			}

			// PREFIJO CONEXION
			String strPrefix = GetNodeValue("prefix");
			if (!StringUtils.IsEmptyString(strPrefix)) {
				setPrefix(strPrefix);
			}

			// TABLEQUOTE
			String tablequote = GetNodeValue("tablequote");
			// One character quotes both sides; otherwise the first character opens and the rest
			// closes, e.g. "[]" gives "[" and "]".
			if(!StringUtils.IsEmptyString(tablequote)) {
				if(tablequote.length() == 1) {
					setTableQuoteOpen(tablequote);
					setTableQuoteClose(tablequote);
				} else {
					setTableQuoteOpen(tablequote.substring(0,1));
					setTableQuoteClose(tablequote.substring(1, tablequote.length()));
				}
			}

			// FIELDQUOTE
			String fieldquote = GetNodeValue("fieldquote");
			if(!StringUtils.IsEmptyString(fieldquote)) {
				if(fieldquote.length() == 1) {
					setFieldQuoteOpen(fieldquote);
					setFieldQuoteClose(fieldquote);
				} else {
					setFieldQuoteOpen(fieldquote.substring(0,1));
					setFieldQuoteClose(fieldquote.substring(1,fieldquote.length()));
				}
			}

			// TRANSACTIONS
			m_bSupportsTransactions = StringUtils.ParseBoolValue(GetNodeValue("transactions"), false);

			// CONNSTRING
			String strConnString = GetNodeValue("connstring");
			if (!StringUtils.IsEmptyString(strConnString)) {
				// Set directly, bypassing setConnString and its CONNSTRING_MODIFIED flag.
				m_strConnString = strConnString;
			}

			// DATEMASK
			String strDatemask = GetNodeValue("datemask");
			if (!StringUtils.IsEmptyString(strDatemask)) {
				// Goes through setDatemask so the flag is raised; the mask is later used by
				// DevelopObjectValue for date macros.
				setDatemask(strDatemask);
			}
		}
	}

	public String getName() {
		return m_strName;
	}

	public String getPrefix() {
		return m_strPrefix;
	}

	public String getConnString() {
		return m_strConnString;
	}

	/**
	 * Returns null without a node; otherwise a non-empty platform attribute wins, else the node's
	 * own attribute, which may itself be null or empty.
	 */
	protected String GetNodeValue(String Key) {
		String ret = null;
		if(m_xmlNodeData == null)
			return ret;

		//Primero buscamos por el platform
		if(m_platform != null) {
			ret = m_platform.getAttrValue(Key);
			if(!StringUtils.IsEmptyString(ret))
				return ret;
		}

		return m_xmlNodeData.getAttrValue(Key);
	}

	public String getDevelopedPrefix() {
		// "ERP" becomes "ERP_", and an empty or null prefix gives "" so ##PREF## vanishes from
		// SQL.
		return StringUtils.IsEmptyString(m_strPrefix) ? "" : m_strPrefix + "_";
	}

	/**
	 * Tries up to RetryCount times, pausing 200 ms after each null result including the last; a
	 * RetryCount of zero or less returns null without trying.
	 */
	public Connection GetNewConnection(int RetryCount, boolean ReadOnly) throws Exception {
		Connection Conn = null;
		for (int ind = 0; ind < RetryCount; ind++) {
			Conn = GetNewConnection(ReadOnly);
			if (Conn != null)
				break;
			Thread.sleep(200);
		}
		return Conn;
	}

	public String PrepareSqlString(String Sentence)  throws Exception {
		return PrepareSqlString(Sentence, false, false);
	}

	// Sustituye las macros ##...## de la sentencia por sus valores actuales
	public String PrepareSqlString(String Sentence, boolean ChkGroup, boolean Prefiltered)  throws Exception {
		String strSQL = Sentence;
		if (!ChkGroup) {
			if (!m_bSubqueries) {
				if (!Sentence.startsWith("select")) {
					if (Sentence.startsWith("SELECT"))
						;//ver para el GROUP BY y el HAVING
				}
			}
		}
		// Only the macros in this block need the owner's session objects, so a sentence without
		// "##" skips them entirely.
		if (strSQL.indexOf("##") != -1) {
			IXoneObject ent = m_owner.getCompany();
			// A missing company turns the macro into the SQL literal NULL, as with ##CURRID## and
			// ##USERID## below.
			if (strSQL.indexOf("##ENTID##") != -1) {
				if (ent != null)
					strSQL = StringUtils.Replace(strSQL, "##ENTID##", ent.GetObjectIdString());
				else
					strSQL = StringUtils.Replace(strSQL, "##ENTID##", "NULL");
			}

			// si esta procesando la replica anexar el filtro por ##MID##
			if (strSQL.indexOf("##MID##") != -1 && m_bIsReplicating) {
				// Only replaced while replicating, quoted as a string, e.g. master id 12 gives
				// '12'; otherwise the macro is left in place.
				String strMID = "'" + m_nMid  + "'";
				strSQL = StringUtils.Replace(strSQL, "##MID##", strMID);
			}


			String strCollTemp;
			// Detection looks for the bare macro, but only the "=##ENTIDCOLL##" form is rewritten:
			// "3,5" gives " IN (3,5)", "7" gives "=7", empty gives "=NULL".
			if (strSQL.indexOf("##ENTIDCOLL##") != -1) {
				strCollTemp = m_owner.getEntIdColl();
				if (StringUtils.IsEmptyString(strCollTemp))
					strCollTemp = "NULL";

				if (strCollTemp.indexOf(",") != -1 || strCollTemp.indexOf(" ") != -1) {
					strCollTemp = " IN (" + strCollTemp + ")";
				} else {
					strCollTemp = "=" + strCollTemp;
				}

				strSQL = StringUtils.Replace(strSQL, "=##ENTIDCOLL##", strCollTemp);
			}

			// Same rewrite as ##ENTIDCOLL##, with a comma or space in the level list switching to
			// IN.
			if (strSQL.indexOf("##ENTIDLEVEL##") != -1) {
				strCollTemp = m_owner.getEntIdLevel();
				if (StringUtils.IsEmptyString(strCollTemp)) {
					strCollTemp = "NULL";
				}

				if (strCollTemp.indexOf(",") != -1 || strCollTemp.indexOf(" ") != -1) {
					strCollTemp = " IN (" + strCollTemp + ")";
				} else {
					strCollTemp = "=" + strCollTemp;
				}

				strSQL = StringUtils.Replace(strSQL, "=##ENTIDLEVEL##", strCollTemp);
			}



			if (strSQL.indexOf("##ENTIDOWNER##") != -1) {
				String entOwner = m_owner.getEntIdOwner();
				if (StringUtils.IsEmptyString(entOwner))
					entOwner = "NULL";

					// Always an equality, e.g. owner 9 turns "=##ENTIDOWNER##" into "=9".
					strSQL = StringUtils.Replace(strSQL, "=##ENTIDOWNER##", "=" + entOwner);
			}

			if (strSQL.indexOf("##CURRID##") != -1) {
				IXoneObject mn = (IXoneObject) m_owner.getCurrency();
				if (mn != null)
					strSQL = StringUtils.Replace(strSQL, "##CURRID##", mn.GetObjectIdString());
				else
					strSQL = StringUtils.Replace(strSQL, "##CURRID##", "NULL");
			}

			if (strSQL.indexOf("##USERID##") != -1) {
				IXoneObject usr = m_owner.getUser();
				if (usr != null)
					strSQL = StringUtils.Replace(strSQL, "##USERID##", usr.GetObjectIdString());
				else
					strSQL = StringUtils.Replace(strSQL, "##USERID##", "NULL");
			}

			String strUserIdColl;
			// Unlike the entity collections, only a comma switches to IN, e.g. "4,9" gives " IN
			// (4,9)" and "4" gives "=4".
			if (strSQL.indexOf("##USERIDCOLL##") != -1) {
				strUserIdColl = m_owner.getUserIdColl();
				if (StringUtils.IsEmptyString(strUserIdColl)) {
					// With no user collection the filter becomes " IS NOT NULL", matching every
					// row with a value instead of none.
					strSQL = StringUtils.Replace(strSQL, "=##USERIDCOLL##"," IS NOT NULL");
				} else {
					if (strUserIdColl.indexOf(",") == -1)
						strUserIdColl = "=" + strUserIdColl;
					else
						strUserIdColl = " IN (" + strUserIdColl + ")";

					strSQL = StringUtils.Replace(strSQL, "=##USERIDCOLL##", strUserIdColl);
				}
			}
		}

		if (-1 != strSQL.indexOf("##ROWID##")) {
			// GenerateRowId runs once and String.replace fills every occurrence, so all ##ROWID##
			// macros in one sentence share the same id.
			strSQL = strSQL.replace("##ROWID##", GenerateRowId(""));
		}

		if (strSQL.indexOf("##PREF##") != -1) {
			// Uses getDevelopedPrefix, so "ERP" inserts "ERP_" and an empty prefix inserts
			// nothing.
			strSQL = StringUtils.Replace(strSQL, "##PREF##", getDevelopedPrefix());
		}

		if (strSQL.indexOf("##QUOTES##") != -1) {
			strSQL = StringUtils.Replace(strSQL, "##QUOTES##", "\"");
		}

		if (strSQL.indexOf("##") != -1) {
			// One Calendar snapshot serves all date macros, so they agree with each other within a
			// sentence.
			Calendar dt = Calendar.getInstance();

			// Must run before ##NOW## because ZeroCalendarTime there mutates dt, which would make
			// ##NOW_TIME## show midnight.
			if (strSQL.contains("##NOW_TIME##")) {
				String strDate = DevelopObjectValue(dt);
				strSQL = StringUtils.Replace(strSQL, "##NOW_TIME##", strDate);
			}

			if (strSQL.contains("##DAY##")) {
				int day = dt.get(Calendar.DAY_OF_MONTH);
				String strDate =  String.format("%d", day);
				strSQL = StringUtils.Replace(strSQL, "##DAY##", strDate);
			}

			if (strSQL.contains("##MONTH##")) {
				// Calendar.MONTH is zero-based, so one is added; January yields 1 and December 12.
				int month = dt.get(Calendar.MONTH) + 1;
				String strDate =  String.format("%d", month);
				strSQL = StringUtils.Replace(strSQL, "##MONTH##", strDate);
			}

			if (strSQL.contains("##YEAR##")) {
				int year = dt.get(Calendar.YEAR);
				String strDate =  String.format("%d", year);
				strSQL = StringUtils.Replace(strSQL, "##YEAR##", strDate);
			}

			if (strSQL.contains("##NOW##")) {
				ObjUtils.ZeroCalendarTime(dt);
				String strDate = DevelopObjectValue(dt);
				// Strips the zeroed time part from the developed value so only the date part
				// remains; the result depends on m_strDatemask.
				strDate = strDate.replace("00:00:00", "");
				strSQL = StringUtils.Replace(strSQL, "##NOW##", strDate);
			}

			if (strSQL.indexOf("##NBSP##") != -1) {
				strSQL = StringUtils.Replace(strSQL, "##NBSP##", " ");
			}
		}
		return strSQL;
	}

	/**
	 * The null connection is handed to the subclass overload, which decides how to obtain one.
	 */
	public ResultSet CreateRecordset(String Sentence) throws Exception {
		return CreateRecordset(null, Sentence);
	}

	public ResultSet CreateRecordset(SqlParser Sentence) throws Exception {
		return CreateRecordset(null, Sentence);
	}

	/**
	 * These two pass true for Remote, while the Local variants below pass false; both hand a null
	 * connection to the subclass.
	 */
	public Object ExecuteSqlString(String Sentence) throws Exception {
		return ExecuteSqlString(null, Sentence, true);
	}
	public Object ExecuteParsedSql(SqlParser Sentence) throws Exception {
		return ExecuteParsedSql(null, Sentence, true);
	}
	public Object ExecuteLocalSqlString(String Sentence) throws Exception {
		return ExecuteSqlString(null, Sentence, false);
	}
	public Object ExecuteLocalParsedSql(SqlParser Sentence) throws Exception {
		return ExecuteParsedSql(null, Sentence, false);
	}

	/**
	 * Base value meaning unknown; subclasses may override it with a real count.
	 */
	public long LastAffectedRecords(String TableName) {
		return -1;
	}

	/**
	 * Transaction hooks are no-ops here and commit returns null, whatever m_bSupportsTransactions
	 * says.
	 */
	public Object commit() throws Exception { return null; }
	public void beginTrans() throws Exception {}
	public void rollBack() throws Exception {}


	public String FixObjectName(String ObjectName) {
		return FixObjectName(ObjectName, null);
	}

	public String FixObjectName(String ObjectName, String Prefix) {
		String strName = ObjectName;
		if (StringUtils.IsEmptyString(strName))
			return strName;

		// A non-empty Prefix argument overrides the connection prefix for this call only.
		String strPref = m_strPrefix;
		if (!StringUtils.IsEmptyString(Prefix))
			strPref = Prefix;

		// The prefix is skipped for "##NONE##" and for names starting with '.', e.g. prefix "ERP"
		// turns "CLIENTES" into "ERP_CLIENTES" but leaves ".CLIENTES" as it is.
		if (!StringUtils.IsEmptyString(strName) &&
				!StringUtils.IsEmptyString(strPref) &&
				!strPref.equals("##NONE##") &&
				strName.charAt(0) != '.')
			strName = strPref + "_" + strName;

		// Quotes apply whenever an open quote is set, e.g. "[" and "]" give "[ERP_CLIENTES]"; an
		// empty close quote adds only the open one.
		if (!StringUtils.IsEmptyString(m_strTableQuoteOpen))
			strName = String.format("%s%s%s", m_strTableQuoteOpen, strName, m_strTableQuoteClose);

		return strName;
	}

	public String DevelopObjectValue(Object Value) {
		return DevelopObjectValue(Value, true);
	}

	public String DevelopObjectValue(Object Value, boolean ForceNulls) {
		// Formatting is delegated to the ObjectDeveloper with the current datemask; ForceNulls
		// defaults to true in the one-argument overload.
		return m_developer.DevelopObjectValue(Value, m_strDatemask, ForceNulls);
	}

	public void SetPlatform(String Platform) {
		// Only takes effect through the next setNodeData call, which looks up the matching
		// platform node.
		m_strPlatform= Platform;
	}

	public  int cancelProcesses(int flags) {
		// Base implementation cancels nothing and reports 0.
		return 0;
	}
}
