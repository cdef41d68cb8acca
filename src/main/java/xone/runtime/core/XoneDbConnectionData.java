package xone.runtime.core;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.jaltemex.db.DriverManager;
import com.pelvera.android.debug.ReplicaDebug;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Manejador de la conexión a BD de la aplicación.
 * @see {@link XoneConnectionData}
 */
public class XoneDbConnectionData extends XoneConnectionData {
    private Context _context;

    protected int m_nMaxRows;

    protected XoneDbmsHolder m_dbms;
    protected Connection m_localConnRo;
    protected Connection m_localConnRw;

    protected String m_strLastRowId;

    protected String m_strUserName;
    protected String m_strPassword;

    protected boolean m_bSessionIdChecked;
    protected boolean m_bHasSessionId;
    protected AtomicLong m_nSessionIdCounter;

    /**
     * Identificador de la última fila insertada
     */
    protected ThreadLocal<Long> m_nLastInsertedId;
    /**
     * Cantidad de filas afectadas la última operación de modificación
     */
    protected ThreadLocal<Long> m_nLastRecordsAffected;
    /**
     * Nombre de la tabla sobre la que se realizo la última operación de modificación
     */
    protected ThreadLocal<String> m_strLastInsertedTable;

    /**
     * Statement para realizar las operaciones
     */
    protected ThreadLocal<Statement> m_stmt;


    /**
     * Constructor
     * @param context Contexto de Android
     * @param Name Nombre del manejador de la conexión
     * @param Owner Interfaz de ejecución de la aplicación
     */
    public XoneDbConnectionData(Context context, String Name, IXoneApp Owner) {
        super(Name, Owner);
        m_nMaxRows = 50;
        m_strLastRowId = "";
        // Default credentials passed to DriverManager.getConnection for both local connections.
        m_strUserName = "PBPUBLIC";
        m_strPassword = "PBPUBLIC";
        _context = context;
        m_nSessionIdCounter = new AtomicLong(0);
        m_nLastInsertedId = new ThreadLocal<>();
        m_nLastRecordsAffected = new ThreadLocal<>();
        m_strLastInsertedTable = new ThreadLocal<>();
        m_stmt = new ThreadLocal<>();
    }

    /**
     * Retorna la cantidad máxima de filas retornadas por las consultas
     * @return cantidad máxima de filas retornadas por las consultas
     */
    public int getMaxRows() {
        return m_nMaxRows;
    }

    /**
     * Cambia el valor de la cantidad máxima de filas retornadas por las consultas
     * @param value Nuevo valor para cantidad máxima de filas retornadas por las consultas
     */
    public void setMaxRows(int value) {
        m_nMaxRows = value;
    }

    /**
     * Retorna el XmlNode que define el connection data
     * @return XmlNode que define el connection data
     */
    @Override
    public XmlNode getNodeData() {
        return m_xmlNodeData;
    }

    /**
     * Cambia el XmlNode que define el connection data
     * @param value Nueva referencia para definición del connection data
     */
    @Override
    public void setNodeData(XmlNode value) {
        m_xmlNodeData = value;
        if (value != null) {
            m_strConnString = XmlUtils.GetNodeAttr(m_xmlNodeData, "connstring");
            if (!TextUtils.isEmpty(m_strConnString)) {
                // A connstring without the "sqlite:" scheme is taken as a file name joined to the
                // app path. It is rewritten with the scheme only when that file exists; otherwise
                // it stays unchanged.
                if (!m_strConnString.toLowerCase().startsWith("sqlite:")) {
                    String configFilePath = Utils.fixPath(m_owner.getAppPath(), false);
                    File file = new File(configFilePath + "" + m_strConnString);
                    if (file.exists()) {
                        m_strConnString = "sqlite:" + file.getAbsolutePath();
                    }
                }
            }
            m_strPrefix = XmlUtils.GetNodeAttr(m_xmlNodeData, "prefix", "gen");
            ReadNodeParams(value);
        }
        // The session counter restarts at 0 on every call, so ids restart at 1 after the rollback
        // below.
        m_nSessionIdCounter.set(0);
        m_bHasSessionId = false;
        // The column probe runs once per instance. A non-null recordset means the SESSIONID column
        // exists; an exception means it does not.
        if (!m_bSessionIdChecked) {
            try {
                ResultSet rs = CreateRecordset("SELECT SESSIONID FROM master_replica_queue WHERE SESSIONID IS NULL");
                if (rs != null) {
                    rs.close();
                    m_bHasSessionId = true;
                }
            } catch (Exception ex) {
                m_bHasSessionId = false;
            }
            m_bSessionIdChecked = true;
        }
        // With 0, the DELETE targets every queue row that still carries a session id, not a single
        // session.
        RollbackSessionIds();
    }

