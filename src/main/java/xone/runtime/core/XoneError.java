/*
 * Script-visible error record holding a number, a description and the SQL that failed, all reset
 * together by Clear. Scripts reach it through the annotated getters and setters, or through
 * Invoke, which matches the property name case-insensitively and routes gets and sets to
 * WrapNormalProperty. Unknown names raise an error whose text comes from the owner application's
 * message holder. Type information and the current scope are also looked up through the owner
 * application, so the instance depends on it until dispose drops the reference.
 */
package xone.runtime.core;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneError;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneError implements IRuntimeObject, IXoneError, IDisposable {

    private int m_nError;
    private String m_strError;
    private String m_strFailedSql;
    private XoneApplication m_owner;
    private XoneMessageHolder m_messages;

    /**
     * Owner must not be null; its message holder is captured here and supplies every error text
     * this object raises.
     */
    public XoneError(XoneApplication Owner) {
        m_owner = Owner;
        m_messages = m_owner.getMessageHolder();
    }

    /**
     * @see com.pelvera.interfaces.IXoneError#getNumber()
     */
    @Override
    @ScriptAllowed
    public int getNumber() {
        return m_nError;
    }

    @ScriptAllowed
    public void setNumber(int value) {
        m_nError = value;
    }

    @Override
    @ScriptAllowed
    public String getDescription() {
        return m_strError;
    }

    @ScriptAllowed
    public void setDescription(String value) {
        m_strError = value;
    }

    @Override
    @ScriptAllowed
    public String getFailedSql() {
        return m_strFailedSql;
    }

    @ScriptAllowed
    public void setFailedSql(String value) {
        m_strFailedSql = value;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvera.interfaces.IXoneError#Clear()
     */
    @Override
    public void Clear() {
        m_nError = 0;
        m_strError = null;
        m_strFailedSql = null;
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_owner, this.GetTypeInfo(PropertyName));

        pm.setParameters(PropertyParams);

        return pm;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        return m_owner.GetTypeInfo("XoneError", ElementName);
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws XoneGenericException {
        Object result = null;

        // Lower-casing lets Number, NUMBER and number all match the comparisons below.
        String strFunction = FunctionName.toLowerCase();

        if (strFunction.equals("number")
                || strFunction.equals("description")
                || strFunction.equals("failedsql")) {
            result = WrapNormalProperty(strFunction, FunctionType, FunctionParams);
        } else if (strFunction.equals("clear")) {
            // Clear returns no value, so result stays null for this call.
            Clear();
        } else {
            // The {0} placeholder in the localized text, or in the English fallback, is replaced
            // by the name as the caller wrote it, not the lower-cased one.
            String message = m_messages
                    .GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'")
                    .replace("{0}", FunctionName);
            throw new XoneGenericException(-90101, message);
        }

        return result;
    }

    private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount)
            throws XoneGenericException {
        if (FunctionParams.length != ExpectedCount) {

            String message = m_messages
                    .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                            "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",
                            FunctionName);
            throw new XoneGenericException(-92119, message);
        }
    }

    /**
     * Runs before the count check, since that check reads length and would otherwise fail on a
     * null array.
     */
    private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws XoneGenericException {
        if (FunctionParams == null) {
            String message = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS",
                    "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneGenericException(-92113, message);
        }
    }

    private Object WrapNormalProperty(String FunctionName, int FunctionType, Object[] FunctionParams)
            throws XoneGenericException {
        // A set, and any FunctionType other than 1 or 2, returns null; a get on number returns a
        // boxed Long rather than the int field.
        switch (FunctionType) {
            case 1: // set
                CheckNullParameters(FunctionName, FunctionParams);
                CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

                if (FunctionName.equals("number")) {
                    setNumber(NumberUtils.SafeToInt(FunctionParams[0]));
                } else if (FunctionName.equals("description")) {
                    // Description and failedsql are written straight to their fields, while number
                    // is converted with SafeToInt and goes through setNumber.
                    m_strError = StringUtils.SafeToString(FunctionParams[0]);
                } else if (FunctionName.equals("failedsql")) {
                    m_strFailedSql = StringUtils.SafeToString(FunctionParams[0]);
                }
                break;
            case 2: // get

                if (FunctionName.equals("number")) {
                    return new Long(getNumber());
                } else if (FunctionName.equals("description")) {
                    return getDescription();
                } else if (FunctionName.equals("failedsql")) {
                    return getFailedSql();
                }
                break;
        }
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "XoneError";
    }

    @Override
    public IRuntimeScope getScope() {
        // Reads the scope from the owner's current context on each call rather than storing it.
        return m_owner.getCurrentContext().getCurrentScope();
    }

    @ScriptAllowed
    public void clear() {
        Clear();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvera.interfaces.IDisposable#dispose()
     */
    @Override
    public boolean dispose() {
        // Drops the owner and message holder, so error raising in Invoke, GetTypeInfo,
        // GetPropertyManager and getScope must not be used after dispose; the error number keeps
        // its value.
        m_strError = null;
        m_strFailedSql = null;
        m_owner = null;
        m_messages = null;
        return true;
    }
}
