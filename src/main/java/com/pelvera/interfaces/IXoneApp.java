/*
 * Declares the central application object. Because it extends IDebugger and IXoneDebuggingHost,
 * every implementation also carries the debugging host calls. It adds configuration loading,
 * initialisation and user logon, collection lookup, global macros, path and date-mask settings, a
 * value stack pop, a shared ThreadPoolExecutor and master-data setup. Calls that load
 * configuration, start, log on or terminate the application declare throws Exception.
 */
package com.pelvera.interfaces;

import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.IniFileHandler;

public interface IXoneApp extends IDebugger, IXoneDebuggingHost {
    public abstract String DevelopObjectValue(Object pObject, String field);

    public abstract String CompeteFilename(String path);

    public abstract void SetVisualConditions(String fichero, boolean isNull);

    public abstract boolean Initialize(String Config) throws Exception;

    /**
     * Initialize has two overloads, with and without a Config string. Both return a boolean and
     * may throw any Exception.
     */
    public abstract boolean Initialize() throws Exception;

    public abstract boolean IniciarApp(String strUser) throws Exception;

    public abstract Object GetDbmsNode(String schema);

    public abstract XmlNode GetConfigurationNode();

    public abstract void setUserInterface(Object pUserInterface) throws Exception;

    public abstract Object getUserInterface();

    public abstract String getUserIdColl();

    public abstract void setUserIdColl(String value);

    public abstract void setEntIdColl(String value);

    public abstract String getEntIdColl();

    public abstract void setEntIdOwner(String value);

    public abstract String getEntIdOwner();

    public abstract void setEntIdLevel(String value);

    public abstract String getEntIdLevel();

    public abstract boolean LogonUser(String user, String password, String company, boolean createTriggers) throws Exception;

    /**
     * The three-argument LogonUser has no createTriggers flag; the four-argument form above takes
     * it explicitly.
     */
    public abstract boolean LogonUser(String user, String password, String company) throws Exception;

    public abstract void setTabsMode(int mode);

    public abstract void TerminateApp() throws Exception;

    public abstract Object PopValue() throws Exception;

    public abstract void setGlobalMacro(String name, String value);

    public abstract XoneMessageHolder getMessageHolder();

    public abstract void setObjectPrefix(String prefix);

    public abstract String getAppPath();

    public abstract void setAppPath(String value);

    public abstract void setSDCardPath(String value);

    public abstract String getDataBasePath();

    public abstract void setFilesPath(String value);

    public abstract String getDatemask();

    public abstract void setDatemask(String value);

    public abstract boolean getPushExit();

    public abstract void setPushExit(boolean value);

    public abstract boolean isDebugMode();

    public abstract boolean isbusy();

    public abstract void setisbusy(boolean busy);

    public abstract IXoneError getError();

    public abstract String getApplicationName();

    public abstract void setApplicationName(String name);

    public abstract XmlNode getConfigFile();

    public abstract String getDefaultScriptLanguage();

    public abstract boolean isCharWidthCompatiblity();

    public abstract void setCharWidthCompatiblity(boolean compatible);

    public abstract IXoneObject getCompany();

    public abstract IXoneObject getCurrentCompany();

    /**
     * This line omits abstract, but interface methods are implicitly public and abstract, so it is
     * declared exactly like its neighbours.
     */
    public IXoneObject getUser();

    public abstract void setIsEncrypt(boolean encrypt);

    public abstract boolean isEncryptFiles();

    public abstract String GetApplicationId();

    public abstract Object getCurrency();

    public abstract ThreadPoolExecutor getThreadPool();

    public abstract void setThreadPool(ThreadPoolExecutor mMainPool);

    public abstract IXoneDebugContext getDebugContext();

    /**
     * This interface already extends IDebugger, yet getDebugger returns an IDebugger, so the
     * returned object need not be the app itself.
     */
    public abstract IDebugger getDebugger();

    public abstract boolean isReplicaDebugMode();

    public abstract void setReplicaDebugMode(boolean replicaDebugMode);

    public abstract String getDownloadFileURL();

    public abstract boolean IsScriptExecute();

    public abstract int InitMasterData(InputStream pLangConfig);

    /**
     * The three InitMasterData overloads differ only in parameter type: InputStream, File or
     * IniFileHandler. Resolution uses the static type, so a bare InitMasterData(null) is ambiguous
     * and does not compile without a cast.
     */
    public abstract int InitMasterData(File pLangConfig);

    public abstract int InitMasterData(IniFileHandler pLangConfig);

    /**
     * The fully qualified java.io.InputStream is the same type as the imported InputStream. The
     * third boolean has no descriptive name, so its meaning is defined by the implementations
     * alone.
     */
    public abstract XmlDocument LoadConfigFile(String appConfigFile, java.io.InputStream source, boolean b)
            throws Exception;

    public abstract IXoneCollection GetCollection(String string) throws Exception;
}