    private void ReadNodeParams(XmlNode value) {
        String sTmp = XmlUtils.GetNodeAttr(value, "datemask");
        if (!TextUtils.isEmpty(sTmp)) {
            setDatemask(sTmp);
        }
    }

    /**
     * Retorna un objeto ResultSet a partir de ejecutar la consulta en la conexión. Si la conexión es null, se utiliza una local
     * @param SentenceConnection Conexión (null = conexión local)
     * @param Sentence Consulta
     * @return Objeto ResultSet de ejecutar la consulta
     * @throws Exception
     */
    @Override
    public ResultSet CreateRecordset(Connection SentenceConnection, String Sentence) throws Exception {
        return CreateRecordset(SentenceConnection, Sentence, m_nMaxRows);
    }

    /**
     * Retorna un objeto ResultSet a partir de ejecutar la consulta en la conexión. Si la conexión es null, se utiliza una local
     * @param SentenceConnection Conexión (null = conexión local)
     * @param Sentence Consulta
     * @param MaxRows Número máximo de filas (no se aplica)
     * @return Objeto ResultSet de ejecutar la consulta
     * @throws Exception
     */
    @Override
    public ResultSet CreateRecordset(Connection SentenceConnection, String Sentence, int MaxRows) throws Exception {
        Connection conn = SentenceConnection;
        if (conn == null) {
            conn = GetLocalConnection(true);
        }
        return conn.executeQuery(Sentence);
    }

    /**
     * Obtiene la conexión local (leer o escribir)
     * @param ReadOnly ¿Sólo lectura?
     * @return La conexión local
     * @throws Exception
     */
    private synchronized Connection GetLocalConnection(boolean ReadOnly) throws Exception {
        // The read-only and read-write connections are each opened lazily, once, and reused until
        // Terminate clears them.
        Connection m_localConn;
        if (ReadOnly) {
            if (m_localConnRo != null) {
                m_localConn = m_localConnRo;
            } else {
                m_localConnRo = DriverManager.getConnection(m_strConnString, m_strUserName, m_strPassword, ReadOnly);
                m_localConn = m_localConnRo;
            }
        } else {
            if (m_localConnRw != null) {
                m_localConn = m_localConnRw;
            } else {
                m_localConnRw = DriverManager.getConnection(m_strConnString, m_strUserName, m_strPassword, ReadOnly);
                m_localConn = m_localConnRw;
            }
        }
        return m_localConn;
    }

    /**
     * Escapea una cadena para mandar bien como dato
     * @param Value Valor de la cadena a escapear
     * @return Cadena escapeada
     */
    @Override
    public String EscapeString(String Value) {
        // Without a dbms holder the value is returned unescaped.
        return m_dbms != null ? m_dbms.EscapeString(Value) : Value;
    }

