/*
 * Loads a connection class by name at runtime and fronts it as an XoneConnectionData. The named
 * class needs a public constructor taking a String, a Context and two Strings. It receives the
 * inherited connection string extended with key=value pairs, the Android context, and the owner's
 * application name and path. The instance is cached in m_conn and reused whenever a method gets a
 * null connection. beginTrans, commit and rollBack act on that cached instance. Terminate closes
 * and clears it, and cancelProcesses forwards a cancel to it and to each registered connection.
 */
package xone.runtime.core;

import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import xone.utils.ObjectDeveloper;

public class CXoneReflectionConnectionData extends XoneConnectionData {

	private Connection  	m_conn = null;
	private final Object m_locker = new Object();
	private Context _context;
	private String _strProgID;
	protected ObjectDeveloper m_developer;
	/**
	 * Extra connections that cancelProcesses also reaches, walked while m_locker is held.
	 */
	private List<Connection> m_registeredConns;
	
	public CXoneReflectionConnectionData(String sProgID, String Name, IXoneApp Owner, Context context)
	{
		super(Name,Owner);
		 m_developer = new ObjectDeveloper();
		_context = context;
		_strProgID = sProgID;
		m_registeredConns = new ArrayList<Connection>();
	}

	/**
	 * Builds the string passed to the loaded class by appending each extended-list entry as
	 * ;key=value. For example, base Server=a with one entry Port to 80 gives Server=a;Port=80. A
	 * null or empty list returns the base string as is. Entry order follows the Hashtable's key
	 * order, not insertion order.
	 */
	private String addConnStringExtended()
	{
		final Hashtable<String,Object> list = getExtendedList();
		String connString = m_strConnString;
		
		if(list!=null && list.size() >0)
		{
			StringBuilder bld = new StringBuilder(connString);
			final String[] keys_connlist = list.keySet().toArray(new String[list.keySet().size()]);
			final int l = keys_connlist.length;
			for(int i = 0; i < l; i++)
			{
				bld.append(";");
				bld.append(keys_connlist[i]);
				bld.append("=");
				bld.append(list.get(keys_connlist[i]));
			}
			connString = bld.toString();
		}
		return connString;
	}
	
	/**
	 * Reflection failures, such as an unknown class name or no matching constructor, propagate to
	 * the caller as exceptions.
	 */
	private Connection createConnection() throws Exception
	{
		try {
			final Class<?> c = Class.forName(_strProgID);
				  if (c==null)
					  return null;
            
		      final Constructor<?> cons= c.getConstructor(String.class,Context.class,String.class,String.class);
		      if(cons == null)
		    	  return null;

		      final Object obj= cons.newInstance(addConnStringExtended(), _context, m_owner.getApplicationName(), m_owner.getAppPath() );
		      // The cast throws ClassCastException if the loaded class does not implement
		      // Connection.
		      return (obj==null ? null : (Connection)obj);
              
		}
		catch(Exception e)
		{
			 throw e;

		}

	}
	
	public boolean TopAllowed() { return false; }


	public boolean LimitAllowed() { return false; }

	public boolean HasEscapeChars() { return false; }
	
	public ResultSet CreateRecordset(Connection Connection, String Sentence, int MaxRows) throws Exception
	{

		return null;
	}
	
	/**
	 * ReadOnly is ignored; the first successful call fixes the cached connection for all later
	 * calls until Terminate.
	 */
	public Connection GetNewConnection(boolean ReadOnly) throws Exception {
		if (m_conn==null)   
		   m_conn = createConnection();
		return m_conn;

	}


	public Object ExecuteSqlString(Connection conn, String Sentence, boolean Replicate) throws SQLException, Exception {

		if (conn==null)
		{
			conn = GetNewConnection(false);
		}
		
		return conn.execute(Sentence);

	}

	public ResultSet CreateRecordset(Connection conn, String Sentence) throws Exception {

		// With no connection passed, the cached connection is used, created if needed.
		if (conn == null)
		{
			conn = GetNewConnection(false);
		}
		
		return conn.createStatement().executeQuery(Sentence,10);
	}

	public String ReplaceCustomOper(IFieldProperties Collection, String Sentence, String OperName) throws Exception {
		return Sentence;
	}

