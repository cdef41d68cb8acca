/*
 * Wraps a SOAP web service behind the generic Connection interface. Settings come once from the
 * connection string in the constructor. Data calls go through downloadData, which starts a
 * kSOAThread and blocks in waitForResponse until the thread finishes, fails or times out.
 * SQL-style calls are handed to SOAStatement objects. While a transaction is open, every execute
 * goes through the single shared _stmTrans, and beginTrans, commit and rollback keep it and its
 * nesting counter in step. Many Connection methods that a SOAP endpoint has no use for return
 * fixed values.
 */
package com.pelvera.db.soa;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.utils.Res;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneStatementHolder;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.sqlmanage.SqlParser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

import xone.utils.Base64;
import xone.utils.StringUtils;

public class SOAConnection implements Connection 
{
	public static int FLAG_XONEJSONSQL = 1;	
	public static int FLAG_XONEJSONODATA = 2;	
	public static int FLAG_XONEJSONCUSTOM = 4;
	
	/**
	 * Data-shape flags sit in separate bits from the format flags above, so both kinds can be
	 * combined in _flags.
	 */
	public static int FLAG_DATA_ONELEVEL = 8;
	public static int FLAG_DATA_ROWARRAY = 16;
		
	String _urlAddress = ""; 
	private int _timeout = 60;
	
	boolean _cache=false;	
	boolean _loadall=false;
	
	/**
	 * Starts at FLAG_XONEJSONSQL (1). parseConnectionString only ORs bits in, so that bit always
	 * stays set: odataformat=true gives 1|2 = 3.
	 */
	public int _flags = FLAG_XONEJSONSQL;
	
	/**
	 * Nesting depth of beginTrans calls. Only the outermost beginTrans and the matching final
	 * commit reach _stmTrans.
	 */
	private int _transCounter = 0;
	private SOAStatement _stmTrans = null;	
	private String _method = "POST";	
		
	private Exception mException;
	
	private Context _context;	
	private String _appName;
	private String _executionPath;
	/**
	 * Read from the "logincall" key. When the security level is 1, it swaps the Basic
	 * Authorization header for a LoginCall header.
	 */
	private boolean _isLoginCall;	

	//Authentification Header Username and Password tag
	private String sUsername;
    /**
     * WS-Security UsernameToken credentials. They stay null when the keys are absent, and then
     * getSecurityHeader returns null.
     */
    private String sPassword;	
    
    private String sBasicHttpUsername;
    private String sBasicHttpPassword;
    	
	//Certificate Pinning
	private boolean bIsCertificatePinningEnabled = false;
	/**
	 * Null when absent, since StringUtils.SafeToString is applied only on assignment. Passed
	 * unchanged with the pinning flag to every kSOAThread.
	 */
	private String sLocalCertPath = null;	

	//Statement Holder	
	private XoneStatementHolder m_stmts = new XoneStatementHolder();
	
	public SOAConnection(String connectionString, Context context, String appName, String executionPath)
	{
		_context = context;
		_appName = appName;
		_executionPath = executionPath;
		_isLoginCall = false;
		// Must run last so that the parsed values, such as timeout and the URL, override the field
		// initialisers.
		parseConnectionString(connectionString);
	}

	/* close the connection (this connection doesn't need to be disconnected) */
	@Override
	public void close() throws Exception
	{
		
	}

	@Override
	public Statement createStatement() throws Exception
	{
		return new SOAStatement(this);	
	}