    /**
     * Ejecuta una operación en la conexión. Si la conexión es null, se utiliza una local
     * @param SentenceConnection Conexión (null = conexión local)
     * @param Sentence Operación
     * @param Replicate ¿Operación para replicar?
     * @return true: Operación realizada con éxito, false: No se realizó la operación
     * @throws Exception
     */
    @Override
    public Object ExecuteSqlString(Connection SentenceConnection, String Sentence, boolean Replicate) throws Exception {
        SqlParser parser;
        Connection conn = null;
        if (SentenceConnection == null) {
            conn = GetLocalConnection(false);
            if (conn == null) { // Sin conexión no se puede hacer nada
                return false;
            }
        } else
            conn = SentenceConnection;

        try {
            // Statements are kept per thread, while the local connections are shared by all
            // threads.
            Statement stmt = m_stmt.get();
            if (stmt == null) {
                stmt = conn.createStatement();
                m_stmt.set(stmt);
            }

            if (m_bIsReplicating && Replicate) {
                parser = new SqlParser(m_strRowIdFieldName);

                // -1 from ParseSqlString means the sentence could not be parsed. The thread's
                // statement is closed and cleared before the syntax error is thrown.
                if (-1 == parser.ParseSqlString(Sentence)) {
                    stmt.close();
                    stmt = null;
                    m_stmt.set(stmt);
                    throw new ReplicationException(ReplicationErrorCodes.RPLR_SYNTAX_ERROR, "Error de sintaxis", "El comando no se puede interpretar.");
                }
                // SentenceConnection is passed as received, possibly null. ExecuteParsedSql reuses
                // the statement just stored in m_stmt.
                return ExecuteParsedSql(SentenceConnection, parser, Replicate);
            } else {
                if (m_owner.isReplicaDebugMode()) {
                    ReplicaDebug.LogNonReplicaRecord(_context, m_owner.getApplicationName(), Sentence);
                }

                stmt.execute(Sentence);
                // After a non-replicated run the statement is closed and cleared, so each call
                // starts with a new one.
                stmt.close();
                stmt = null;
                m_stmt.set(stmt);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Inserta la operación en la cola de replicación
     * @param Sentence Operación
     * @param RowId ROWID
     * @param SessionId Sesión ID
     * @return false: Error insertando en la cola
     * @throws Exception
     */
    private boolean InsertOperInQueue(SqlParser Sentence, String RowId, long SessionId) throws Exception {
        try {
            String strSqlTxt;
            String strOperId;
            String strQueueCmd;

            Random r = new Random();
            int x = r.nextInt();
            int y = r.nextInt();
            // The operation id is the ROWID, a hyphen and two random ints run together. For
            // example, RowId "AB12" with x = 345 and y = -6 gives "AB12-345-6". It is then cut and
            // upper-cased.
            strOperId = RowId + "-" + StringUtils.SafeToString(x) + StringUtils.SafeToString(y);

            // Longer ids keep only the first m_nOperIdLength - 1 characters.
            if (strOperId.length() > m_nOperIdLength) {
                strOperId = strOperId.substring(0, m_nOperIdLength - 1);
            }
            strOperId = strOperId.toUpperCase();

            String strTimestamp = StringUtils.GetCurrentDateString();
            // Quotes in the SQL text, ROWID and OPERID are doubled so each fits inside a
            // single-quoted literal.
            strSqlTxt = Sentence.RegenerateSql().replace("'", "''");
            String strRowIdTxt = RowId == null ? null : RowId.replace("'", "''");
            String strOperIdTxt = strOperId.replace("'", "''");
            // SessionId <= 0 leaves SESSIONID out of the insert. MID is always written as 99999.
            if (SessionId <= 0) {
                strQueueCmd = String.format("INSERT INTO master_replica_queue (%s,OPERID,TIMESTAMP,OPER,MID,%s) VALUES ('%s','%s','%s',%d, 99999,'%s')",
                        m_strRowIdFieldName, m_strSqlFieldName, strRowIdTxt, strOperIdTxt, strTimestamp, Sentence.GetSqlType(), strSqlTxt);
            } else {
                strQueueCmd = String.format("INSERT INTO master_replica_queue (%s,OPERID,TIMESTAMP,OPER,SESSIONID,MID,%s) VALUES ('%s','%s','%s',%d, %d, 99999,'%s')",
                        m_strRowIdFieldName, m_strSqlFieldName, strRowIdTxt, strOperIdTxt, strTimestamp, Sentence.GetSqlType(), SessionId, strSqlTxt);
            }

            try {
                if (m_owner.isReplicaDebugMode())
                    ReplicaDebug.LogReplicaRecord(_context, m_owner.getApplicationName(), strQueueCmd);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Relies on the caller having stored this thread's statement in m_stmt;
                // ExecuteParsedSql does so before queuing.
                Statement stmt = m_stmt.get();
                Object result = stmt.executeInsert(strQueueCmd);
                // A Long result counts as success only when positive; any other result type counts
                // as success.
                return result instanceof Long ? ((Long) result).longValue() > 0 : true;
            } catch (Exception e) {
                if (m_owner.isReplicaDebugMode()) {
                    ReplicaDebug.LogError(_context, m_owner.getApplicationName(), e);
                }
                throw e;
            }
        } catch (Exception e) {
            if (m_owner.isReplicaDebugMode()) {
                ReplicaDebug.LogError(_context, m_owner.getApplicationName(), e);
            }
            throw e;
        }
    }

    /**
     * Genera una cadena ROWID para la tabla indicada
     * @param TableName Nombre de la tabla
     */
    @Override
    public String GenerateRowId(String TableName) {
        String strRowId;
        synchronized (this) {
            do {
                // The layout is "<dbId>-<mid>-1-" followed by UUID hex digits, cut to
                // m_nRowIdLength and upper-cased. With m_nDbId 3, m_nMid 7 and m_nRowIdLength 20,
                // the prefix "3-7-1-" keeps 14 hex digits.
                strRowId = String.format("%d-%d-1-", m_nDbId, m_nMid);
                UUID uuid = UUID.randomUUID();
                StringBuilder sb = new StringBuilder(uuid.toString().replaceAll("-", ""));
                // The hex part alone reaches m_nRowIdLength, so the substring below never runs
                // past the end.
                while (sb.length() < m_nRowIdLength) {
                    sb.append(UUID.randomUUID().toString().replace("-", ""));
                }
                strRowId += sb.toString();

                strRowId = strRowId.substring(0, m_nRowIdLength).toUpperCase();
            } while (strRowId.equals(m_strLastRowId));
            m_strLastRowId = strRowId;
        }
        return strRowId;
    }

    /**
     * Genera un ROWID para la operación de inserción
     * @param Sentence Operación
     */
    private void GenerateRowId(SqlParser Sentence) {
        // Quoted because SetFieldValue receives SQL text, not a raw value.
        String strRowId = String.format("'%s'", GenerateRowId(Sentence.GetTableName()));
        Sentence.SetFieldValue(m_strRowIdFieldName, strRowId);
    }

    /**
     * Retorna una nueva conexión con la BD indicando si se va a utilizar para leer o escribir
     * @param ReadOnly ¿Read only?
     * @return Nueva conexión a la BD
     */
    @Override
    public Connection GetNewConnection(boolean ReadOnly) throws Exception {
        return GetLocalConnection(ReadOnly);
    }

    /**
     * Especifica si tiene caracteres de escape
     * @return true: Tiene caracteres de escape, false: No tiene caracteres de escape.
     */
    @Override
    public boolean HasEscapeChars() {
        return m_dbms == null ? false : m_dbms.getHasEscapeChars();
    }

    /**
     * Inserta TOP
     * @param Sentence Sentencia
     * @param Rows Number of rows
     * @return Nueva sentencia
     */
    @Override
    public String InsertTop(String Sentence, int Rows) {
        return Sentence;
    }

    /**
     * Specifies whether a limit statement is allowed
     * @return bool
     */
    @Override
    public boolean LimitAllowed() {
        return false;
    }

    /**
     * Prepara la ejecución de la cadena
     * @param Sentence Sentencia
     * @param ChkGroup Should the group filters be checked?
     * @param Prefiltered ¿Fue prefiltrado?
     * @return Cadena procesada
     * @throws Exception
     */
    @Override
    public String PrepareSqlString(String Sentence, boolean ChkGroup, boolean Prefiltered) throws Exception {
        return super.PrepareSqlString(Sentence, ChkGroup, Prefiltered);
    }

    /**
     * Genera el nombre de campo calificado
     * @param FieldName Nombre del campo
     * @return Nombre campo calificado
     */
    @Override
    public String QuoteFieldName(String FieldName) {
        String strFieldName = "";
        // Empty quote strings are skipped. For example, "[" and "]" give "[NAME]", while empty
        // quotes give "NAME".
        if (!StringUtils.IsEmptyString(m_strFieldQuoteOpen)) {
            strFieldName += m_strFieldQuoteOpen;
        }
        strFieldName += FieldName;
        if (!StringUtils.IsEmptyString(m_strFieldQuoteClose)) {
            strFieldName += m_strFieldQuoteClose;
        }

        return strFieldName;
    }

    /**
     * Proxy que permite el uso de operadores especiales (bit) de dbms tan diferentes como Oracle o SQL Server
     * @param Collection Propiedades de la colección
     * @param Sentence La consulta
     * @param OperName Nombre de la operación
     * @return Operación reemplazada
     * @throws Exception
     */
    @Override
    public String ReplaceCustomOper(IFieldProperties Collection, String Sentence, String OperName) throws Exception {
        String strNumTemplate = null;
        String strStringTemplate = null;
        XmlNode oper = null;
        String strIn = Sentence;
        // Without an occurrence of OperName the sentence is returned untouched, before any
        // template is read.
        if (strIn.indexOf(OperName) == -1) {
            return strIn;
        }

        XmlNode filterNode = null;
        if (m_dbms != null) {
            filterNode = m_dbms.getData().SelectSingleNode("filter");
            if (filterNode != null) {
                XmlNodeList operList = filterNode.SelectNodes("oper", "name", OperName);
                // The numeric template is the first oper of that name with type "N".
                for (int i = 0; i < operList.count(); i++) {
                    oper = operList.get(i);
                    if (XmlUtils.GetNodeAttr(oper, "type").equals("N")) {
                        break;
                    }
                    oper = null;
                }

                if (oper != null) {
                    strNumTemplate = XmlUtils.GetNodeAttr(oper, "value");
                } else {
                    // Fallback: the first oper with no type attribute. If none exists, the loop
                    // leaves oper at the last entry, and that entry's value is used.
                    for (int i = 0; i < operList.count(); i++) {
                        oper = operList.get(i);
                        if (!oper.attrExists("type")) {
                            break;
                        }
                    }
                    if (oper != null) {
                        strNumTemplate = XmlUtils.GetNodeAttr(oper, "value");
                    }
                }
            }
        }

        if (filterNode != null) {
            // The text template is the first oper of that name with type "T".
            XmlNodeList operList = filterNode.SelectNodes("oper", "name", OperName);
            for (int i = 0; i < operList.count(); i++) {
                oper = operList.get(i);
                if (XmlUtils.GetNodeAttr(oper, "type").equals("T")) {
                    break;
                }
                oper = null;
            }
            if (oper != null) {
                strStringTemplate = XmlUtils.GetNodeAttr(oper, "value");
            }
        }

        // Built-in default for ##BIT## when the dbms gives no numeric template.
        if (StringUtils.IsEmptyString(strNumTemplate) && (OperName.equals("##BIT##"))) {
            strNumTemplate = "((##BIT_FIELD## >>##BIT_INDEX##) & 1)";
        }

        // Each occurrence has the form ##BIT##(field, value) and ends at the first ")" after it.
        // For example, ##BIT##(FLAGS, 1), with FLAGS linked to NFLAGS, bit "3" and the default
        // template, becomes "((<qualified NFLAGS> >>3) & 1) = 1".
        while (strIn.indexOf(OperName) != -1) {
            int n = strIn.indexOf(OperName);
            int k = strIn.indexOf(")", n + 1);
            String str = strIn.substring(n, k + 1);
            String strBitField;
            String strBitValue;
            int nBit;
            String str1;
            String strTemplate;

            if (str.startsWith("##BIT##")) {
                if (!str.substring(0, OperName.length()).equals(OperName)) {
                    // A malformed occurrence returns the sentence as rewritten so far, leaving
                    // that occurrence and any later ones untouched.
                    return strIn;
                }
                str = str.substring(OperName.length(), str.length()).trim();
                if ((str.charAt(0) != '(') || (str.charAt(str.length() - 1) != ')')) {
                    return strIn;
                }

                str = str.substring(1, str.length() - 1);
                int m = str.indexOf(",");
                if (-1 == m) {
                    return strIn;
                }
                strBitField = str.substring(0, m).trim();
                strBitValue = str.substring(m + 1, str.length()).trim();
                if (StringUtils.IsEmptyString(strBitField) || StringUtils.IsEmptyString(strBitValue)) {
                    return strIn;
                }

                // The named field is resolved through its "linkedto" property for the template,
                // while its own "bit" property gives the index.
                str = Collection.FieldPropertyValue(strBitField, "linkedto");
                if (StringUtils.IsEmptyString(str)) {
                    return strIn;
                }

                str1 = Collection.FieldPropertyValue(str, "type");
                // A linked field whose type starts with 'T' takes the text template; any other
                // type takes the numeric one.
                if (str1.charAt(0) == 'T') {
                    strTemplate = strStringTemplate;
                } else {
                    strTemplate = strNumTemplate;
                }

                strTemplate = StringUtils.Replace(strTemplate, "##BIT_FIELD##", Collection.QualifyField(str));
                str = Collection.FieldPropertyValue(strBitField, "bit");
                if (StringUtils.IsEmptyString(str)) {
                    return strIn;
                }
                nBit = NumberUtils.SafeToInt(str);
                strTemplate = StringUtils.Replace(strTemplate, "##BIT_INDEX##", str);
                // ##FILLER## becomes nBit + 1 spaces, e.g. 4 spaces for bit 3.
                if (strTemplate.indexOf("##FILLER##") != -1) {
                    str1 = "";
                    for (int i1 = 0; i1 < nBit + 1; i1++) {
                        str1 += " ";
                    }
                    strTemplate = StringUtils.Replace(strTemplate, "##FILLER##", str1);
                }
                strTemplate += " = " + strBitValue;
                str1 = n > 0 ? strIn.substring(0, n) : "";
                str1 += strTemplate + strIn.substring(k + 1, strIn.length());
                strIn = str1;
            } else {
                return strIn;
            }
        }
        return strIn;
    }

    /**
     * Retorna el verdadero si se permite el uso de TOP
     */
    @Override
    public boolean TopAllowed() {
        return false;
    }

    /**
     * Terminar
     */
    @Override
    public void Terminate() {
        // Close errors are ignored. The fields are nulled so the next request reopens the
        // connections.
        if (m_localConnRo != null) {
            try {
                m_localConnRo.close();
            } catch (Exception ex) {
            }

            m_localConnRo = null;
        }

        if (m_localConnRw != null) {
            try {
                m_localConnRw.close();
            } catch (Exception ex) {
            }

            m_localConnRw = null;
        }
    }

    /**
     * Indica si el objeto de conexión permite OuterJoins
     *
     * @return True si se permite OuterJoins, False en caso contrario
     */
    @Override
    public boolean IsOuterJoinSupported() {
        // Reflects only the read-only connection, and is false until that connection has been
        // opened.
        return m_localConnRo != null ? m_localConnRo.outerJoinsSupported() : false;
    }

    /**
     * Crea un conjunto de datos (rs) a partir de la sentencia parseada
     *
     * @param Connection La conexión.
     * @param Sentence   Sentencia parseada
     * @param MaxRows    Número máximo de filas
     * @return Un ResultSet con los resultados de la sentencia.
     */
    @Override
    public ResultSet CreateRecordset(Connection Connection, SqlParser Sentence, int MaxRows) throws Exception {
        return CreateRecordset(Connection, Sentence.RegenerateSql(), MaxRows);
    }

    /**
     * Crea un conjunto de datos (rs) a partir de la sentencia parseada
     *
     * @param conn     La conexión.
     * @param Sentence Sentencia parseada
     * @return Un ResultSet con los resultados de la sentencia.
     */
    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser Sentence) throws Exception {
        return CreateRecordset(conn, Sentence.RegenerateSql());
    }

    /**
     * Realiza una sentencia parseada
     * @param Connection La conexión.
     * @param Sentence   Sentencia parseada
     * @param Replicate  Indica si la operación debe replicarse
     * @return verdadero si éxito, falso en caso contrario
     */
    @Override
    public Object ExecuteParsedSql(Connection Connection, SqlParser Sentence, boolean Replicate) throws SQLException, Exception {
        ResultSet rs;
        List<String> lstRowIds;
        Connection conn = null;

        // Reset first so that a non-replicated or failed run leaves -1 and "" behind, which makes
        // RetrieveNumericKey and LastAffectedRecords fall back instead of reading a previous
        // operation's values.
        m_strLastInsertedTable.set("");
        m_nLastInsertedId.set(-1l);
        m_nLastRecordsAffected.set(-1l);

        conn = Connection;

        if (conn == null) {
            conn = GetNewConnection(false);
            if (conn == null) { // Sin conexión no se puede hacer nada
                return false;
            }
        }

        if (!Replicate) {
            // The caller's Connection, possibly null, is passed on; ExecuteSqlString resolves its
            // own local connection.
            return ExecuteSqlString(Connection, Sentence.RegenerateSql(), Replicate);
        }

        // Genera el ROWID si la inserción no lo trae
        if ((Sentence.GetSqlType() == 1) &&
                StringUtils.IsEmptyString(Sentence.GetFieldValue(m_strRowIdFieldName))) {
            GenerateRowId(Sentence);
        }

        Statement stmt = m_stmt.get();
        if (stmt == null) {
            stmt = conn.createStatement();
            m_stmt.set(stmt);
        }

        // Session ids start at 1. The value 0 means no session and makes InsertOperInQueue omit
        // the SESSIONID column.
        long nSid = 0;
        if (m_bHasSessionId) {
            nSid = GenerateSessionId();
        }

        // Types 2 and 3 queue one entry per matching row instead of one for the whole sentence,
        // each copy of the parser narrowed to WHERE <rowid field>='<that row>'. The ROWIDs are
        // read before the sentence runs, while the original WHERE still selects those rows.
        if ((Sentence.GetSqlType() == 3) ||
                (Sentence.GetSqlType() == 2)) {
            // Se encola una operación por cada fila afectada
            SqlParser nparser = new SqlParser(Sentence);
            String strCmd = String.format("SELECT %s FROM %s %s", m_strRowIdFieldName, Sentence.GetTableName(), Sentence.GetWhereSentence());
            rs = conn.executeQuery(strCmd);
            lstRowIds = new ArrayList<String>();
            while (rs.next()) {
                String strRowId = DataUtils.RsReadString(rs, m_strRowIdFieldName);
                lstRowIds.add(strRowId);
            }
            rs.close();

            // When no row matches, nothing is queued but the sentence still executes below. In
            // debug mode the miss is logged as -1011.
            if (lstRowIds.size() > 0) {
                for (int i = 0; i < lstRowIds.size(); i++) {
                    String strRowId = lstRowIds.get(i);
                    nparser.SetWhereSentence(String.format(" WHERE %s='%s'", m_strRowIdFieldName, strRowId == null ? null : strRowId.replace("'", "''")));
                    boolean bQueued;
                    try {
                        bQueued = InsertOperInQueue(nparser, strRowId, nSid);
                    } catch (Exception ex) {
                        RollbackSessionId(nSid);
                        stmt.close();
                        stmt = null;
                        m_stmt.set(stmt);
                        throw ex;
                    }
                    if (!bQueued) {
                        RollbackSessionId(nSid);

                        stmt.close();
                        stmt = null;
                        m_stmt.set(stmt);

                        throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR,
                                "Error insertando la operaci\u00ef\u00bf\u00bdn en la cola.",
                                "No se ha podido insertar la operaci\u00ef\u00bf\u00bdn en la cola.");
                    }
                }
            } else {
                if (m_owner.isReplicaDebugMode()) {
                    ReplicaDebug.LogError(_context, m_owner.getApplicationName(), "-1011", "Not record found for resolve ROWID.");
                }
            }
        } else {
            // Other types, including inserts, queue a single entry keyed by the parser's own
            // ROWID.
            if (!InsertOperInQueue(Sentence, Sentence.GetRowId(), nSid)) {

                stmt.close();
                stmt = null;
                m_stmt.set(stmt);

                throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR,
                        "Error insertando la operaci\u00ef\u00bf\u00bdn en la cola.",
                        "No se ha podido insertar la operaci\u00ef\u00bf\u00bdn en la cola.");
            }
        }

        Sentence.RegenerateSql();

        // The queue entries are written before the sentence runs. On failure the session's queued
        // rows are deleted; on success CommitSessionId detaches them from the session. Without
        // session support nSid is 0 and both calls do nothing.
        try {
            stmt.execute(Sentence);
            m_strLastInsertedTable.set(Sentence.GetTableName());
            switch (Sentence.GetSqlType()) {
                case 1: // INSERT
                    m_nLastInsertedId.set(conn.LastInsertedRowId());
                    m_nLastRecordsAffected.set(conn.LastRowsAffected());
                    break;
                case 2:
                case 3:
                    m_nLastRecordsAffected.set(conn.LastRowsAffected());
                    break;
            }
            CommitSessionId(nSid);
            return true;

        } catch (Exception ex) {
            RollbackSessionId(nSid);
            throw ex;
        } finally {
            stmt.close();
            stmt = null;
            m_stmt.set(stmt);
        }
    }

