/*
 * Adapts an RSS-backed connection to the XoneConnectionData contract. One CGSRSSConnection is
 * built on first need from the inherited connection string, the Android context and the owner's
 * application name and path. It is cached in m_conn and reused by the query and execute methods
 * whenever they receive a null connection. Quoting, escaping and TOP insertion return their input
 * unchanged. Parsed statements go out as SqlParser objects when the connection accepts them,
 * otherwise as regenerated SQL text.
 */
package xone.runtime.core;

import android.content.Context;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

import xone.utils.ObjectDeveloper;

public class CXoneRSSConnectionData extends XoneConnectionData 
{
   /**
    * Lazily built connection shared by the methods here; it is null until first needed and again
    * after Terminate.
    */
   private CGSRSSConnection m_conn = null;
   /**
    * Handed to the connection constructor each time one is built.
    */
   private Context _context;
   protected ObjectDeveloper m_developer = new ObjectDeveloper();
   
   public CXoneRSSConnectionData(String Name, IXoneApp Owner, Context context)
   {
      super(Name,Owner);
      _context = context;
   }


   public boolean TopAllowed() { return false; }


   public boolean LimitAllowed() { return false; }

   public boolean HasEscapeChars() { return false; }
   
   public ResultSet CreateRecordset(Connection Connection, String Sentence, int MaxRows) throws Exception
   {

	   return null;
   }
   
   /**
    * ReadOnly is ignored: every call returns the same cached connection and builds it only while
    * m_conn is null.
    */
   public Connection GetNewConnection(boolean ReadOnly) throws Exception {
         if (m_conn==null)
             m_conn = new CGSRSSConnection(m_strConnString,_context, m_owner.getApplicationName(),m_owner.getAppPath());
         return m_conn;

   }


   public Object ExecuteSqlString(Connection conn, String Sentence, boolean Replicate) throws SQLException, Exception {

         
        // With no connection passed, the cached connection is used, and built first if none
        // exists yet.
        if (conn == null)
    	  {
    	   	 if (m_conn == null) m_conn = new CGSRSSConnection(m_strConnString,_context, m_owner.getApplicationName(), m_owner.getAppPath());
    	   	 conn = m_conn;
    	  }
          
        return conn.execute(Sentence);

   }

   public ResultSet CreateRecordset(Connection conn, String Sentence) throws Exception {

	   if (conn ==null)
   	       {
   		     if (m_conn == null) m_conn = new CGSRSSConnection(m_strConnString, _context, m_owner.getApplicationName(),m_owner.getAppPath());
   		     conn = m_conn;
   	       }
   		// The fixed value 10 is passed as the second argument whichever connection was used.
   		return conn.createStatement().executeQuery(Sentence,10);
   }

   public String ReplaceCustomOper(IFieldProperties Collection, String Sentence, String OperName) throws Exception {
      return Sentence;
   }
   
   public String PrepareSqlString(String Sentence, boolean ChkGroup, boolean Prefiltered) throws Exception {
	    return Sentence;
   }

	public String InsertTop(String Sentence, int Rows) {
		return Sentence;
	}

	public String QuoteFieldName(String FieldName) {
		return FieldName;
	}
	
	public String FixObjectName(String ObjectName) {
		return ObjectName;
	}

	public String EscapeString(String Value) {
		return Value;
	}

	public String GenerateRowId(String TableName) {
		
		return null;
	}

	/**
	 * Close failures are swallowed so that m_conn is always cleared, and the next request then
	 * builds a new connection rather than reusing a closed one.
	 */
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
    	// gets whichever form the cached one accepts.
    	return (acceptsParsedSentences() ? c.executeQuery(Sentence) : c.executeQuery(Sentence.RegenerateSql()));
    }
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence) throws Exception {
		return CreateRecordset(conn, Sentence, 1);
	}
	
	public Object ExecuteParsedSql (Connection connection, SqlParser  Sentence, boolean Replicate) throws SQLException, Exception {
	    Connection c = connection;
	    if (c==null)
    		c = GetNewConnection(false);
		return (acceptsParsedSentences() ? c.execute(Sentence) : c.execute(Sentence.RegenerateSql()));
	}

	
	public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	/**
	 * When nothing is cached yet, this builds and caches the connection as a side effect. If
	 * building throws, the trace is printed and false is returned, so callers fall back to
	 * regenerated SQL text.
	 */
	public boolean acceptsParsedSentences() {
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
		return false;
	}
	
	public boolean isUniqueRowID (String tableName, String RowID)
	{
		return true;
	}
	
	public String getDbmsTag() {
		return "rss";
	}

	@Override
	public ResultSet CreateRecordset(Connection connection,
			CallParameter parameter,int MaxRows) throws Exception {
		Connection c = connection;
    	if (c==null)
    		c = GetNewConnection(false);
 
		// The execute result is cast to ResultSet, so any other result type raises
		// ClassCastException here.
		return (ResultSet) c.execute(parameter,MaxRows);

	}

   
}