	public String PrepareSqlString(String Sentence, boolean ChkGroup, boolean Prefiltered) throws Exception {
		// Unlike the other SQL hooks in this class, this defers to the base class rather than
		// returning the sentence unchanged.
		return super.PrepareSqlString(Sentence, ChkGroup, Prefiltered);
	}

	public String InsertTop(String Sentence, int Rows) {
		return Sentence;
	}

	public String QuoteFieldName(String FieldName) {
		
		return FieldName;
	}

	public String EscapeString(String Value) {
		return Value;
	}

	public String GenerateRowId(String TableName) {
		return null;
	}

    public String DevelopObjectValue(Object Value, boolean ForceNulls)
    {
         return m_developer.DevelopObjectValue(Value, "dmy", ForceNulls);
    }
	
	public void Terminate() {
		
		if (m_conn!=null)
		try {
			m_conn.close();
		}
		catch(Exception e){}
		
		m_conn = null;
		
	}

	public boolean IsOuterJoinSupported() {
		return false;
	}

	public ResultSet CreateRecordset(Connection connection, SqlParser Sentence, int MaxRows) throws Exception {
    	Connection c = connection;
    	if (c==null)
    		c = GetNewConnection(false);
    	// The capability check reads the cached connection, not c, so a caller-supplied connection
    	// gets the form the cached one accepts.
    	return (acceptsParsedSentences() ? c.executeQuery(Sentence) : c.executeQuery(Sentence.RegenerateSql()));

	}

	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence) throws Exception {
		return CreateRecordset(conn, Sentence, 1 );
	}
	
	public Object ExecuteParsedSql (Connection connection, SqlParser  Sentence, boolean Replicate) throws SQLException, Exception {
	    Connection c = connection;
	    if (c==null)
    		c = GetNewConnection(false);
		return (acceptsParsedSentences() ? c.execute(Sentence) : c.execute(Sentence.RegenerateSql()));
	}

	/**
	 * Returns 0 for every table instead of throwing.
	 */
	public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId) throws Exception {
		return 0;
	}
	
	/**
	 * With no cached connection, this creates and caches one through GetNewConnection. A creation
	 * failure is printed and yields false, so callers send regenerated SQL text.
	 */
	public boolean acceptsParsedSentences() 
	{
		boolean ret = false;
		if(m_conn != null)
			ret = m_conn.acceptsParsedSentences();
		else {
			Connection conn = null;
			try {
				conn = GetNewConnection(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(conn!=null)
				ret = conn.acceptsParsedSentences();
		}
		
		return ret;
	}

	
	public boolean retrievesAutonumericKeys()
	{
		return true;
	}
	
	public boolean isUniqueRowID (String tableName, String RowID)
	{
		return true;
	}
	
    public Object commit() throws Exception
    {

    	
    // Returns null without contacting anything when no connection exists yet; otherwise returns
    // whatever the connection's commit returns.
    return m_conn == null ?  null : m_conn.commit();
    }
    
    /**
     * Builds the cached connection if needed so a transaction can begin before any query, and so
     * the later commit or rollBack reaches the same instance.
     */
    public void beginTrans() throws Exception
    {
		 if (m_conn==null)   
			   m_conn = createConnection();
       
			 m_conn.beginTrans();
    }
    

    public void rollBack() throws Exception
    {

			 // Requires the cached connection to exist, as beginTrans ensures.
			 m_conn.rollback();

    }
    
	public String getDbmsTag() {
		return "generic";
	}

	@Override
	public ResultSet CreateRecordset(Connection connection,
			CallParameter parameter,int MaxRows) throws Exception {
		Connection c = connection;
    	if (c==null)
    		c = GetNewConnection(false);
    	return (ResultSet) c.execute(parameter,MaxRows);
	}

	/**
	 * Holds m_locker while reaching the cached connection and every registered one; the result is
	 * always 0 whatever was cancelled.
	 */
	public int cancelProcesses(int targetConnection)
	{
		synchronized (m_locker)
		{
			if(m_conn!=null)
				m_conn.cancelProcesses(targetConnection);
			
			for(Connection c : m_registeredConns)
			{
				c.cancelProcesses(targetConnection);
			}

			
		}
		
		
		return 0;
	}
	
}