    /**
     * Recupera un nuevo identificador basado en una tabla, campo y rowid
     *
     * @param TableName     Nombre de la tabla en la que recuperar.
     * @param KeyName       Nombre del campo autonumérico.
     * @param RowIdFieldName Nombre del campo rowid.
     * @param RowId         Valor de rowid para filtrar.
     * @return El identificador autonumérico.
     */
    @Override
    public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId) throws Exception {
        String strCmd;
        long lPossibleKey = -1;

        try {
            // Fast path: the id captured by this thread's last INSERT is reused only when the
            // table matches case-insensitively and the id is positive. On a thread that never ran
            // ExecuteParsedSql the stored table is null, equalsIgnoreCase returns false and the id
            // is never unboxed.
            if (TableName.equalsIgnoreCase(m_strLastInsertedTable.get()) && ((m_nLastInsertedId.get() > 0))) {
                return m_nLastInsertedId.get();
            }

            // RowId is concatenated without quotes, so the caller passes it already formatted as
            // an SQL literal.
            strCmd = "SELECT " + KeyName + " FROM " + TableName + " WHERE " + RowIdFieldName + "=" + RowId;
            ResultSet rs = CreateRecordset(strCmd);
            // A null recordset deletes the just-saved row before failing with -1999, so the row is
            // not left without its key.
            if (rs == null) {
                strCmd = "DELETE FROM " + TableName + " WHERE " + RowIdFieldName + "=" + RowId;
                ExecuteSqlString(strCmd);

                String sb = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.").
                        replace("{0}", "RetrieveNumericKey");
                throw new XoneGenericException(-1999, sb);
            }

            // If no row matches, -1 is returned.
            lPossibleKey = -1;
            if (rs.next()) {
                lPossibleKey = NumberUtils.SafeToLong(rs.getValue(KeyName, 0));

                // A key of 0 means the field was not filled by the insert; the row is deleted and
                // -19899 is raised.
                if (lPossibleKey == 0) {
                    rs.close();
                    strCmd = "DELETE FROM " + TableName + " WHERE " + RowIdFieldName + "=" + RowId;
                    if (ExecuteSqlString(strCmd) == null) {
                        throw new XoneGenericException(-19887, "Error getting autonumeric ID.");
                    }

                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL_02",
                            "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.").
                            replace("{0}", "RetrieveNumericKey").replace("{1}", KeyName);
                    throw new XoneGenericException(-19899, sb);
                }
            }
            rs.close();
        } finally {
            m_nLastInsertedId.set(-1l);
            m_nLastRecordsAffected.set(-1l);
            m_strLastInsertedTable.set("");
        }

        return lPossibleKey;
    }

    /**
     * Retorna el número de filas afectadas por la última operación de modificación
     * @param TableName Nombre de la tabla
     * @return Número de filas afectadas por la última operación de modificación
     */
    @Override
    public long LastAffectedRecords(String TableName) {
        // Counts apply only to the table of this thread's last modification. Other tables, or a
        // thread with none, go to the superclass.
        return TableName.equalsIgnoreCase(m_strLastInsertedTable.get()) ? m_nLastRecordsAffected.get() : super.LastAffectedRecords(TableName);
    }

    /**
     * Retorna un valor que indica si el conector acepta sentencias parseadas
     *
     * @return Verdadero si acepta sentencias parseadas, Falso en caso contrario.
     */
    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    /**
     * Retorna un valor que indica si el conector recupera claves autonuméricas
     *
     * @return Verdadero si recupera claves autonuméricas, Falso en caso contrario.
     */
    @Override
    public boolean retrievesAutonumericKeys() {
        return true;
    }

    @Override
    public boolean isUniqueRowID(String tableName, String RowID) throws Exception {
        ResultSet rs = null;
        try {
            boolean bExist;
            String strCmd = "SELECT " + getRowIdFieldName() + " FROM " + tableName + " WHERE " + getRowIdFieldName() + "='" + (RowID == null ? null : RowID.replace("'", "''")) + "'";
            rs = CreateRecordset(strCmd);
            if (rs == null) {
                String sb = m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").
                        replace("{0}", "CXoneDataCollection::IsUniqueRowId");
                throw new XoneGenericException(-1999, sb);
            }

            // The ROWID is unique when no row carries it. The recordset is closed on both the
            // normal and the error path.
            bExist = rs.next();

            rs.close();
            return !bExist;
        } catch (Exception e) {
            if (rs!=null) {
                try {rs.close();} catch (SQLException e1) {}
            }
            throw e;
        }
    }

    public void RollbackSessionIds() {
        RollbackSessionId(0);
    }

    protected long GenerateSessionId() {
        // Returns 0 when the queue has no SESSIONID column; otherwise 1, 2, 3… since the last
        // reset.
        return !m_bHasSessionId ? 0 : m_nSessionIdCounter.incrementAndGet();
    }

    protected void RollbackSessionId(long SessionId) {
        if (m_bHasSessionId) {
            String strCmd;

            // A positive id deletes that session's queued rows; 0 or less deletes the rows of every
            // session, keeping those with SESSIONID NULL or 0.
            if (SessionId > 0) {
                strCmd = String.format("DELETE FROM master_replica_queue WHERE SESSIONID=%d", SessionId);
            } else {
                strCmd = "DELETE FROM master_replica_queue WHERE SESSIONID>0";
            }

            try {
                // Errors are swallowed, so a failed rollback does not replace the exception that
                // ExecuteParsedSql rethrows.
                ExecuteLocalSqlString(strCmd);
            } catch (Exception ex) {
            }
        }
    }

    protected void CommitSessionId(long SessionId) {
        if (m_bHasSessionId) {
            String strCmd;

            // Setting SESSIONID to NULL detaches the rows from the session, so a later rollback of
            // that id no longer deletes them. Errors are ignored.
            strCmd = String.format("UPDATE master_replica_queue SET SESSIONID=NULL WHERE SESSIONID=%d", SessionId);

            try {
                ExecuteLocalSqlString(strCmd);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Retorna una clave que define el motor de base de datos
     * @return clave identificadora de base de datos
     */
    @Override
    public String getDbmsTag() {
        return "sqlite";
    }

    /**
     * Los procedimientos almacenados no están soportados por este conector
     *
     * @param Connection  Conexión
     * @param parameter   Parámetros del procedimiento
     * @param MaxRows     Máximas filas a devolver
     * @return siempre null
     * @throws Exception 
     */
    @Override
    public ResultSet CreateRecordset(Connection Connection, CallParameter parameter, int MaxRows) throws Exception {
        return null;
    }
}