	@Override
	public boolean isClosed() throws Exception
	{
		return true;
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception
	{
		return new SOAStatement(this).executeQuery(sql,  1000);
	}

	@Override
	public int executeUpdate(String sql) throws Exception
	{
		return 0;
	}

	@Override
	public String getDBMS()
	{
		return "JSON";
	}

	@Override
	public boolean outerJoinsSupported()
	{
		//json-sql not support nested json to do. 
		return false;
	}


	public String getLocalizateMessage(String message) {
		return Res.getString(getContext(), message);
	}

	/**
	 * Builds HTTP headers only for security level 1 and returns null for any other level. A login
	 * call sends "LoginCall: true". Otherwise it sends Basic auth of "xoneuser:xonepass": user "a"
	 * and pass "b" give the header "Basic YTpi".
	 */
	private List<Pair<String, String>> getHeaders() {
        List<Pair<String, String>> headers = null;
        if (_securityLevel == 1) {
            headers = new ArrayList<Pair<String, String>>();
            if (_isLoginCall) {
                headers.add(new Pair<String, String>("LoginCall", "true"));
            } else {
                String userPassComposed = _userName + ":" + _userPass;
                String base64 = Base64.encodeBytes(userPassComposed.getBytes());
                headers.add(new Pair<String, String>("Authorization", "Basic " + base64));
            }
        }
        return headers;
    }	
	private String _SOAAction;
	private String _userName;
	private String _userPass;		
	/**
	 * Stays 0 when the "security level" key is missing or not a number, because the parse
	 * exception is swallowed.
	 */
	private int _securityLevel;
	
	public String _SOANameSpace;
	
	// Builds the WS-Security UsernameToken header (password digest), only when username and password are set
	public org.kxml2.kdom.Element[] getSecurityHeader() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		org.kxml2.kdom.Element[] mSecurityHeader = null;
		
		if (!TextUtils.isEmpty(sUsername) && !TextUtils.isEmpty(sPassword)) {
		
			// The nonce, the creation time and the password feed both the digest and the header
			// elements, so the same three values must be used throughout.
			String sNonce = getNewNonce();
			
			// Get the time
			String sDateCreated =  getCreationDate();
			
			// Create password digest	
			String sPasswordDigest = getPasswordDigest(sPassword, sNonce, sDateCreated);
			
			// Create main security header
			mSecurityHeader = new org.kxml2.kdom.Element[1];
			// Builds the WS-Security UsernameToken profile structure: Security > UsernameToken >
			// Username, Password (digest), Nonce, Created.
			mSecurityHeader[0] = new org.kxml2.kdom.Element().createElement(null, "wsse:Security");
			
			mSecurityHeader[0].setAttribute(null, "soap:mustUnderstand", "1");
			mSecurityHeader[0].setAttribute(null, "xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
			mSecurityHeader[0].setAttribute(null, "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	
			// Create username token object
			org.kxml2.kdom.Element mUsernameToken = new org.kxml2.kdom.Element().createElement(null, "wsse:UsernameToken");
			mUsernameToken.setAttribute(null, "wsu:Id", "UsernameToken-1");
			
			// Create username for the username token
			org.kxml2.kdom.Element mUsername = new org.kxml2.kdom.Element().createElement(null, "wsse:Username");		
			mUsername.addChild(org.kxml2.kdom.Node.TEXT,sUsername);
			
			mUsernameToken.addChild(org.kxml2.kdom.Node.ELEMENT, mUsername);
			
			// Add the password element with password digest
			org.kxml2.kdom.Element mPassword = new org.kxml2.kdom.Element().createElement(null, "wsse:Password");
			mPassword.setAttribute(null, "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");			
			mPassword.addChild(org.kxml2.kdom.Node.TEXT, sPasswordDigest);
			mUsernameToken.addChild(org.kxml2.kdom.Node.ELEMENT, mPassword);
	
			// Add the nonce
			org.kxml2.kdom.Element mNonce = new org.kxml2.kdom.Element().createElement(null, "wsse:Nonce");
			mNonce.setAttribute(null, "EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
			// On platforms older than FROYO the Nonce element is still added, but it has no text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// The header carries Base64 of the nonce's UTF-8 bytes, while getPasswordDigest
				// hashes those same raw bytes. That matches how the profile checks the digest.
				mNonce.addChild(org.kxml2.kdom.Node.TEXT, android.util.Base64.encodeToString(sNonce.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
			}
			
			mUsernameToken.addChild(org.kxml2.kdom.Node.ELEMENT, mNonce);
	
			// Add the created 
			org.kxml2.kdom.Element mCreated = new org.kxml2.kdom.Element().createElement(null, "wsu:Created");
			mCreated.addChild(org.kxml2.kdom.Node.TEXT, sDateCreated);		
					
			mUsernameToken.addChild(org.kxml2.kdom.Node.ELEMENT, mCreated);
	
			// Add everything to the container		
			mSecurityHeader[0].addChild(org.kxml2.kdom.Node.ELEMENT, mUsernameToken);
		}
		
		return mSecurityHeader;
	}
	
	/**
	 * Returns an 8-digit decimal string used as the nonce. A fresh SecureRandom is created on
	 * every call.
	 */
	private static String getNewNonce() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Get random number
		SecureRandom mSecureRandom = SecureRandom.getInstance("SHA1PRNG");
		
		// Generate a number between 0 and 89999999 and add 10000000 so the result number is between 10000000 and 99999999
		int nNonce = mSecureRandom.nextInt(90000000) + 10000000;
	
		// To string
		return String.valueOf(nNonce);
	}
	
	/**
	 * Formats the current instant in GMT to the second, with a literal 'Z', as the UsernameToken
	 * Created value. A new formatter per call keeps SimpleDateFormat off shared state.
	 */
	private static String getCreationDate(){
		// Create date formatter
		SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		mFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// Create the date created string
		return mFormatter.format(new Date());
	}
	
	/**
	 * Computes Base64(SHA-1(nonce + created + password)) over the UTF-8 bytes in exactly that
	 * order. Changing the order produces a digest the server rejects.
	 */
	private static String getPasswordDigest(String sPassword, String sNonce, String sDateCreated) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
		// Convert each element to bytes
		byte[] byteNonce = sNonce.getBytes("UTF-8");
		byte[] byteDateCreated = sDateCreated.getBytes("UTF-8");
		byte[] bytePassword = sPassword.getBytes("UTF-8");
	
		// Create the digester and update it
		MessageDigest mMessageDigest = MessageDigest.getInstance("SHA-1");
		mMessageDigest.update(byteNonce, 0, byteNonce.length);
		mMessageDigest.update(byteDateCreated, 0, byteDateCreated.length);
		mMessageDigest.update(bytePassword, 0, bytePassword.length);
	
		// Get hash bytes
		byte[] byteSHA1Hash = mMessageDigest.digest();
		
		//Encode bytes to Base64
		String sDigestedPassword = org.kobjects.base64.Base64.encode(byteSHA1Hash);
	
		return sDigestedPassword;
	}	
	
	
	public Object downloadData(String url, String SOAMethod, List<Pair<String, Object>> request_body) throws Exception{
		// Sends the named SOAP method with the body parameters, using the namespace, action and
		// pinning settings from the connection string.
		kSOAThread mConnection = new kSOAThread(this, _context, null, _urlAddress, _SOANameSpace, _SOAAction, SOAMethod, request_body, bIsCertificatePinningEnabled, sLocalCertPath);		
		return waitForResponse(mConnection);
	}	
	
	/**
	 * Blocks the calling thread while the worker runs. It polls every 100 ms up to getTimeout()*10
	 * times, so the default 60 s timeout allows 600 polls, about one minute.
	 */
	private Object waitForResponse(kSOAThread mConnection) throws Exception {
		mConnection.start();

		int i=0;
		int iTimeout = getTimeout() * 10;

		while (!mConnection.isFinish() && i<iTimeout) {
			i++;
			try {
				Thread.sleep(100);
				Thread.yield();
			}
			catch (Exception err){
				// An interrupt is passed on with the thread's interrupt flag restored, so callers
				// further up can still see it. Other sleep errors are only printed, and polling
				// continues.
				if (err instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					throw err;
				}
				System.out.println(err);
			}
		}
		
		// On timeout the worker is interrupted and a localized "xmlrpc_timeout" message is thrown
		// instead of returning a partial buffer.
		if (i>=iTimeout && !mConnection.isFinish()) {
			mConnection.interrupt();
			throw new Exception(getLocalizateMessage("xmlrpc_timeout"));
		}

		// An error the worker recorded is rethrown here, in the caller's thread. Only when there
		// is none is the buffer returned.
		Exception err = mConnection.clearLastException();
				
		if (err!=null)
			throw err;

		return mConnection.getBuffer();		
	}
	
	public Object downloadData(String url, SoapObject soaObject) throws Exception{			
		// Variant for a ready-made SoapObject. Unlike the other overload, it passes the basic-HTTP
		// credentials and no namespace.
		kSOAThread mConnection = new kSOAThread(this, _context, null, _urlAddress, _SOAAction, soaObject, bIsCertificatePinningEnabled, sLocalCertPath, sBasicHttpUsername, sBasicHttpPassword);
		return waitForResponse(mConnection);
	}

	public boolean rowidExist(String tbl, String rowid) throws Exception
	{
		return false;
	}

	public boolean executeBatchUpdate(Vector sqls) throws Exception
	{
		return false;
	}

	public void setContext(Context _context) {
		this._context = _context;
	}

	public Context getContext() {
		return _context;
	}

	public void setAppName(String _appName) {
		this._appName = _appName;
	}

	public String getAppName() {
		return _appName;
	}

	public void setExecutionPath(String _executionPath) {
		this._executionPath = _executionPath;
	}

	public String getExecutionPath() {
		return _executionPath;
	}

	@Override
	public boolean acceptsParsedSentences()
	{
		return true;
	}
	
	@Override
	public Object execute(String sqlStm) throws Exception
	{		
		SqlParser sp = new SqlParser("ROWID");
		sp.ParseSqlString(sqlStm);
		return this.execute(sp);		
	}

	@Override
	public Object execute(SqlParser Sentence) throws Exception
	{
	       Object iRet;
	       // Outside a transaction each sentence gets a fresh statement. Inside one, all sentences
	       // share _stmTrans so that commit and rollback act on them together.
	       if (!_startTrans){
	          SOAStatement stm = new SOAStatement(this);
	          iRet = stm.execute(Sentence);
	       } else {
	          if (_stmTrans==null)
	             _stmTrans = new SOAStatement(this);
			        
			  iRet = _stmTrans.execute(Sentence);
	       }
	       return iRet;		
	}
	
	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception
	{
		return new SOAStatement(this).executeQuery(Sentence, 1000);
	}
	
	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception
	{
		return 0;
	}
	
	private boolean _startTrans;
	
	@Override
	public void beginTrans() throws Exception
	{
		// Only the first level opens the transaction on the statement. For example, begin, begin,
		// commit leaves the counter at 1, and commit returns null without committing.
		_startTrans = true;
		if (_stmTrans==null)
			_stmTrans = new SOAStatement(this);

		if (_transCounter == 0)
			_stmTrans.beginTrans();
		
		_transCounter++;	
	}
	
	@Override
	public void rollback() throws Exception
	{
		if (_stmTrans!=null)
			_stmTrans.rollback();
		
		// Rollback clears every nesting level at once, whatever the depth, so a later commit finds
		// the counter already at 0.
		_transCounter = 0;
		_startTrans = false;
	}
	
	@Override
	public Object commit() throws Exception
	{
		// Extra commits cannot push the counter below zero because it is clamped back to 0. A
		// commit that reaches zero returns _stmTrans.commit(); otherwise it returns null.
		_transCounter--;
		
		if (_transCounter <= 0) {
			_transCounter = 0;
			_startTrans = false;
		}
		
		if (_transCounter <=0 && _stmTrans!=null)
			return _stmTrans.commit();
			
		
		return null;
	}
	
	public void setTimeout(int iTimeOut) {
		_timeout = iTimeOut;
	}
	
	public int getTimeout() {
		return _timeout;
	}
	// Connection string properties:
	//			data source (URL)
	//			cache
	//			logincall
	//			loadall
	//			odataformat
	//			customformat
	//			timeout
	//			security level
	//			method
	//			xoneuser
	//			xonepass
	// 			username
	//			password
	//			basichttpusername
	//			basichttppassword
	//			namespace
	//			soapaction
	//          enablecertificatepinning (true/false)
	//          localcertificatepath

	private void parseConnectionString(String connectionString) {
		HashMap<String, String> parameters = ConnectionStringUtils.parseConnectionString(connectionString);

		_cache=Boolean.parseBoolean(parameters.get("cache"));
		_isLoginCall = Boolean.parseBoolean(parameters.get("logincall"));
		_loadall=Boolean.parseBoolean(parameters.get("loadall"));
		// A false or missing value ORs in FLAG_XONEJSONSQL again, which leaves _flags unchanged.
		_flags |= Boolean.parseBoolean(parameters.get("odataformat")) ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL;
		_flags |= Boolean.parseBoolean(parameters.get("customformat")) ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL;

		try {
			_timeout = Integer.parseInt(parameters.get("timeout"));
		} catch (Exception err) {
			// A missing or non-numeric timeout falls back to 60 seconds. waitForResponse
			// multiplies this value by 10 polls per second.
			_timeout = 60;
		}
		try {
			_securityLevel=Integer.parseInt(parameters.get("security level"));
		} catch (Exception err) { /*All methods default must be have without security level, the default is 0*/ }
		
		_urlAddress = parameters.get("data source");
		if (_urlAddress !=null) {
			_urlAddress = _urlAddress.trim();
			if (_urlAddress.endsWith("?"))
				_urlAddress = _urlAddress.substring(0, _urlAddress.length()-1);
		}
		
		_method = parameters.get("method");
		if (_method == null)
			_method = "POST";
		
		_userName=parameters.get("xoneuser");
		if (_userName==null)
			_userName = "";

		_userPass=parameters.get("xonepass");
		if (_userPass==null)
			_userPass = "";	
		
		sUsername=parameters.get("username");
		sPassword=parameters.get("password");
		
		sBasicHttpUsername=parameters.get("basichttpusername");
		sBasicHttpPassword=parameters.get("basichttppassword");
		
		_SOANameSpace = parameters.get("namespace");
		if (_SOANameSpace == null)
			_SOANameSpace = "";
		
		_SOAAction = parameters.get("soapaction");
		if (_SOAAction == null)
			_SOAAction = "";
		
		bIsCertificatePinningEnabled=Boolean.parseBoolean(parameters.get("enablecertificatepinning"));
    	// Pinning is on only when the value parses as "true", ignoring case. Any other value, or a
    	// missing key, leaves it off.
    	sLocalCertPath=StringUtils.SafeToString(parameters.get("localcertificatepath"));		
		
	}

	@Override
	public int executeOperation(int OperType, String tableName, ContentValues values, String where) throws Exception
	{
		return 0;
	}

	@Override
	public long LastRowsAffected()
	{
		return -1;
	}

	@Override
	public long LastInsertedRowId()
	{
		return -1;
	}		

	@Override
	public Object execute(CallParameter Stm, int MaxRows) throws Exception
	{
		// Only an IXoneObject parameter is run as a query, limited to MaxRows. Any other parameter
		// type returns null.
		Object inObj = Stm.getParameter();
		ResultSet oRet = null;
		if (inObj instanceof IXoneObject){
			SOAStatement stm = new SOAStatement(this);				 				 
			oRet = stm.executeQuery((IXoneObject)inObj, MaxRows);
		}
        return oRet;
	}

	@Override
	public int cancelProcesses(int Flag)
	{
		// Delegates cancellation to the statement holder. The return value is always 0.
		m_stmts.cancelAll(Flag);
		return 0;
	}


}
