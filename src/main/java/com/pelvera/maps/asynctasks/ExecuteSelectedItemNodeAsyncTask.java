/*
 * Runs the "selecteditem" node of a data object in the background, then asks the UI through a
 * Handler to refresh. onPreExecute reads the node's refresh and refresh-prop attributes: the first
 * decides whether to refresh later, and the second refreshes named fields on the parent activity
 * at once. doInBackground waits for any running script, marks app data busy and executes the node.
 * It then either opens an object the node pushed, handles a recorded error (which may close the
 * view, quit the app or return login data), or posts a refresh message. Optional save and quit
 * steps are driven by bit flags in _save. Both completion callbacks end in dispose.
 */
package com.pelvera.maps.asynctasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class ExecuteSelectedItemNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> implements IDisposable {

	/**
	 * Bit flags tested with & against _save, so they can be combined. For example, 1 | 16 = 17
	 * saves before running the node and then returns early after it.
	 */
	private static final int EXECUTENODE_SAVE_BEFORE = 1;
	private static final int EXECUTENODE_SAVE_AFTER = 2;
	private static final int EXECUTENODE_QUIT_BEFORE = 8;
	private static final int EXECUTENODE_QUIT_AFTER = 16;
	private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
    /**
     * Set from the refresh attribute and cleared by the -666 error case; it decides whether
     * doInBackground posts a refresh.
     */
    private boolean bRefresh = true;
    private String _NodeName;
    private boolean _customRefresh;
    private int _save;
    private IXoneAndroidApp _app = null;
    /**
     * Held weakly, so the task does not keep the activity from being collected.
     */
    private WeakReference<IXoneActivity> _parent;
    private IXoneObject _objItem;
    private Handler _handler;
    /**
     * Set when the task closes the view or the app, which suppresses the final refresh. It is a
     * Boolean so dispose can null it.
     */
    private Boolean _bExit;

    public ExecuteSelectedItemNodeAsyncTask(IXoneAndroidApp _app, WeakReference<IXoneActivity> parent, IXoneObject objItem, Handler handler) {
        this._app = _app;
        this._parent = parent;
        this._objItem = objItem;
        this._handler = handler;
        this._bExit = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        bRefresh = true;

        XmlNode nd = _objItem.GetNode("selecteditem");

        if (nd != null) {

            // true is passed to ParseBoolValue as the default.
            bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);

            String[] srefresh = Utils.getRefreshFields(
                    nd.getAttrValue("refresh-prop"), false);

            // The listed fields are refreshed right away on the UI thread, before the node runs.
            if (srefresh != null && srefresh.length > 0) {
                _parent.get().Refresh(true, srefresh);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        boolean bReturn = false;

        // Without app data or an item nothing runs, and the result is false.
        if ((_app.appData() != null) && (_objItem != null)) {
            try {
                if ((_save & EXECUTENODE_SAVE_BEFORE) > 0)
                    saveObject();

                // Closes the edit view and returns without running the node; the finally block
                // still clears the busy flag.
                if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                    _bExit = true;
                    _parent.get().finishEditViewActivity(_parent.get().getresultCode());
                    return false;
                }

                if ((_save & EXECUTENODE_QUIT_BEFORE) > 0)
                    return false;

                // Wait until any running script has finished
                while (_app.appData().IsScriptExecute()) {

                    try {
                        Thread.sleep(50);
                    }
                    catch (Exception tse) {
                    }

                    Thread.yield();
                }

                // Cleared in the finally block, so it is reset on every path: early returns, the
                // pushed-object return and exceptions.
                _app.appData().setisbusy(true);

                _objItem.ExecuteNode("selecteditem");


                // An object pushed by the node is opened instead of refreshing. When push-exit is
                // set, the object opens with mode 1, the flag is reset and the view is finished.
                // Returning true here skips error handling, the after-save and the refresh.
                XoneDataObject objFireEvent = (XoneDataObject) _objItem.getOwnerApp().PopValue();

                if (objFireEvent != null)
                {
                    if (_objItem.getOwnerApp().getPushExit())
                    {
                        _parent.get().editCustomObject(objFireEvent, 1);
                        _objItem.getOwnerApp().setPushExit(false);
                        _parent.get().finishEditViewActivity(_parent.get().getresultCode());
                    }
                    else
                    {
                        _parent.get().editCustomObject(objFireEvent);
                    }

                    return true;
                }

                // Handles an error the node recorded without throwing.
                if (_objItem.getOwnerApp().getError() != null)
                {
                    HandleErrors(null);
                }

                if ((_save & EXECUTENODE_SAVE_AFTER) > 0)
                    saveObject();

                if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                    _bExit = true;
                    _parent.get().finishEditViewActivity(_parent.get().getresultCode());
                    return false;
                }

                if ((_save & EXECUTENODE_QUIT_AFTER) > 0)
                    return false;
            } catch (Exception e) {
                // A recorded error number of -666 suppresses the refresh unless _NodeName is
                // "selecteditem".
                if (isAppDataError() && _app.appData().getError().getNumber() == -666 && !"selecteditem".equals(_NodeName)) {
                    bRefresh = false;
                }

                HandleErrors(e);
            } finally {
                if (_app.appData() != null)
                    _app.appData().setisbusy(false);
            }


            //no refresco si es porque tengo que salirme
            if (!_bExit && bRefresh)
            {
                if (_customRefresh)
                {
                    if (!_handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))
                    {
                        Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
                        msg.what = Utils.REFRESH_VIEW_CUSTOM;
                        _handler.sendMessage(msg);
                    }
                }
                else if (!_handler.hasMessages(Utils.REFRESH_VIEW))
                {


                    Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW);
                    msg.what = Utils.REFRESH_VIEW;
                    _handler.sendMessage(msg);
                }
            }

            // Reached even after a handled exception, so true means only that the node was
            // attempted.
            bReturn = true;
        }

        return bReturn;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        finishTheTask();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        finishTheTask();
    }

    public void finishTheTask() {
        dispose();
    }

    /**
     * Any exception while reading the error counts as no error.
     */
    private boolean isAppDataError() {
        boolean bError = false;

        try {
            if (_app.appData() != null) {
                if (_app.appData().getError() != null) {
                    bError = true;
                }
            }
        } catch (Exception ex) {
        }

        return bError;
    }

    /**
     * Returns the text between the parentheses after "executenode", matched case-insensitively.
     * For "ExecuteNode(save)", n = 11 and n1 = 16, giving "save". Empty parentheses, or input
     * without the keyword, return the input unchanged. Empty input returns null, and an exception
     * also returns null.
     */
    public static String getNodeName(String sMethod) {
        if (TextUtils.isEmpty(sMethod)) {
            return null;
        }

        String NodeName = sMethod;

        try {
            int nStart = NodeName.toLowerCase().indexOf("executenode");

            if (nStart >= 0) {
                int n = NodeName.indexOf("(", nStart);
                int n1 = NodeName.indexOf(")", n);

                if (n > 10 && n < n1) {
                    NodeName = NodeName.substring(n + 1, n1);

                    if (StringUtils.IsEmptyString(NodeName))
                        NodeName = sMethod;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            NodeName = null;
        }

        return NodeName;
    }

    /**
     * Waits for any running script, saves, then sets the item's NEW variable to 0. Returns false
     * only when app data is null.
     */
    private boolean saveObject() throws Exception {
        boolean b = false;

        if (_app.appData() != null) {
            while (_app.appData().IsScriptExecute()) {

                try {
                    Thread.sleep(50);
                }
                catch (Exception tse) {
                }

                Thread.yield();
            }

            _objItem.Save();

            _objItem.setVariables("NEW", 0);

            b = true;
        }

        return b;
    }

    /**
     * Acts only when app data holds an error; if it holds none, ex is not reported. ##EXIT## or
     * ##END## closes the view, or quits the app when the view was opened as entry point or custom
     * login. ##EXITAPP## always quits. ##LOGIN_START## returns the three login variables with
     * result code 10 and finishes with -255. In these three cases ##STARTREPLICA## first starts
     * the replicator. Any other text shows an error message through the handler. The error is
     * cleared only when its description is non-empty; with an empty description only a non-null ex
     * is shown.
     */
    private void HandleErrors(Exception ex) {
        if (_app.appData() != null) {
            if (_app.appData().getError() != null) {


                String sError = _app.appData().getError().getDescription();

                if (!StringUtils.IsEmptyString(sError)) {
                    if ((sError.indexOf("##EXIT##") >= 0) || (sError.indexOf("##END##") >= 0)) {
                        if (sError.indexOf("##STARTREPLICA##") >= 0) {
                            _parent.get().startReplicator(true);
                        }
                        _bExit = true;

                        // -1 when the intent carries no requestCode.
                        int nRequestCode = _parent.get().getIntent().getIntExtra("requestCode", -1);

                        if ((nRequestCode == Utils.ACTIVITY_ENTRY_POINT) || (nRequestCode == Utils.ACTIVITY_CUSTOM_LOGIN))
                        {
                            _app.setExitApp(true);
                            invokeQuitApp();
                        } else {
                            _parent.get().finishEditViewActivity(_parent.get().getresultCode());
                        }
                    } else if ((sError.indexOf("##EXITAPP##") >= 0)) {
                        if (sError.indexOf("##STARTREPLICA##") >= 0) {
                            _parent.get().startReplicator(true);
                        }
                        _bExit = true;
                        _app.setExitApp(true);
                        invokeQuitApp();
                    } else if ((sError.indexOf("##LOGIN_START##") >= 0)) {
                        if (sError.indexOf("##STARTREPLICA##") >= 0) {
                            _parent.get().startReplicator(true);
                        }
                        _bExit = true;
                        Intent data = new Intent();

                        data
                                .putExtra(
                                        "##LOGIN_USERCOLL##",
                                        (String) (_objItem
                                                .getVariables("##LOGIN_USERCOLL##")));
                        data
                                .putExtra(
                                        "##LOGIN_NEWUSER##",
                                        (String) (_objItem
                                                .getVariables("##LOGIN_NEWUSER##")));
                        data
                                .putExtra(
                                        "##LOGIN_NEWPASS##",
                                        (String) (_objItem
                                                .getVariables("##LOGIN_NEWPASS##")));

                        _parent.get().setResultCodeAndData(
                                10, data);

                        _parent.get().finishEditViewActivity(
                                -255);
                    } else {
                        _bExit = false;
                        ErrorsJobs.ErrorMessage(_handler,
                                "", null, _app.appData());
                    }

                    _app.appData().getError().Clear();
                } else {
                    if (ex != null) {
                        ErrorsJobs.ErrorMessage(_handler, "",
                                ex, _app.appData());
                    }
                }
            }
        }
    }

    /**
     * getDeclaredMethod only finds a quitApp declared on the main entry's own runtime class; any
     * failure is printed and otherwise ignored.
     */
    private void invokeQuitApp() {
        try {
            Method mQuitApp = _app.getMainEntry().getClass().getDeclaredMethod("quitApp");
            mQuitApp.invoke(_app.getMainEntry());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves _app untouched; after this the handler, parent and item can no longer be used by the
     * task.
     */
    @Override
    public boolean dispose() {
        boolean bResult = false;
        try {
            _objItem = null;
            _handler = null;
            _bExit = null;
            _parent = null;
            bResult = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bResult;
    }
}
