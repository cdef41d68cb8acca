package xone.runtime.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.asynctask.EventCallbackAsyncTask;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.impl.xmlrpc.XoneXMLRPCConnectionData;
import com.pelvera.interfaces.IDebugger;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneDebugContext;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Function;
import org.xml.sax.helpers.AttributesImpl;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.css.XoneCssParser;
import xone.runtime.css.XoneCssRule;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSUserFunction;
import xone.runtime.scripting.XoneVBSVariable;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

/**
 * The runtime of one loaded app definition: master data from license.ini, the mappings document
 * and its collections, the connections, the logged user and company, errors, macros, caches, the
 * value stack and the script engines (VBScript and JavaScript). It is also the script host
 * (IScriptRuntime) and, while debugging, the debugger.
 */
@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime {

	/**
	 * Length of the replication licence number of license.ini: its characters 18-21 are the
	 * device's number (mid) and 22-23 the database's (dbId), as the replicator reads them.
	 */
	public static final int LICENSE_NUMBER_LENGTH = 24;

	private static final String DEFAULT_DATABASE = "gestion.db";
	private static final String PLATFORM_NAME = "android";
	private static final String COMPANY_COLLECTION = "Empresas";
	private static final String USER_COLLECTION = "Usuarios";
	private static final String CURRENCY_COLLECTION = "Monedas";
	private static final String USER_NAME_FIELD = "NOMBRE";

	private static final AtomicInteger s_nObjectId = new AtomicInteger(0);

	/**
	 * Language used by scripts and includes that name none. Read directly by XoneDataObject and
	 * XoneDataCollection.
	 */
	String m_strDefaultLanguage;

	private IXoneFileLoader m_fileLoader;
	private Context m_context;
	private IXoneObjectFactory m_objectFactory;
	private XoneMessageHolder m_messages;
	private XoneError m_error;
	private ObjectDeveloper m_developer;

	// Master data (license.ini)
	private IniFileHandler m_masterData;
	private String m_strLicense;
	private int m_nMid;
	private int m_nDbId;

	// Configuration (mappings.xml)
	private XmlDocument m_configDoc;
	private XmlNode m_configRoot;
	private XmlNode m_appNode;
	private boolean m_bSelectiveReplication;
	private String m_strPlatform;

	// Connections
	private XoneConnectionData m_mainConnection;
	private Hashtable<String, XoneConnectionData> m_lstConnections;

	// Paths and settings
	private String m_strAppPath;
	private String m_strApplicationName;
	private String m_strFilesPath;
	private String m_strSDCardPath;
	private String m_strDataBasePath;
	private String m_strDatemask;
	private String m_strObjectPrefix;
	private boolean m_bEncryptFiles;
	private boolean m_bPushExit;
	private boolean m_bDebugMode;
	private volatile boolean m_bBusy;
	private boolean m_bCharWidthCompatibility;
	private boolean m_bReplicaDebugMode;
	private int m_nTabsMode;
	private boolean m_bLoadLayouts;
	private ThreadPoolExecutor m_threadPool;

	// Logon
	private XoneDataObject m_user;
	private XoneDataObject m_company;
	private XoneDataObject m_currency;
	private String m_strUserIdColl;
	private String m_strEntIdColl;
	private String m_strEntIdOwner;
	private String m_strEntIdLevel;
	private boolean m_bCreateTriggers;

	private Object m_userInterface;
	private Object m_evalNotifier;

	// Value stack, macros and caches
	private final Stack<Object> m_stkValues;
	private final Hashtable<String, String> m_lstGlobalMacros;
	private String m_strVisualConditions;
	private final ConcurrentHashMap<String, Hashtable<String, String>> m_lstCollPropCache;
	private final ConcurrentHashMap<String, Hashtable<String, String>> m_lstNodePropCache;
	private final ConcurrentHashMap<String, Set<String>> m_lstCollUndefinedCache;
	private final ConcurrentHashMap<String, Hashtable<String, String>> m_lstQualifyCache;
	private final ConcurrentHashMap<String, HashSet<String>> m_lstEvaluatedAttributes;

	// Stylesheets
	private final Vector<XoneCssParser> m_lstStylesheets;

	// Open collections and running tasks
	private final Vector<XoneDataCollection> m_lstOpenColls;
	private final Hashtable<String, XoneDataCollection> m_lstCollections = new Hashtable<String, XoneDataCollection>();
	private final ArrayList<Object> m_lstRunningThreads;

	// Scripting
	private final AtomicInteger m_nScriptsRunning;
	private XoneScriptingContext m_defaultContext;
	private final ThreadLocal<Stack<XoneScriptingContext>> m_stkContexts;
	private final ThreadLocal<Stack<ScriptContext>> m_stkScriptContexts;
	private XoneVBSRuntimeFunction m_runtimeFunctions;
	private final Hashtable<String, VbsScript> m_lstIncludeScripts;
	private final Hashtable<String, JavascriptIncludeFile> m_lstJsIncludes;
	private final Hashtable<String, Hashtable<String, IRuntimeTypeInfo>> m_lstTypeInfo;

	// Debugging
	private volatile boolean m_bDebugging;
	private XoneDebugContext m_debugContext;
	private final Set<String> m_lstBreakpoints;

	/**
	 * @param FileLoader Loads the app's files (xoneApp)
	 * @param AppContext Android application context, may be null while the Application is built
	 * @param ObjectFactory Creates the script objects of CreateObject (xoneApp)
	 */
	public XoneApplication(IXoneFileLoader FileLoader, Context AppContext, IXoneObjectFactory ObjectFactory) {
		m_fileLoader = FileLoader;
		m_context = AppContext;
		m_objectFactory = ObjectFactory;
		m_messages = new XoneMessageHolder();
		m_developer = new ObjectDeveloper();
		m_strDefaultLanguage = "vbscript";
		m_strPlatform = PLATFORM_NAME;
		m_strDatemask = "ymd";
		m_strObjectPrefix = "gen";
		m_strAppPath = "";
		m_strApplicationName = "";
		m_bLoadLayouts = false;
		m_lstConnections = new Hashtable<String, XoneConnectionData>();
		m_stkValues = new Stack<Object>();
		m_lstGlobalMacros = new Hashtable<String, String>();
		m_lstCollPropCache = new ConcurrentHashMap<String, Hashtable<String, String>>();
		m_lstNodePropCache = new ConcurrentHashMap<String, Hashtable<String, String>>();
		m_lstCollUndefinedCache = new ConcurrentHashMap<String, Set<String>>();
		m_lstQualifyCache = new ConcurrentHashMap<String, Hashtable<String, String>>();
		m_lstEvaluatedAttributes = new ConcurrentHashMap<String, HashSet<String>>();
		m_lstStylesheets = new Vector<XoneCssParser>();
		m_lstOpenColls = new Vector<XoneDataCollection>();
		m_lstRunningThreads = new ArrayList<Object>();
		m_nScriptsRunning = new AtomicInteger(0);
		m_stkContexts = new ThreadLocal<Stack<XoneScriptingContext>>();
		m_stkScriptContexts = new ThreadLocal<Stack<ScriptContext>>();
		m_lstIncludeScripts = new Hashtable<String, VbsScript>();
		m_lstJsIncludes = new Hashtable<String, JavascriptIncludeFile>();
		m_lstTypeInfo = new Hashtable<String, Hashtable<String, IRuntimeTypeInfo>>();
		m_lstBreakpoints = Collections.synchronizedSet(new HashSet<String>());
		m_error = new XoneError(this);
		m_runtimeFunctions = new XoneVBSRuntimeFunction(this);
		m_userInterface = new XoneUserInterface(this);
		CreateTypeInfoData();
	}

	/**
	 * Unique ids for collections and objects of every application in the process.
	 */
	public static int getObjectId() {
		return s_nObjectId.incrementAndGet();
	}

	// ------------------------------------------------------------------------------------------
	// Master data (license.ini)
	// ------------------------------------------------------------------------------------------

	/**
	 * Takes the values of license.ini. Returns -1 when they can't be read (no file, no licence
	 * number), -2 when the licence number hasn't 24 characters, 0 otherwise.
	 */
	@Override
	public int InitMasterData(IniFileHandler pLangConfig) {
		if (pLangConfig == null)
			return -1;
		String strLicense = pLangConfig.getValue(Utils.LICENSE_FIELD_NAME);
		if (strLicense == null)
			return -1;
		if (strLicense.length() != LICENSE_NUMBER_LENGTH)
			return -2;

		m_masterData = pLangConfig;
		m_strLicense = strLicense;
		m_nMid = NumberUtils.SafeToInt(strLicense.substring(18, 22), 0);
		m_nDbId = NumberUtils.SafeToInt(strLicense.substring(22, 24), 0);

		String str = pLangConfig.getValue("DataBase");
		if (!StringUtils.IsEmptyString(str))
			m_strDataBasePath = str;
		str = pLangConfig.getValue("FilesPath");
		if (!StringUtils.IsEmptyString(str))
			m_strFilesPath = str;
		str = pLangConfig.getValue("AppName");
		if (!StringUtils.IsEmptyString(str) && StringUtils.IsEmptyString(m_strApplicationName))
			m_strApplicationName = str;
		str = pLangConfig.getValue("Datemask");
		if (!StringUtils.IsEmptyString(str))
			m_strDatemask = str;

		// A connection opened before the master data (Initialize first) replicates with these ids
		if (m_mainConnection != null) {
			m_mainConnection.setMID(m_nMid);
			m_mainConnection.setDBID(m_nDbId);
		}
		return 0;
	}

	@Override
	public int InitMasterData(InputStream pLangConfig) {
		if (pLangConfig == null)
			return -1;
		IniFileHandler ifh = new IniFileHandler();
		try {
			if (!ifh.LoadFile(pLangConfig))
				return -1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		return InitMasterData(ifh);
	}

	@Override
	public int InitMasterData(File pLangConfig) {
		if (pLangConfig == null)
			return -1;
		IniFileHandler ifh = new IniFileHandler();
		if (!ifh.LoadFile(pLangConfig))
			return -1;
		return InitMasterData(ifh);
	}

	/**
	 * A value of license.ini, or null.
	 */
	private String getMasterDataValue(String Key) {
		return m_masterData == null ? null : m_masterData.getValue(Key);
	}

	// ------------------------------------------------------------------------------------------
	// Configuration (mappings.xml)
	// ------------------------------------------------------------------------------------------

	@Override
	public XmlDocument LoadConfigFile(String appConfigFile, InputStream source, boolean b) throws Exception {
		XmlDocument doc = new XmlDocument();
		doc.Deserialize(currentContext(), appConfigFile, source, b);

		m_configDoc = doc;
		m_configRoot = doc.getRootNode();
		m_lstCollections.clear();
		m_appNode = m_configRoot == null ? null : m_configRoot.SelectSingleNode("app");
		ClearCaches();

		if (m_appNode != null) {
			String str = XmlUtils.GetNodeAttr(m_appNode, "script-language");
			if (StringUtils.IsEmptyString(str))
				str = XmlUtils.GetNodeAttr(m_appNode, "language");
			if (!StringUtils.IsEmptyString(str))
				m_strDefaultLanguage = str.toLowerCase();
			str = XmlUtils.GetNodeAttr(m_appNode, "name");
			if (!StringUtils.IsEmptyString(str) && StringUtils.IsEmptyString(m_strApplicationName))
				m_strApplicationName = str;
			str = XmlUtils.GetNodeAttr(m_appNode, "platform");
			if (!StringUtils.IsEmptyString(str))
				m_strPlatform = str;
			m_bDebugMode = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(m_appNode, "debug"), false);
			m_bSelectiveReplication = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(m_appNode, "selective-replication"), false);
		}
		LoadStylesheets();
		return doc;
	}

	@Override
	public XmlNode getConfigFile() {
		return m_configRoot;
	}

	@Override
	public XmlNode GetConfigurationNode() {
		return m_appNode != null ? m_appNode : m_configRoot;
	}

	@Override
	public Object GetDbmsNode(String schema) {
		if (m_configRoot == null)
			return null;
		XmlNode node = StringUtils.IsEmptyString(schema) ? m_configRoot.SelectSingleNode("dbms")
				: m_configRoot.SelectSingleNode("dbms", "name", schema);
		return node;
	}

	/**
	 * A new collection built from the "coll" node of that name; null when the mappings have none.
	 */
	@Override
	@ScriptAllowed
	public XoneDataCollection GetCollection(String string) throws Exception {
		XmlNode node = GetCollectionNode(string);
		if (node == null)
			return null;
		// One collection a name: the screens load, sort and browse it, and then find its objects by index.
		String strKey = node.getAttrValue("name").toLowerCase();
		synchronized (m_lstCollections) {
			XoneDataCollection coll = m_lstCollections.get(strKey);
			if (coll != null)
				return coll;
			coll = new XoneDataCollection(this, node);
			if (!coll.Load()) {
				String sb = m_messages.GetMessage("SYS_MSG_APP_COLLLOADFAILED", "Cannot load collection '{0}'").replace("{0}", string);
				RegisterError(-10010, sb);
				return null;
			}
			m_lstCollections.put(strKey, coll);
			return coll;
		}
	}

	/**
	 * Lower-case form of GetCollection.
	 */
	@ScriptAllowed
	public XoneDataCollection getCollection(String sName) throws Exception {
		return GetCollection(sName);
	}

	private XmlNode GetCollectionNode(String Name) {
		if (m_configRoot == null || StringUtils.IsEmptyString(Name))
			return null;
		XmlNode node = m_configRoot.SelectSingleNode("coll", "name", Name);
		if (node == null) {
			// Names are matched ignoring case as a last resort
			XmlNodeList lst = m_configRoot.SelectNodes("coll");
			for (int i = 0; i < lst.count(); i++) {
				XmlNode n = lst.get(i);
				if (Name.equalsIgnoreCase(n.getAttrValue("name")))
					return n;
			}
		}
		return node;
	}

	public boolean LoadLayouts() {
		return m_bLoadLayouts;
	}

	public void setLoadLayouts(boolean value) {
		m_bLoadLayouts = value;
	}

	// ------------------------------------------------------------------------------------------
	// Connections
	// ------------------------------------------------------------------------------------------

	/**
	 * Opens the main connection. Config is a connection string such as "sqlite:/path/app.db".
	 */
	@Override
	public boolean Initialize(String Config) throws Exception {
		if (StringUtils.IsEmptyString(Config))
			return Initialize();

		if (m_mainConnection != null)
			m_mainConnection.Terminate();
		m_mainConnection = null;

		XoneDbConnectionData conn = new XoneDbConnectionData(currentContext(), XoneConnectionData.MAIN_CONNECTION, this);
		conn.SetPlatform(m_strPlatform);
		conn.setConnString(Config);
		conn.setMID(m_nMid);
		conn.setDBID(m_nDbId);
		conn.m_dbms = new XoneDbmsHolder((XmlNode) GetDbmsNode("sqlite"));
		if (m_masterData != null) {
			String str = m_masterData.getValue("RowIdField");
			if (!StringUtils.IsEmptyString(str))
				conn.setRowIdFieldName(str);
			str = m_masterData.getValue("SqlField");
			if (!StringUtils.IsEmptyString(str))
				conn.setSqlFieldName(str);
		}
		// The main "connection" node of the mappings gives the settings; the connection string
		// given here wins over its own.
		XmlNode node = GetMainConnectionNode();
		XmlNode nodeData;
		if (node != null) {
			nodeData = new XmlNode(node, (XmlNode) null);
		} else {
			nodeData = new XmlNode((XmlNode) null, "connection");
			nodeData.setAttrs(new AttributesImpl());
		}
		nodeData.setAttrValue("connstring", Config);
		conn.setNodeData(nodeData);
		if (!StringUtils.IsEmptyString(m_strObjectPrefix) && (node == null || StringUtils.IsEmptyString(node.getAttrValue("prefix"))))
			conn.setPrefix(m_strObjectPrefix);

		if (conn.GetNewConnection(true) == null) {
			String sb = m_messages.GetMessage("SYS_MSG_APP_CANNOTCONNECT", "Cannot open the database '{0}'").replace("{0}", Config);
			RegisterError(-10020, sb);
			return false;
		}
		// A licensed app whose database holds the replica queue queues its writes for the replicator
		try {
			com.pelvera.db.commons.ResultSet rs = StringUtils.IsEmptyString(m_strLicense) ? null : conn.CreateRecordset("SELECT COUNT(*) FROM master_replica_queue");
			if (rs != null) {
				rs.close();
				conn.setIsReplicating(true);
			}
		} catch (Exception ex) {
			// no queue: the app doesn't replicate
		}
		m_mainConnection = conn;
		return true;
	}

	/**
	 * Opens the main connection on the database of the master data or the mappings.
	 */
	@Override
	public boolean Initialize() throws Exception {
		String str = getDataBasePath();
		File f = new File(str);
		if (!f.isAbsolute())
			f = new File(Utils.fixPath(m_strAppPath, false) + str);
		return Initialize("sqlite:" + f.getAbsolutePath());
	}

	@Override
	public boolean IniciarApp(String strUser) throws Exception {
		if (m_mainConnection == null && !Initialize())
			return false;
		return LogonUser(strUser, "", "", true);
	}

	private XmlNode GetMainConnectionNode() {
		if (m_configRoot == null)
			return null;
		XmlNodeList lst = m_configRoot.SelectNodes("connection");
		for (int i = 0; i < lst.count(); i++) {
			XmlNode n = lst.get(i);
			String strName = n.getAttrValue("name");
			if (StringUtils.IsEmptyString(strName) || strName.equalsIgnoreCase("main") || strName.equals(XoneConnectionData.MAIN_CONNECTION))
				return n;
		}
		return null;
	}

	public XoneConnectionData GetConnection() {
		return m_mainConnection;
	}

	/**
	 * The connection of that name; an empty name is the main connection. A name defined in the
	 * mappings but not opened yet is loaded here.
	 */
	public XoneConnectionData GetConnection(String Name) {
		if (StringUtils.IsEmptyString(Name) || Name.equals(XoneConnectionData.MAIN_CONNECTION))
			return m_mainConnection;
		XoneConnectionData conn = m_lstConnections.get(Name.toLowerCase());
		if (conn == null && m_configRoot != null) {
			XmlNode node = m_configRoot.SelectSingleNode("connection", "name", Name);
			if (node != null && LoadConnection(node))
				conn = m_lstConnections.get(Name.toLowerCase());
		}
		return conn;
	}

	/**
	 * Builds the connection that the node defines (attributes name, type or progid, connstring,
	 * and the ones each driver reads) and registers it under its name.
	 */
	public boolean LoadConnection(XmlNode Node) {
		if (Node == null)
			return false;
		String strName = Node.getAttrValue("name");
		if (StringUtils.IsEmptyString(strName))
			return false;
		try {
			XoneConnectionData conn = CreateConnectionData(Node, strName);
			conn.SetPlatform(m_strPlatform);
			String strConnString = Node.getAttrValue("connstring");
			if (!StringUtils.IsEmptyString(strConnString))
				conn.setConnString(strConnString);
			conn.setNodeData(Node);
			conn.setMID(m_nMid);
			conn.setDBID(m_nDbId);
			m_lstConnections.put(strName.toLowerCase(), conn);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			String sb = m_messages.GetMessage("SYS_MSG_APP_CONNLOADFAILED", "Cannot load connection '{0}'. {1}")
					.replace("{0}", strName).replace("{1}", StringUtils.SafeToString(ex.getMessage(), ""));
			RegisterError(-10021, sb);
			return false;
		}
	}

	private XoneConnectionData CreateConnectionData(XmlNode Node, String Name) throws Exception {
		Context ctx = currentContext();
		String strProgId = Node.getAttrValue("progid");
		if (StringUtils.IsEmptyString(strProgId))
			strProgId = Node.getAttrValue("class");
		String strType = StringUtils.SafeToString(Node.getAttrValue("type"), "").toLowerCase();
		String strConnString = StringUtils.SafeToString(Node.getAttrValue("connstring"), "");

		if (!StringUtils.IsEmptyString(strProgId))
			return new CXoneReflectionConnectionData(strProgId, Name, this, ctx);
		if (strType.equals("remote") || strType.equals("online") || strType.equals("http") || strType.equals("xml"))
			return new CXoneRemoteConnectionData(Name, this);
		if (strType.equals("rss"))
			return new CXoneRSSConnectionData(Name, this, ctx);
		if (strType.equals("xmlrpc") || strType.equals("xml-rpc"))
			return new XoneXMLRPCConnectionData(Name, this, ctx);
		if (strType.equals("json") || strType.equals("rest"))
			return new CXoneReflectionConnectionData("com.pelvera.db.json.JSONConnection", Name, this, ctx);
		if (strType.equals("soap") || strType.equals("soa"))
			return new CXoneReflectionConnectionData("com.pelvera.db.soa.SOAConnection", Name, this, ctx);
		if (strType.equals("twitter"))
			return new CXoneReflectionConnectionData("com.pelvera.db.twitter.TwitterConnection", Name, this, ctx);
		if (strType.equals("contacts"))
			return new CXoneReflectionConnectionData("com.pelvera.db.impl.contacts.ContactsConnection", Name, this, ctx);
		if (strType.equals("rplfiles") || strType.equals("replicafiles"))
			return new CXoneReflectionConnectionData("com.pelvera.db.impl.replicafiles.RplFilesConnection", Name, this, ctx);
		if (strType.length() == 0 || strType.equals("sqlite") || strType.equals("local") || strType.equals("db")
				|| strConnString.toLowerCase().startsWith("sqlite:")) {
			XoneDbConnectionData conn = new XoneDbConnectionData(ctx, Name, this);
			conn.m_dbms = new XoneDbmsHolder((XmlNode) GetDbmsNode("sqlite"));
			return conn;
		}
		throw new XoneGenericException(-10022, m_messages.GetMessage("SYS_MSG_APP_UNKNOWNCONNTYPE", "Unknown connection type '{0}'").replace("{0}", strType));
	}

	// ------------------------------------------------------------------------------------------
	// Logon, user and company
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean LogonUser(String user, String password, String company) throws Exception {
		return LogonUser(user, password, company, true);
	}

	/**
	 * Looks the user up in the user collection by name, checks the password through XoneUser,
	 * takes the company named by the third argument (or the first one) and makes the user its
	 * current user, which runs GenerateUserIdString and OnLogon. When the logon fails, a non-empty
	 * third argument that names no company is the message registered as the error.
	 */
	@Override
	public boolean LogonUser(String user, String password, String company, boolean createTriggers) throws Exception {
		ClearError();
		m_bCreateTriggers = createTriggers;
		XoneDataCollection collUsers = GetUserCollection();
		if (collUsers == null) {
			FailLogon(company, m_messages.GetMessage("SYS_MSG_APP_NOUSERCOLL", "No user collection is defined."));
			return false;
		}
		XoneDataObject objUser = collUsers.GetObject(USER_NAME_FIELD, user == null ? "" : user);
		if (objUser == null) {
			FailLogon(company, m_messages.GetMessage("SYS_MSG_APP_BADUSER", "Incorrect user or password."));
			return false;
		}
		if (objUser instanceof XoneUser) {
			if (!((XoneUser) objUser).ValidateUserCredentials(new Object[] { password == null ? "" : password })) {
				FailLogon(company, m_messages.GetMessage("SYS_MSG_APP_BADUSER", "Incorrect user or password."));
				return false;
			}
		} else {
			String strPwd = StringUtils.SafeToString(objUser.get("PWD"), "");
			if (!strPwd.equals(password == null ? "" : password)) {
				FailLogon(company, m_messages.GetMessage("SYS_MSG_APP_BADUSER", "Incorrect user or password."));
				return false;
			}
		}

		XoneDataCollection collCompanies = GetCollection(COMPANY_COLLECTION);
		if (collCompanies == null) {
			FailLogon(company, m_messages.GetMessage("SYS_MSG_APP_NOCOMPANYCOLL", "No company collection is defined."));
			return false;
		}
		XoneDataObject objCompany = null;
		if (!StringUtils.IsEmptyString(company) && collCompanies.FieldExists(USER_NAME_FIELD))
			objCompany = collCompanies.GetObject(USER_NAME_FIELD, company);
		if (objCompany == null) {
			collCompanies.LoadAll();
			if (collCompanies.getCount() > 0)
				objCompany = collCompanies.get(0);
			else
				objCompany = collCompanies.CreateObject(true);
		}

		m_user = objUser;
		m_company = objCompany;
		m_strEntIdColl = null;
		Object id = objUser.get(collUsers.getIdFieldName());
		// A XoneCompany calls GenerateUserIdString and OnLogon itself when its current user is set
		objCompany.put("MAP_IDCURRENTUSER", id);
		if (!(objCompany instanceof XoneCompany)) {
			GenerateUserIdString(NumberUtils.SafeToLong(id));
			OnLogon();
		}
		return m_error.getNumber() == 0;
	}

	private void FailLogon(String Message, String Default) {
		boolean bCompanyName = false;
		try {
			if (!StringUtils.IsEmptyString(Message) && GetCollectionNode(COMPANY_COLLECTION) != null) {
				XoneDataCollection coll = GetCollection(COMPANY_COLLECTION);
				bCompanyName = coll != null && coll.FieldExists(USER_NAME_FIELD) && coll.GetObject(USER_NAME_FIELD, Message) != null;
			}
		} catch (Exception ex) {
			bCompanyName = false;
		}
		RegisterError(-10101, (StringUtils.IsEmptyString(Message) || bCompanyName) ? Default : Message);
	}

	private XoneDataCollection GetUserCollection() throws Exception {
		if (m_configRoot == null)
			return null;
		if (GetCollectionNode(USER_COLLECTION) != null)
			return GetCollection(USER_COLLECTION);
		// Otherwise the collection whose objects are XoneUser
		XmlNodeList lst = m_configRoot.SelectNodes("coll");
		for (int i = 0; i < lst.count(); i++) {
			XmlNode n = lst.get(i);
			String strClass = n.getAttrValue("classname");
			if (StringUtils.IsEmptyString(strClass))
				strClass = GetClassName(n.getAttrValue("progid"));
			if ("XoneUser".equalsIgnoreCase(strClass))
				return GetCollection(n.getAttrValue("name"));
		}
		return null;
	}

	/**
	 * Makes the user of that id the current one (loading it when it isn't) and builds the list of
	 * user ids that ##USERIDCOLL## stands for.
	 */
	public void GenerateUserIdString(long nId) {
		try {
			if (m_user == null || NumberUtils.SafeToLong(m_user.get(m_user.getOwnerCollection().getIdFieldName())) != nId) {
				XoneDataCollection coll = GetUserCollection();
				if (coll != null) {
					XoneDataObject obj = coll.GetObject(coll.getIdFieldName(), Long.valueOf(nId));
					if (obj != null)
						m_user = obj;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		m_strUserIdColl = nId > 0 ? String.valueOf(nId) : null;
	}

	/**
	 * Runs once the current user of the company is set: macros of the user and company, fresh
	 * property caches, the currency, and the "onlogon" node of the company when triggers are on.
	 */
	public void OnLogon() {
		ClearCaches();
		try {
			if (m_user != null) {
				setGlobalMacro("##USERNAME##", StringUtils.SafeToString(m_user.get(USER_NAME_FIELD), ""));
				setGlobalMacro("##USERID##", m_user.GetObjectIdString());
			}
			if (m_company != null) {
				setGlobalMacro("##ENTID##", m_company.GetObjectIdString());
				if (StringUtils.IsEmptyString(m_strEntIdColl))
					m_strEntIdColl = m_company.GetObjectIdString();
				LoadCurrency();
				if (m_bCreateTriggers && m_company.GetNode("onlogon") != null)
					m_company.ExecuteNode("onlogon");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			RegisterError(-1, StringUtils.SafeToString(ex.getMessage(), ex.getClass().getName()));
		}
	}

	private void LoadCurrency() throws Exception {
		m_currency = null;
		if (GetCollectionNode(CURRENCY_COLLECTION) == null)
			return;
		Object idCurrency = m_company.GetRawPropertyValue("IDMONEDA");
		if (idCurrency == null)
			return;
		XoneDataCollection coll = GetCollection(CURRENCY_COLLECTION);
		if (coll != null)
			m_currency = coll.GetObject(coll.getIdFieldName(), idCurrency);
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getUser() {
		return m_user;
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getCompany() {
		return m_company;
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getCurrentCompany() {
		return m_company;
	}

	/**
	 * The company the user is logged into; the same as getCurrentCompany.
	 */
	public XoneDataObject getCurrentEnterprise() {
		return m_company;
	}

	@Override
	public Object getCurrency() {
		return m_currency;
	}

	@Override
	public String getUserIdColl() {
		return m_strUserIdColl;
	}

	@Override
	public void setUserIdColl(String value) {
		m_strUserIdColl = value;
	}

	@Override
	public void setEntIdColl(String value) {
		m_strEntIdColl = value;
	}

	@Override
	public String getEntIdColl() {
		return m_strEntIdColl;
	}

	/**
	 * The list of company ids that ##ENTIDCOLL## stands for.
	 */
	public String getIdColl() {
		return m_strEntIdColl;
	}

	@Override
	public void setEntIdOwner(String value) {
		m_strEntIdOwner = value;
	}

	@Override
	public String getEntIdOwner() {
		return m_strEntIdOwner;
	}

	@Override
	public void setEntIdLevel(String value) {
		m_strEntIdLevel = value;
	}

	@Override
	public String getEntIdLevel() {
		return m_strEntIdLevel;
	}

	/**
	 * Closes the connections, cancels running tasks and drops the user, the scripts and the
	 * caches.
	 */
	@Override
	public void TerminateApp() throws Exception {
		StopDebugging();
		synchronized (m_lstRunningThreads) {
			for (Object task : m_lstRunningThreads) {
				if (task instanceof android.os.AsyncTask)
					((android.os.AsyncTask<?, ?, ?>) task).cancel(true);
			}
			m_lstRunningThreads.clear();
		}
		m_lstOpenColls.clear();
		m_lstCollections.clear();
		for (XoneConnectionData conn : m_lstConnections.values())
			conn.Terminate();
		m_lstConnections.clear();
		if (m_mainConnection != null)
			m_mainConnection.Terminate();
		m_mainConnection = null;
		m_user = null;
		m_company = null;
		m_currency = null;
		m_strUserIdColl = null;
		m_stkValues.clear();
		m_lstIncludeScripts.clear();
		m_lstJsIncludes.clear();
		XOneJavascript.reset();
		ClearCaches();
		if (m_threadPool != null)
			m_threadPool.shutdown();
		m_threadPool = null;
	}

	/**
	 * Registers the error and marks the run as failed; scripts and screens read it from getError
	 * (for example "##EXITAPP##").
	 */
	public void FailWithMessage(int nCode, String strMessage) {
		RegisterError(nCode, strMessage);
		m_bBusy = false;
	}

	// ------------------------------------------------------------------------------------------
	// Errors
	// ------------------------------------------------------------------------------------------

	@Override
	@ScriptAllowed
	public XoneError getError() {
		return m_error;
	}

	@Override
	public void RegisterError(int Code, String Description) {
		m_error.setNumber(Code);
		m_error.setDescription(Description);
		Utils.DebugLog("XoneApplication", "Error " + Code + ": " + Description);
	}

	public void ClearError() {
		m_error.Clear();
	}

	@Override
	public String GetMessage(String Key, String Default) {
		return m_messages.GetMessage(Key, Default);
	}

	@Override
	public XoneMessageHolder getMessageHolder() {
		return m_messages;
	}

	// ------------------------------------------------------------------------------------------
	// Value stack
	// ------------------------------------------------------------------------------------------

	public void PushValue(Object Value) {
		synchronized (m_stkValues) {
			m_stkValues.push(Value);
		}
	}

	/**
	 * The value on top of the stack, or null when it is empty.
	 */
	@Override
	public Object PopValue() {
		synchronized (m_stkValues) {
			return m_stkValues.isEmpty() ? null : m_stkValues.pop();
		}
	}

	/**
	 * Whether the value on top of the stack is of that class.
	 */
	public boolean checkStackValueClass(Class<?> cls) {
		synchronized (m_stkValues) {
			return !m_stkValues.isEmpty() && cls != null && cls.isInstance(m_stkValues.peek());
		}
	}

	/**
	 * Registers the device for push messages of the sender; the callback gets an
	 * EventOnPushRegistered with the device's token (FrameworkPushRegisterAsyncTask).
	 */
	@ScriptAllowed
	public void registerPush(String SenderId, Function Callback) {
		CopyOnWriteArrayList<android.util.Pair<Function, ArrayList<Object>>> lstCallbacks = new CopyOnWriteArrayList<android.util.Pair<Function, ArrayList<Object>>>();
		lstCallbacks.add(new android.util.Pair<Function, ArrayList<Object>>(Callback, new ArrayList<Object>()));
		new FrameworkPushRegisterAsyncTask((IXoneAndroidApp) m_fileLoader, getApplicationName(), SenderId, lstCallbacks).run();
	}

	// ------------------------------------------------------------------------------------------
	// Macros, visual conditions and caches
	// ------------------------------------------------------------------------------------------

	/**
	 * A null value removes the macro.
	 */
	@Override
	public void setGlobalMacro(String name, String value) {
		if (StringUtils.IsEmptyString(name))
			return;
		if (value == null)
			m_lstGlobalMacros.remove(name);
		else
			m_lstGlobalMacros.put(name, value);
	}

	/**
	 * Replaces the global macros of the sentence, then the connection macros (##ENTID##,
	 * ##USERID##, ##PREF##, dates...) of the main connection.
	 */
	public String PrepareSqlString(String Sentence) throws Exception {
		if (Sentence == null || Sentence.indexOf("##") == -1)
			return Sentence;
		String str = Sentence;
		Enumeration<String> keys = m_lstGlobalMacros.keys();
		while (keys.hasMoreElements()) {
			String strKey = keys.nextElement();
			if (str.indexOf(strKey) != -1)
				str = StringUtils.Replace(str, strKey, m_lstGlobalMacros.get(strKey));
		}
		if (str.indexOf("##") != -1 && m_mainConnection != null)
			str = m_mainConnection.PrepareSqlString(str);
		return str;
	}

	/**
	 * The condition ("vertical", "horizontal"...) that evaluated attributes depend on. Changing it
	 * drops the property caches.
	 */
	@Override
	public void SetVisualConditions(String fichero, boolean isNull) {
		String strValue = isNull ? null : fichero;
		if (!TextUtils.equals(strValue, m_strVisualConditions)) {
			m_strVisualConditions = strValue;
			ClearCaches();
		}
	}

	public void ClearCaches() {
		m_lstCollPropCache.clear();
		m_lstNodePropCache.clear();
		m_lstCollUndefinedCache.clear();
		m_lstEvaluatedAttributes.clear();
	}

	public Hashtable<String, String> GetCollPropValueCache(String CollName) {
		if (CollName == null)
			return null;
		Hashtable<String, String> cache = m_lstCollPropCache.get(CollName);
		if (cache == null) {
			m_lstCollPropCache.putIfAbsent(CollName, new Hashtable<String, String>());
			cache = m_lstCollPropCache.get(CollName);
		}
		return cache;
	}

	public Hashtable<String, String> GetCollPropValueCache(String CollName, String NodeName, String ItemName) {
		if (CollName == null || NodeName == null)
			return null;
		String strKey = CollName + "\u0001" + NodeName + "\u0001" + StringUtils.SafeToString(ItemName, "");
		Hashtable<String, String> cache = m_lstNodePropCache.get(strKey);
		if (cache == null) {
			m_lstNodePropCache.putIfAbsent(strKey, new Hashtable<String, String>());
			cache = m_lstNodePropCache.get(strKey);
		}
		return cache;
	}

	public Set<String> GetCollPropUndefinedValues(String CollName) {
		if (CollName == null)
			return null;
		Set<String> cache = m_lstCollUndefinedCache.get(CollName);
		if (cache == null) {
			m_lstCollUndefinedCache.putIfAbsent(CollName, Collections.synchronizedSet(new HashSet<String>()));
			cache = m_lstCollUndefinedCache.get(CollName);
		}
		return cache;
	}

	public Hashtable<String, String> GetQualifyCache(String CollName) {
		if (CollName == null)
			return null;
		Hashtable<String, String> cache = m_lstQualifyCache.get(CollName);
		if (cache == null) {
			m_lstQualifyCache.putIfAbsent(CollName, new Hashtable<String, String>());
			cache = m_lstQualifyCache.get(CollName);
		}
		return cache;
	}

	/**
	 * The "field:attribute" keys of a collection whose values held macros when evaluated.
	 */
	public HashSet<String> getEvaluatedAttributes(String CollName) {
		if (CollName == null)
			return null;
		HashSet<String> lst = m_lstEvaluatedAttributes.get(CollName);
		if (lst == null) {
			m_lstEvaluatedAttributes.putIfAbsent(CollName, new HashSet<String>());
			lst = m_lstEvaluatedAttributes.get(CollName);
		}
		return lst;
	}

	public void addEvaluatedAttributesList(String CollName, String Key) {
		HashSet<String> lst = getEvaluatedAttributes(CollName);
		if (lst != null && Key != null) {
			synchronized (lst) {
				lst.add(Key);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Stylesheets
	// ------------------------------------------------------------------------------------------

	/**
	 * Loads the files of the "stylesheet" nodes of the mappings (attributes file and encoding).
	 */
	private void LoadStylesheets() {
		m_lstStylesheets.clear();
		if (m_configRoot == null)
			return;
		Vector<XmlNode> lstNodes = new Vector<XmlNode>();
		XmlNodeList lst = m_configRoot.SelectNodes("stylesheet");
		for (int i = 0; i < lst.count(); i++)
			lstNodes.add(lst.get(i));
		if (m_appNode != null) {
			lst = m_appNode.SelectNodes("stylesheet");
			for (int i = 0; i < lst.count(); i++)
				lstNodes.add(lst.get(i));
		}
		for (XmlNode node : lstNodes) {
			String strFile = node.getAttrValue("file");
			if (StringUtils.IsEmptyString(strFile))
				strFile = node.getAttrValue("href");
			if (StringUtils.IsEmptyString(strFile))
				continue;
			InputStream is = null;
			try {
				is = OpenAppFile(strFile);
				if (is == null)
					continue;
				XoneCssParser parser = new XoneCssParser();
				if (parser.LoadFile(is, node.getAttrValue("encoding")))
					m_lstStylesheets.add(parser);
			} catch (Exception ex) {
				ex.printStackTrace();
				RegisterError(-10030, "Cannot load stylesheet '" + strFile + "'. " + StringUtils.SafeToString(ex.getMessage(), ""));
			} finally {
				if (is != null)
					Utils.closeSafely(is);
			}
		}
	}

	public boolean hasStylesheets() {
		return m_lstStylesheets.size() > 0;
	}

	/**
	 * The first rule of that selector that holds the attribute, searching the stylesheets in the
	 * order of the mappings.
	 */
	public XoneCssRule FindStylesheetByClassName(String ClassName, String AttrName) {
		if (ClassName == null)
			return null;
		for (int i = 0; i < m_lstStylesheets.size(); i++) {
			XoneCssRule rule = m_lstStylesheets.get(i).getRuleBySelector(ClassName);
			if (rule != null && (AttrName == null || rule.contains(AttrName)))
				return rule;
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Paths and settings
	// ------------------------------------------------------------------------------------------

	@Override
	public String getAppPath() {
		return m_strAppPath;
	}

	@Override
	public void setAppPath(String value) {
		m_strAppPath = value == null ? "" : value;
	}

	@Override
	@ScriptAllowed
	public String getApplicationName() {
		return m_strApplicationName;
	}

	@Override
	public void setApplicationName(String name) {
		m_strApplicationName = name;
	}

	@Override
	public String GetApplicationId() {
		String str = getMasterDataValue("AppId");
		return StringUtils.IsEmptyString(str) ? m_strApplicationName : str;
	}

	@Override
	public void setFilesPath(String value) {
		m_strFilesPath = value;
	}

	@Override
	public void setSDCardPath(String value) {
		m_strSDCardPath = value;
	}

	/**
	 * The database file: the "DataBase" value of license.ini, else the file of the main
	 * "connection" node of the mappings, else gestion.db. Relative to the app path.
	 */
	@Override
	public String getDataBasePath() {
		if (!StringUtils.IsEmptyString(m_strDataBasePath))
			return m_strDataBasePath;
		XmlNode node = GetMainConnectionNode();
		if (node != null) {
			String str = node.getAttrValue("connstring");
			if (!StringUtils.IsEmptyString(str)) {
				if (str.toLowerCase().startsWith("sqlite:"))
					str = str.substring(7);
				return str;
			}
		}
		return DEFAULT_DATABASE;
	}

	@Override
	public String CompeteFilename(String path) {
		if (path == null)
			return null;
		if (path.startsWith("/"))
			return path;
		String str = path;
		if (str.startsWith("./"))
			str = str.substring(2);
		else if (str.startsWith("../"))
			str = str.substring(3);
		return Utils.fixPath(m_strAppPath, false) + str;
	}

	@Override
	public String getDatemask() {
		return m_strDatemask;
	}

	@Override
	public void setDatemask(String value) {
		m_strDatemask = value;
	}

	/**
	 * The order of day, month and year in the device's short date format: "dmy", "mdy" or "ymd".
	 */
	public String getSysDatemask() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		if (df instanceof SimpleDateFormat) {
			String strPattern = ((SimpleDateFormat) df).toPattern().toLowerCase();
			int nDay = strPattern.indexOf('d');
			int nMonth = strPattern.indexOf('m');
			int nYear = strPattern.indexOf('y');
			if (nDay >= 0 && nMonth >= 0 && nYear >= 0) {
				if (nYear < nMonth && nYear < nDay)
					return "ymd";
				if (nMonth < nDay)
					return "mdy";
			}
		}
		return "dmy";
	}

	/**
	 * The name of a week day, 1 being Sunday, in the device's language.
	 */
	public String GetWeekDayName(int nDay) {
		String[] lstDays = new DateFormatSymbols().getWeekdays();
		if (nDay < Calendar.SUNDAY || nDay > Calendar.SATURDAY)
			return "";
		return lstDays[nDay];
	}

	@Override
	public String DevelopObjectValue(Object pObject, String field) {
		return m_developer.DevelopObjectValue(pObject, StringUtils.IsEmptyString(field) ? m_strDatemask : field, false);
	}

	@Override
	public void setObjectPrefix(String prefix) {
		m_strObjectPrefix = prefix;
		if (m_mainConnection != null && !StringUtils.IsEmptyString(prefix))
			m_mainConnection.setPrefix(prefix);
	}

	@Override
	public void setIsEncrypt(boolean encrypt) {
		m_bEncryptFiles = encrypt;
	}

	@Override
	public boolean isEncryptFiles() {
		return m_bEncryptFiles;
	}

	@Override
	public boolean getPushExit() {
		return m_bPushExit;
	}

	@Override
	public void setPushExit(boolean value) {
		m_bPushExit = value;
	}

	@Override
	public boolean isDebugMode() {
		return m_bDebugMode || m_bDebugging;
	}

	@Override
	public boolean isbusy() {
		return m_bBusy;
	}

	@Override
	public void setisbusy(boolean busy) {
		m_bBusy = busy;
	}

	@Override
	public boolean isCharWidthCompatiblity() {
		return m_bCharWidthCompatibility;
	}

	@Override
	public void setCharWidthCompatiblity(boolean compatible) {
		m_bCharWidthCompatibility = compatible;
	}

	@Override
	public boolean isReplicaDebugMode() {
		return m_bReplicaDebugMode;
	}

	@Override
	public void setReplicaDebugMode(boolean replicaDebugMode) {
		m_bReplicaDebugMode = replicaDebugMode;
	}

	@Override
	public void setTabsMode(int mode) {
		m_nTabsMode = mode;
	}

	public int getTabsMode() {
		return m_nTabsMode;
	}

	/**
	 * The "FileDownloadUrl" of license.ini.
	 */
	@Override
	public String getDownloadFileURL() {
		return getMasterDataValue("FileDownloadUrl");
	}

	@Override
	public String getDefaultScriptLanguage() {
		return m_strDefaultLanguage;
	}

	public String getPlatform() {
		return m_strPlatform;
	}

	public boolean getSelectiveReplication() {
		return m_bSelectiveReplication;
	}

	@Override
	public synchronized ThreadPoolExecutor getThreadPool() {
		if (m_threadPool == null || m_threadPool.isShutdown()) {
			int nThreads = Math.max(2, Runtime.getRuntime().availableProcessors());
			m_threadPool = new ThreadPoolExecutor(nThreads, nThreads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return m_threadPool;
	}

	@Override
	public synchronized void setThreadPool(ThreadPoolExecutor mMainPool) {
		m_threadPool = mMainPool;
	}

	/**
	 * The Android context: the one given, else the application's.
	 */
	public Context currentContext() {
		if (m_context == null && m_fileLoader instanceof IXoneAndroidApp)
			m_context = ((IXoneAndroidApp) m_fileLoader).getApplicationContext();
		if (m_context == null && m_fileLoader instanceof Context)
			m_context = (Context) m_fileLoader;
		return m_context;
	}

	/**
	 * The Android context the JavaScript engine is given; it must be the IXoneAndroidApp.
	 */
	private Context getJavascriptContext() {
		if (m_fileLoader instanceof Context && m_fileLoader instanceof IXoneAndroidApp)
			return (Context) m_fileLoader;
		return currentContext();
	}

	/**
	 * Writes a line of the console (SQL of debugged collections, script output).
	 */
	public void WriteConsoleString(String Text) {
		Utils.DebugLog("XoneConsole", StringUtils.SafeToString(Text, ""));
	}

	// ------------------------------------------------------------------------------------------
	// User interface
	// ------------------------------------------------------------------------------------------

	@Override
	public void setUserInterface(Object pUserInterface) throws Exception {
		m_userInterface = pUserInterface;
	}

	@Override
	@ScriptAllowed
	public Object getUserInterface() {
		return m_userInterface;
	}

	/**
	 * Shows a message box through the user interface. False when the user answered No (7) or
	 * Cancel (2).
	 */
	public boolean DoMessageBox(String Message, String Caption, long Options) {
		Object result = null;
		Object ui = m_userInterface;
		try {
			if (ui instanceof XoneUserInterface)
				result = ((XoneUserInterface) ui).MessageBox(Message, Caption, (int) Options);
			else if (ui instanceof IRuntimeObject)
				result = ((IRuntimeObject) ui).Invoke("MsgBox", 0, new Object[] { Message, Caption, Long.valueOf(Options) });
			else
				WriteConsoleString(Caption + ": " + Message);
		} catch (Exception e) {
			RegisterError(-1, e.getMessage());
			return false;
		}
		if (result != null && ObjUtils.IsNumeric(result)) {
			int n = NumberUtils.SafeToInt(result);
			return n != 7 && n != 2;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Class names, open collections, running tasks
	// ------------------------------------------------------------------------------------------

	/**
	 * The class of the objects of a prog id: "XoneUser" for users, "XoneCompany" for companies,
	 * "XoneDataObject" otherwise.
	 */
	public String GetClassName(String ProgId) {
		if (StringUtils.IsEmptyString(ProgId))
			return "XoneDataObject";
		String str = ProgId.trim().toLowerCase();
		int n = str.lastIndexOf('.');
		if (n >= 0)
			str = str.substring(n + 1);
		if (str.equals("user") || str.equals("xoneuser") || str.equals("usuario"))
			return "XoneUser";
		if (str.equals("company") || str.equals("xonecompany") || str.equals("empresa"))
			return "XoneCompany";
		return "XoneDataObject";
	}

	public String CheckClassName(String ClassName) {
		if (StringUtils.IsEmptyString(ClassName))
			return "XoneDataObject";
		if (ClassName.equalsIgnoreCase("XoneUser") || ClassName.equalsIgnoreCase("XoneCompany") || ClassName.equalsIgnoreCase("XoneDataObject"))
			return ClassName;
		return GetClassName(ClassName);
	}

	public void AddOpenColl(XoneDataCollection Coll) {
		if (Coll != null && !m_lstOpenColls.contains(Coll))
			m_lstOpenColls.add(Coll);
	}

	public void RemoveOpenColl(XoneDataCollection Coll) {
		m_lstOpenColls.remove(Coll);
	}

	public void addToRunningThreads(ExecuteNodeAsyncTask task) {
		addRunningTask(task);
	}

	public void addToRunningThreads(EventCallbackAsyncTask task) {
		addRunningTask(task);
	}

	public void removeFromRunningThreads(ExecuteNodeAsyncTask task) {
		removeRunningTask(task);
	}

	public void removeFromRunningThreads(EventCallbackAsyncTask task) {
		removeRunningTask(task);
	}

	private void addRunningTask(Object task) {
		synchronized (m_lstRunningThreads) {
			if (task != null && !m_lstRunningThreads.contains(task))
				m_lstRunningThreads.add(task);
		}
	}

	private void removeRunningTask(Object task) {
		synchronized (m_lstRunningThreads) {
			m_lstRunningThreads.remove(task);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Field evaluation
	// ------------------------------------------------------------------------------------------

	public Object getEvalNotifier() {
		return m_evalNotifier;
	}

	/**
	 * Hands an "ext.[field]" formula of the object to the evaluation notifier; true when it took
	 * it.
	 */
	public boolean PostFieldEvaluation(XoneDataObject Object, String FieldName) throws Exception {
		if (m_evalNotifier instanceof IRuntimeObject) {
			Object res = ((IRuntimeObject) m_evalNotifier).Invoke("PostFieldEvaluation", 0, new Object[] { Object, FieldName });
			return res != null && StringUtils.ParseBoolValue(StringUtils.SafeToString(res), false);
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Scripting host (IScriptRuntime)
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean IsScriptExecute() {
		return m_nScriptsRunning.get() > 0;
	}

	/**
	 * The scripting context of the script running in this thread, or the application's own.
	 */
	public XoneScriptingContext getCurrentContext() {
		Stack<XoneScriptingContext> stk = m_stkContexts.get();
		if (stk != null && !stk.isEmpty())
			return stk.peek();
		synchronized (this) {
			if (m_defaultContext == null)
				m_defaultContext = NewScriptingContext();
		}
		return m_defaultContext;
	}

	private XoneScriptingContext NewScriptingContext() {
		XoneScriptingContext ctx = new XoneScriptingContext(this);
		// The global scope is built again now that the context holds the message holder
		ctx.Clear();
		return ctx;
	}

	private ScriptContext getCurrentScriptContext() {
		Stack<ScriptContext> stk = m_stkScriptContexts.get();
		return (stk != null && !stk.isEmpty()) ? stk.peek() : null;
	}

	@Override
	public IRuntimeScope getCurrentScope() {
		return getCurrentContext().getCurrentScope();
	}

	public IRuntimeScope getScope() {
		return getCurrentScope();
	}

	@Override
	public int getCurrentCodeLine() {
		return getCurrentContext().getCurrentCodeLine();
	}

	@Override
	public void setCurrentCodeLine(int value) {
		getCurrentContext().setCurrentCodeLine(value);
		if (m_debugContext != null)
			m_debugContext.setCurrentCodeLine(value);
	}

	@Override
	public void EnterScope(IRuntimeObject Item) {
		getCurrentContext().EnterScope(Item);
	}

	@Override
	public void LeaveScope() throws Exception {
		getCurrentContext().LeaveScope();
	}

	@Override
	public void AddVariable(String VarName, int[] Dimensions) throws XoneScriptException {
		XoneVBSVariable var = new XoneVBSVariable(VarName, Dimensions, this);
		getCurrentContext().SetNamedItem(var);
	}

	/**
	 * Looks a name up in the current scope, the global scope, the built-in functions and
	 * operators, the Functions and Subs of the script, its includes and the app's includes, and
	 * (to read) the reserved objects of the object factory.
	 */
	@Override
	public IRuntimeObject GetNamedItem(String ObjectName, int Purpose) throws XoneScriptException {
		if (ObjectName == null)
			return null;
		XoneScriptingContext ctx = getCurrentContext();
		IRuntimeScope scope = ctx.getCurrentScope();
		IRuntimeObject item = scope.GetNamedItem(ObjectName, Purpose);
		if (item != null)
			return item;
		IRuntimeScope global = ctx.getGlobalScope();
		if (global != scope) {
			item = global.GetNamedItem(ObjectName, Purpose);
			if (item != null)
				return item;
		}
		if (m_runtimeFunctions.isRuntimeFunction(ObjectName))
			return m_runtimeFunctions;

		ExecuteItem fn = FindFunction(ctx.getCurrentScript(), ObjectName);
		if (fn == null) {
			ScriptContext sc = getCurrentScriptContext();
			if (sc != null) {
				for (VbsScript inc : sc.getLocalIncludes()) {
					fn = FindFunction(inc, ObjectName);
					if (fn != null)
						break;
				}
			}
		}
		if (fn == null) {
			synchronized (m_lstIncludeScripts) {
				for (VbsScript inc : m_lstIncludeScripts.values()) {
					fn = FindFunction(inc, ObjectName);
					if (fn != null)
						break;
				}
			}
		}
		if (fn != null)
			return new XoneVBSUserFunction(ObjectName, fn, this);
		// Last, the reserved objects of the object factory (SystemSettings, DeviceInfo, payment...)
		if (Purpose == ItemPurpose.ITEM_PURPOSE_EVAL && m_objectFactory != null)
			return m_objectFactory.GetReservedObject(ObjectName);
		return null;
	}

	private static ExecuteItem FindFunction(VbsScript Script, String Name) {
		if (Script == null)
			return null;
		Vector<ExecuteItem> lst = Script.getFunctions();
		for (int i = 0; i < lst.size(); i++) {
			ExecuteItem item = lst.elementAt(i);
			if (item instanceof VbsDefFuncSub && Name.equalsIgnoreCase(((VbsDefFuncSub) item).getName()))
				return item;
		}
		return null;
	}

	@Override
	public IXoneObjectFactory getObjectFactory() {
		return m_objectFactory;
	}

	@Override
	public XoneApplication getLocale() {
		return this;
	}

	/**
	 * Runs a script in its language ("vbscript" or "javascript"). Errors are registered (getError)
	 * and give false.
	 */
	public boolean RunScript(String ScriptName, String Language, String ScriptText, ScriptContext Context) throws Exception {
		String strLang = StringUtils.IsEmptyString(Language) ? m_strDefaultLanguage : Language.toLowerCase();
		if (ScriptText == null)
			return true;
		m_nScriptsRunning.incrementAndGet();
		try {
			if (strLang.equals("javascript") || strLang.equals("js"))
				return RunJavascript(ScriptName, ScriptText, Context);
			if (strLang.equals("vbscript") || strLang.equals("vbs"))
				return RunVbscript(ScriptName, ScriptText, Context);
			RegisterError(-10050, m_messages.GetMessage("SYS_MSG_APP_UNKNOWNLANG", "Unknown script language '{0}'").replace("{0}", strLang));
			return false;
		} finally {
			m_nScriptsRunning.decrementAndGet();
		}
	}

	/**
	 * Calls a JavaScript function (a callback) with the arguments given.
	 */
	public boolean RunScript(String ScriptName, Function ScriptFunction, ScriptContext Context, Object... Arguments) throws Exception {
		if (ScriptFunction == null)
			return false;
		m_nScriptsRunning.incrementAndGet();
		try {
			XOneJavascript.run(getJavascriptContext(), ScriptFunction, BuildJavascriptParams(Context), Arguments);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			RegisterError(-1, StringUtils.SafeToString(ex.getMessage(), ex.getClass().getName()));
			return false;
		} finally {
			m_nScriptsRunning.decrementAndGet();
		}
	}

	private boolean RunVbscript(String ScriptName, String ScriptText, ScriptContext Context) throws Exception {
		XoneScriptingContext ctx = NewScriptingContext();
		Stack<XoneScriptingContext> stk = m_stkContexts.get();
		if (stk == null) {
			stk = new Stack<XoneScriptingContext>();
			m_stkContexts.set(stk);
		}
		Stack<ScriptContext> stkSc = m_stkScriptContexts.get();
		if (stkSc == null) {
			stkSc = new Stack<ScriptContext>();
			m_stkScriptContexts.set(stkSc);
		}
		stk.push(ctx);
		stkSc.push(Context);
		try {
			try {
				if (!ctx.ParseScript(StringUtils.SafeToString(ScriptName, "XoneScript"), ScriptText)) {
					RegisterError(-1, m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR", "VBS Parser Error. The script could not be parsed."));
					return false;
				}
			} catch (XoneScriptException se) {
				RegisterError(se.getCode(), FormatScriptError(ScriptName, se.getMessage(), se.getLine()));
				return false;
			}
			SetScriptObjects(ctx.getGlobalScope(), Context);
			try {
				// Statements outside Functions and Subs of the includes run first
				if (Context != null) {
					for (VbsScript inc : Context.getLocalIncludes()) {
						ctx.getGlobalScope().setCurrentScript(inc);
						inc.Execute(this);
					}
				}
				ctx.getGlobalScope().setCurrentScript(ctx.getCurrentScript());
				ctx.Execute();
			} catch (XoneScriptException se) {
				RegisterError(se.getCode(), FormatScriptError(ScriptName, se.getMessage(), se.getLine()));
				return false;
			} catch (Exception ex) {
				ex.printStackTrace();
				String str = StringUtils.SafeToString(ex.getMessage(), ex.getClass().getName());
				RegisterError(-1, FormatScriptError(ScriptName, str, ctx.getCurrentCodeLine()));
				return false;
			}
			return true;
		} finally {
			stk.pop();
			stkSc.pop();
		}
	}

	private String FormatScriptError(String ScriptName, String Message, int Line) {
		StringBuilder sb = new StringBuilder(StringUtils.SafeToString(Message, ""));
		if (Line >= 0) {
			sb.append(" (");
			if (!StringUtils.IsEmptyString(ScriptName)) {
				sb.append(ScriptName);
				sb.append(", ");
			}
			sb.append("line ");
			sb.append(Line + 1);
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * The objects a VBScript sees by name: the host object or collection (this, self), its
	 * collection, the application's user interface (ui), the user and company, the error object
	 * (err) and the parameters of the call.
	 */
	private void SetScriptObjects(IRuntimeScope Scope, ScriptContext Context) throws Exception {
		if (Context != null) {
			IRuntimeObject host = Context.getObjectHost() != null ? Context.getObjectHost() : Context.getCollectionHost();
			if (host != null) {
				Scope.SetNamedItem("this", host);
				Scope.SetNamedItem("self", host);
			}
			if (Context.getObjectHost() != null && Context.getObjectHost().getOwnerCollection() != null)
				Scope.SetNamedItem("thiscoll", Context.getObjectHost().getOwnerCollection());
			Hashtable<String, Object> lstParams = Context.GetParams();
			if (lstParams != null) {
				for (Map.Entry<String, Object> entry : lstParams.entrySet()) {
					Object value = entry.getValue();
					if (value instanceof IRuntimeObject) {
						Scope.SetNamedItem(entry.getKey(), (IRuntimeObject) value);
					} else {
						XoneVBSVariable var = new XoneVBSVariable(entry.getKey(), null, this);
						var.AssignValue(value);
						Scope.SetNamedItem(var);
					}
				}
			}
		}
		if (m_userInterface instanceof IRuntimeObject)
			Scope.SetNamedItem("ui", (IRuntimeObject) m_userInterface);
		if (m_user != null)
			Scope.SetNamedItem("user", m_user);
		if (m_company != null)
			Scope.SetNamedItem("company", m_company);
		Scope.SetNamedItem("err", m_error);
	}

	private boolean RunJavascript(String ScriptName, String ScriptText, ScriptContext Context) throws Exception {
		try {
			XOneJavascript.run(getJavascriptContext(), ScriptName, ScriptText, BuildJavascriptParams(Context), m_lstJsIncludes);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			RegisterError(-1, StringUtils.SafeToString(ex.getMessage(), ex.getClass().getName()));
			return false;
		}
	}

	/**
	 * The globals of a JavaScript run: self (the host), appData, ui, user, company, err and the
	 * parameters of the call.
	 */
	private Map<String, Object> BuildJavascriptParams(ScriptContext Context) {
		Hashtable<String, Object> lst = new Hashtable<String, Object>();
		lst.put(Utils.APP_DATA, this);
		if (m_userInterface != null)
			lst.put("ui", m_userInterface);
		if (m_user != null)
			lst.put("user", m_user);
		if (m_company != null)
			lst.put("company", m_company);
		lst.put("err", m_error);
		if (Context != null) {
			Object host = Context.getObjectHost() != null ? Context.getObjectHost() : Context.getCollectionHost();
			if (host != null)
				lst.put("self", host);
			Hashtable<String, Object> lstParams = Context.GetParams();
			if (lstParams != null)
				lst.putAll(lstParams);
		}
		return lst;
	}

	/**
	 * Parses a VBScript include file of the app once and keeps it, so its Functions and Subs are
	 * seen by every script. Null (and an error) when it can't be read or parsed.
	 */
	public VbsScript LoadIncludeFile(String FileName, String ModuleName, String Language, String Encoding) throws Exception {
		if (StringUtils.IsEmptyString(FileName))
			return null;
		String strLang = StringUtils.SafeToString(Language, "vbscript").toLowerCase();
		if (!strLang.equals("vbscript") && !strLang.equals("vbs"))
			throw new XoneFailException(-10051, m_messages.GetMessage("SYS_MSG_APP_INCLUDELANG", "Include files of language '{0}' are not VBScript").replace("{0}", strLang));
		String strKey = FileName.toLowerCase();
		VbsScript script = m_lstIncludeScripts.get(strKey);
		if (script != null)
			return script;

		String strText = ReadAppTextFile(FileName, Encoding);
		if (strText == null) {
			RegisterError(-10052, m_messages.GetMessage("SYS_MSG_APP_INCLUDENOTFOUND", "Include file '{0}' not found").replace("{0}", FileName));
			return null;
		}
		VbsFScript parser = new VbsFScript(StringUtils.IsEmptyString(ModuleName) ? FileName : ModuleName, m_messages);
		parser.AddLines(strText);
		try {
			script = parser.RunCode();
		} catch (XoneScriptException se) {
			RegisterError(se.getCode(), FormatScriptError(FileName, se.getMessage(), se.getLine()));
			return null;
		}
		if (script != null)
			m_lstIncludeScripts.put(strKey, script);
		return script;
	}

	/**
	 * Evaluates a JavaScript include file of the app once in the global JavaScript scope.
	 */
	public boolean LoadJavascriptIncludeFile(String FileName, String Encoding, ScriptContext Context) throws Exception {
		if (StringUtils.IsEmptyString(FileName))
			return false;
		String strKey = FileName.toLowerCase();
		if (m_lstJsIncludes.containsKey(strKey))
			return true;
		String strPath = m_fileLoader == null ? null : m_fileLoader.getIncludeFilePath(currentContext(), FileName);
		if (StringUtils.IsEmptyString(strPath)) {
			RegisterError(-10052, m_messages.GetMessage("SYS_MSG_APP_INCLUDENOTFOUND", "Include file '{0}' not found").replace("{0}", FileName));
			return false;
		}
		JavascriptIncludeFile inc = new JavascriptIncludeFile(new File(strPath), StringUtils.IsEmptyString(Encoding) ? "ISO-8859-1" : Encoding);
		XOneJavascript.evalIncludeFiles(getJavascriptContext(), BuildJavascriptParams(Context), inc);
		m_lstJsIncludes.put(strKey, inc);
		return true;
	}

	private InputStream OpenAppFile(String FileName) throws Exception {
		String strPath = null;
		if (m_fileLoader != null)
			strPath = m_fileLoader.getIncludeFilePath(currentContext(), FileName);
		if (StringUtils.IsEmptyString(strPath)) {
			File f = new File(CompeteFilename(FileName));
			if (!f.isFile())
				return null;
			strPath = f.getAbsolutePath();
		}
		return new FileInputStream(strPath);
	}

	private String ReadAppTextFile(String FileName, String Encoding) throws Exception {
		InputStream is = OpenAppFile(FileName);
		if (is == null)
			return null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;)
				bo.write(buf, 0, n);
			try {
				return bo.toString(StringUtils.IsEmptyString(Encoding) ? "ISO-8859-1" : Encoding);
			} catch (UnsupportedEncodingException ex) {
				return bo.toString("ISO-8859-1");
			}
		} finally {
			Utils.closeSafely(is);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Type information of the script objects
	// ------------------------------------------------------------------------------------------

	/**
	 * The member of a script object type (XoneDataObject, XoneDataCollection, XoneError), or null.
	 */
	public IRuntimeTypeInfo GetTypeInfo(String TypeName, String ElementName) {
		if (TypeName == null || ElementName == null)
			return null;
		Hashtable<String, IRuntimeTypeInfo> lst = m_lstTypeInfo.get(TypeName.toLowerCase());
		return lst == null ? null : lst.get(ElementName.toLowerCase());
	}

	/**
	 * Each entry is name:kind:required:optional, kind F for functions and P for properties.
	 */
	private void CreateTypeInfoData() {
		AddTypeInfo("XoneDataObject", new String[] {
				"clearallvariables:F:0:0", "clone:F:0:1", "contents:F:1:0", "contentscount:P:0:0", "dirty:P:0:0",
				"idfieldname:P:0:0", "ownerapp:P:0:0", "ownercollection:P:0:0", "create:F:0:16", "deleteobject:F:0:0",
				"executenode:F:1:16", "fieldpropertyvalue:P:2:0", "invokemethod:F:1:16", "item:P:1:0", "olditem:P:1:0",
				"loadall:F:0:0", "objectitem:F:1:0", "objectindex:P:0:0", "propertygroup:F:1:0", "propertytitle:F:1:0",
				"refresh:F:0:1", "save:F:0:0", "setownercoll:F:1:0", "variables:P:1:0", "bind:F:1:3", "loadfromjson:F:1:1" });
		AddTypeInfo("XoneDataCollection", new String[] {
				"additem:F:1:1", "browsedeleteall:F:0:0", "browsedeletewithnorules:F:0:0", "clear:F:0:0",
				"collpropertyvalue:F:1:0", "createclone:F:0:0", "createobject:F:0:1", "currentitem:P:0:0",
				"deleteall:F:0:0", "deleteitem:F:1:0", "executesqlstring:F:1:0", "getproperties:F:0:0",
				"getxmlnode:F:0:0", "generaterowid:F:0:0", "group:F:1:1", "item:P:1:0", "loadall:F:0:0",
				"lock:F:0:0", "unlock:F:0:0", "endbrowse:F:0:0", "findobject:F:1:0", "macro:P:1:0", "movefirst:F:0:0",
				"movelast:F:0:0", "movenext:F:0:0", "moveprevious:F:0:0", "objectindex:F:1:0", "propertyname:F:1:0",
				"propertytitle:F:1:0", "propertygroup:F:1:0", "proptype:F:1:0", "propvisibility:F:1:0",
				"removeitem:F:1:0", "reload:F:0:1", "saveall:F:0:0", "startbrowse:F:0:2", "setcnnstring:F:1:0",
				"variables:P:1:0", "varianttostring:F:1:1", "loadfromjson:F:1:1", "filter:P:0:0", "linkfilter:P:0:0",
				"developedfilter:P:0:0", "developedlinkfilter:P:0:0", "sort:P:0:0", "accessstring:P:0:0",
				"developedaccessstring:P:0:0", "ownerobject:P:0:0", "count:P:0:0", "browselength:P:0:0", "full:P:0:0",
				"groupcount:P:0:0", "idfieldname:P:0:0", "idoutcurrency:P:0:0", "isbrowsing:P:0:0", "islocked:P:0:0",
				"macrocount:P:0:0", "multiplekey:P:0:0", "name:P:0:0", "ownerapp:P:0:0", "propertycount:P:0:0",
				"stringkey:P:0:0", "updateidfieldname:P:0:0" });
		AddTypeInfo("XoneError", new String[] { "number:P:0:0", "description:P:0:0", "failedsql:P:0:0", "clear:F:0:0" });
	}

	private void AddTypeInfo(String TypeName, String[] Members) {
		Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<String, IRuntimeTypeInfo>();
		for (String strMember : Members) {
			String[] parts = strMember.split(":");
			XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder(parts[0],
					parts[1].equals("P") ? RuntimeTypeInfoType.RTTI_PROPERTY : RuntimeTypeInfoType.RTTI_FUNCTION);
			int nRequired = Integer.parseInt(parts[2]);
			int nOptional = Integer.parseInt(parts[3]);
			for (int i = 0; i < nRequired; i++)
				ti.AddParam("Param" + (i + 1), 1, false);
			for (int i = 0; i < nOptional; i++)
				ti.AddParam("Param" + (nRequired + i + 1), 1, true);
			lst.put(parts[0], ti);
		}
		m_lstTypeInfo.put(TypeName.toLowerCase(), lst);
	}

	// ------------------------------------------------------------------------------------------
	// Debugging (IXoneDebuggingHost, IDebugger)
	// ------------------------------------------------------------------------------------------

	public static final int DEBUG_CMD_ADD_BREAKPOINT = 1;
	public static final int DEBUG_CMD_REMOVE_BREAKPOINT = 2;
	public static final int DEBUG_CMD_BREAK = 3;
	public static final int DEBUG_CMD_CONTINUE = 4;
	public static final int DEBUG_CMD_STEP = 5;
	public static final int DEBUG_CMD_STOP = 6;
	public static final int DEBUG_CMD_STATE = 7;

	@Override
	public boolean StartDebugging() {
		if (m_debugContext == null)
			m_debugContext = new XoneDebugContext();
		m_debugContext.Activate();
		m_bDebugging = true;
		return true;
	}

	@Override
	public boolean StopDebugging() {
		if (m_debugContext != null) {
			m_debugContext.setStopDebugging(true);
			m_debugContext.setBreakPending(false);
			m_debugContext.setBreakOnNextInstruction(false);
			m_debugContext.Deactivate();
		}
		m_bDebugging = false;
		m_lstBreakpoints.clear();
		return true;
	}

	/**
	 * Commands: 1/2 add/remove the breakpoint "module:line", 3 break, 4 continue, 5 step, 6 stop,
	 * 7 state. The reply is "OK", "ERR" or, for the state, "module:line:pending".
	 */
	@Override
	public byte[] ProcessDebuggingCommand(int commandId, byte[] debuggingCommand) {
		String strArg = debuggingCommand == null ? "" : new String(debuggingCommand).trim();
		String strReply = "OK";
		if (!m_bDebugging && commandId != DEBUG_CMD_STATE)
			return "ERR".getBytes();
		switch (commandId) {
			case DEBUG_CMD_ADD_BREAKPOINT:
				if (strArg.lastIndexOf(':') <= 0)
					strReply = "ERR";
				else
					m_lstBreakpoints.add(strArg.toLowerCase());
				break;
			case DEBUG_CMD_REMOVE_BREAKPOINT:
				m_lstBreakpoints.remove(strArg.toLowerCase());
				break;
			case DEBUG_CMD_BREAK:
				m_debugContext.setBreakRequested(true);
				Break(false);
				break;
			case DEBUG_CMD_CONTINUE:
				m_debugContext.setBreakOnNextInstruction(false);
				m_debugContext.setBreakPending(false);
				break;
			case DEBUG_CMD_STEP:
				m_debugContext.setBreakOnNextInstruction(true);
				m_debugContext.setBreakPending(false);
				break;
			case DEBUG_CMD_STOP:
				StopDebugging();
				break;
			case DEBUG_CMD_STATE:
				strReply = m_debugContext == null ? "::false"
						: StringUtils.SafeToString(m_debugContext.getCurrentModuleName(), "") + ":" + m_debugContext.getCurrentCodeLine() + ":" + m_debugContext.getBreakPending();
				break;
			default:
				strReply = "ERR";
		}
		return strReply.getBytes();
	}

	@Override
	public boolean SyncExecution() {
		return m_debugContext != null && m_debugContext.getWaitSync();
	}

	@Override
	public IXoneDebugContext getDebugContext() {
		return m_debugContext;
	}

	/**
	 * The debugger of the scripts: this application while debugging, else none.
	 */
	@Override
	public IDebugger getDebugger() {
		return m_bDebugging ? this : null;
	}

	@Override
	public boolean CheckBreakpoint(String ModuleName, int CodeLine) {
		if (!m_bDebugging || ModuleName == null)
			return false;
		if (m_debugContext.getBreakOnNextInstruction())
			return true;
		return m_lstBreakpoints.contains(ModuleName.toLowerCase() + ":" + (CodeLine + 1));
	}

	@Override
	public void Break(boolean PropagateBreak) {
		if (m_debugContext == null)
			return;
		m_debugContext.setPropagateBreak(PropagateBreak);
		m_debugContext.setBreakOnNextInstruction(false);
		m_debugContext.setBreakPending(true);
	}

	@Override
	public boolean getBreakPending() {
		return m_debugContext != null && m_debugContext.getBreakPending();
	}

	@Override
	public boolean getPropagateBreak() {
		return m_debugContext != null && m_debugContext.getPropagateBreak();
	}

	@Override
	public void InstructionReady() {
		if (m_debugContext != null) {
			m_debugContext.setInstructionCompleted(false);
			m_debugContext.setInstructionReady(true);
			XoneScriptingContext ctx = getCurrentContext();
			if (ctx.getCurrentScript() != null)
				m_debugContext.setCurrentModuleName(ctx.getCurrentScript().getModuleName());
			m_debugContext.setCurrentCodeLine(ctx.getCurrentCodeLine());
		}
	}

	@Override
	public void InstructionCompleted() {
		if (m_debugContext != null) {
			m_debugContext.setInstructionReady(false);
			m_debugContext.setInstructionCompleted(true);
		}
	}

	@Override
	public void ScopeChanged() {
		if (m_debugContext != null)
			m_debugContext.setCodeChanged(true);
	}

	@Override
	public Object getCurrentBlock() {
		return m_debugContext == null ? null : m_debugContext.m_currentBlock;
	}

	@Override
	public void setCurrentBlock(Object value) {
		if (m_debugContext != null)
			m_debugContext.m_currentBlock = value;
	}

	/**
	 * State of the debugger of this application.
	 */
	private static class XoneDebugContext implements IXoneDebugContext {
		private volatile int m_nCurrentCodeLine = -1;
		private volatile boolean m_bBreakOnNextInstruction;
		private volatile boolean m_bCodeChanged;
		private volatile boolean m_bPropagateBreak;
		private volatile int m_nState;
		private volatile boolean m_bStopDebugging;
		private volatile boolean m_bBreakRequested;
		private volatile boolean m_bBreakPending;
		private final Stack<String> m_stkModuleNames = new Stack<String>();
		private volatile boolean m_bInstructionCompleted;
		private volatile boolean m_bInstructionReady;
		private volatile boolean m_bWaitSync;
		private volatile boolean m_bActive;
		private final Thread m_mainThread = Thread.currentThread();
		volatile Object m_currentBlock;

		@Override
		public void setCurrentCodeLine(int currentCodeLine) { m_nCurrentCodeLine = currentCodeLine; }
		@Override
		public int getCurrentCodeLine() { return m_nCurrentCodeLine; }
		@Override
		public boolean getBreakOnNextInstruction() { return m_bBreakOnNextInstruction; }
		@Override
		public void setBreakOnNextInstruction(boolean breakOnNextInstruction) { m_bBreakOnNextInstruction = breakOnNextInstruction; }
		@Override
		public boolean getCodeChanged() { return m_bCodeChanged; }
		@Override
		public void setCodeChanged(boolean codeChanged) { m_bCodeChanged = codeChanged; }
		@Override
		public boolean getPropagateBreak() { return m_bPropagateBreak; }
		@Override
		public int getState() { return m_nState; }
		@Override
		public void setState(int state) { m_nState = state; }
		@Override
		public boolean getStopDebugging() { return m_bStopDebugging; }
		@Override
		public boolean getBreakRequested() { return m_bBreakRequested; }
		@Override
		public void setBreakRequested(boolean bRequested) { m_bBreakRequested = bRequested; }
		@Override
		public boolean getBreakPending() { return m_bBreakPending; }
		@Override
		public void setBreakPending(boolean bPending) { m_bBreakPending = bPending; }
		@Override
		public synchronized String getCurrentModuleName() { return m_stkModuleNames.isEmpty() ? null : m_stkModuleNames.peek(); }
		@Override
		public synchronized void setCurrentModuleName(String currentModuleName) {
			if (!m_stkModuleNames.isEmpty() && TextUtils.equals(m_stkModuleNames.peek(), currentModuleName))
				return;
			m_stkModuleNames.push(currentModuleName);
		}
		@Override
		public boolean getInstructionCompleted() { return m_bInstructionCompleted; }
		@Override
		public void setInstructionCompleted(boolean instructionCompleted) { m_bInstructionCompleted = instructionCompleted; }
		@Override
		public boolean getInstructionReady() { return m_bInstructionReady; }
		@Override
		public void setInstructionReady(boolean instructionReady) { m_bInstructionReady = instructionReady; }
		@Override
		public boolean getWaitSync() { return m_bWaitSync; }
		@Override
		public void setWaitSync(boolean waitSync) { m_bWaitSync = waitSync; }
		@Override
		public void setPropagateBreak(boolean propagateBreak) { m_bPropagateBreak = propagateBreak; }
		@Override
		public void Activate() { m_bActive = true; m_bStopDebugging = false; }
		@Override
		public void Deactivate() { m_bActive = false; }
		@Override
		public void setStopDebugging(boolean stopDebugging) { m_bStopDebugging = stopDebugging; }
		@Override
		public boolean isActive() { return m_bActive; }
		@Override
		public boolean isMainThread() { return Thread.currentThread() == m_mainThread; }
		@Override
		public String getName() { return "XoneApplication"; }
		@Override
		public synchronized void popCurrentModuleName() {
			if (!m_stkModuleNames.isEmpty())
				m_stkModuleNames.pop();
		}
	}
}
