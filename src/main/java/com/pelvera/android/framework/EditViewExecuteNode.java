/*
 * Runs a named script node of an edit-view data object on a worker thread, wrapped in optional
 * saves and early quits chosen by a bit mask. The node name is pulled from a call string, and the
 * node's attributes choose the wait or progress dialog and whether the view is refreshed. Before
 * executing, it waits for any other running script, then marks the app data busy and the parent
 * activity as executing. Errors left in the app data are checked for marker strings that close the
 * activity, exit the app or return to login; other errors are shown through the handler. A data
 * object pushed by the script is opened for editing instead of refreshing the view.
 */
package com.pelvera.android.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class EditViewExecuteNode implements Runnable {

    /**
     * Bit flags combined into nSave and each tested with a bitwise AND, so several can be set at
     * once: for example 1|2 = 3 saves both before and after execution.
     */
    public static int EXECUTENODE_SAVE_BEFORE = 1;
    public static int EXECUTENODE_SAVE_AFTER = 2;
    public static int EXECUTENODE_EXECUTE = 4;

    /**
     * Quit flags end run before or after execution; the EDITVIEW variants also finish the activity
     * with the parent's current result code.
     */
    public static int EXECUTENODE_QUIT_BEFORE = 8;
    public static int EXECUTENODE_QUIT_AFTER = 16;
    public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
    public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;

    /**
     * Returns the text before the first '(', e.g. "myNode(a,b)" gives "myNode"; with no '(' or one
     * at index 0 the string is returned unchanged, and a null input comes back as null.
     */
    private static String getOnlyNodeName(String sMethod) {
        try {
            int n = sMethod.indexOf('(');
            if (n > 0) {
                sMethod = sMethod.substring(0, n);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sMethod;
    }

    /**
     * If "executenode" appears in any case, returns the text between the next '(' and the
     * following ')', e.g. "ExecuteNode(save)" gives "save"; an empty or unparsable name keeps the
     * input, and an exception returns null.
     */
    private static String getNodeName(String sMethod) {
        try {
            int nStart = sMethod.toLowerCase().indexOf("executenode");
            if (nStart >= 0) {
                int n = sMethod.indexOf("(", nStart);
                int n1 = sMethod.indexOf(")", n);
                // n > 10 requires the '(' to sit past the 11 characters of the keyword when it
                // starts the string; a missing '(' gives -1 and fails here.
                if (n > 10 && n < n1) {
                    String NodeName = sMethod.substring(n + 1, n1);
                    if (!StringUtils.IsEmptyString(NodeName))
                        sMethod = NodeName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sMethod = null;
        }
        return sMethod;
    }

    /**
     * Bit mask of the EXECUTENODE_ flags above.
     */
    private int _save;

    /**
     * Copy of the constructor parameters in which every List has been rebuilt as a Vector.
     */
    private Object[] _params;

    private IXoneObject _objItem;
    private xoneApp _app;
    private Handler _handler;
    private IXoneActivity _parent;
    private String _NodeName;
    /**
     * Set when the activity is being finished; it stops the final refresh message.
     */
    private Boolean _bExit;
    private boolean _customRefresh;
    /**
     * When true, run executes the event found under ui/events by the raw _NodeName instead of a
     * named node.
     */
    private boolean _isUIEvent;

    public EditViewExecuteNode(xoneApp app, IXoneActivity parent, IXoneObject objItem,
                               Handler handler, String NodeName) {

        this(app, parent, objItem, handler, NodeName, 0, null);

    }

    public EditViewExecuteNode(xoneApp app, IXoneActivity parent, IXoneObject objItem,
                               Handler handler, String NodeName, Object[] params) {
        this(app, parent, objItem, handler, NodeName, 0, params);

    }

    /**
     * isUIEvent is assigned after delegation because the main constructor resets it to false.
     */
    public EditViewExecuteNode(xoneApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, boolean isUIEvent) {
        this(app, parent, objItem, handler, NodeName, 0, null);
        this._isUIEvent = isUIEvent;
    }

    public EditViewExecuteNode(xoneApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, boolean isUIEvent, Object[] params) {
        this(app, parent, objItem, handler, NodeName, 0, params);
        this._isUIEvent = isUIEvent;
    }

    public EditViewExecuteNode(xoneApp app, IXoneActivity parent, IXoneObject objItem,
                               Handler handler, String NodeName, int nSave, Object[] params) {
        this(app, parent, objItem, handler, NodeName, nSave, false, params);
    }

    public EditViewExecuteNode(xoneApp app, IXoneActivity parent, IXoneObject objItem,
                               Handler handler, String NodeName, int nSave, boolean customRefresh, Object[] params) {

        this._parent = parent;
        this._objItem = objItem;
        this._app = app;
        this._handler = handler;
        this._NodeName = NodeName;
        _bExit = false;
        this._save = nSave;
        this._customRefresh = customRefresh;
        this._isUIEvent = false;

        // List parameters are copied element by element into new Vectors; an element whose get
        // fails is skipped, so the copy can be shorter than the source.
        if (params != null) {
            ArrayList<Object> arr = new ArrayList<Object>();
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof List<?>) {
                    List lst = (List<?>) params[i];
                    Vector<Object> v = new Vector<Object>();
                    for (int j = 0; j < lst.size(); j++) {
                        try {
                            v.add(lst.get(j));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    arr.add(v);
                } else
                    arr.add(params[i]);
            }
            this._params = arr.toArray();
        } else
            this._params = null;
    }

    /**
     * A message is only sent when no REFRESH_VIEW is already queued, so several finished runs
     * collapse into one refresh.
     */
    private void RefreshParentView() {
        if (!this._handler.hasMessages(Utils.REFRESH_VIEW)) {
            Message msg = this._handler.obtainMessage(Utils.REFRESH_VIEW);
            msg.what = Utils.REFRESH_VIEW;
            this._handler.sendMessage(msg);
        }
    }

    private void RefreshParentViewCustom() {
        if (!this._handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM)) {
            Message msg = this._handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
            msg.what = Utils.REFRESH_VIEW_CUSTOM;
            this._handler.sendMessage(msg);
        }
    }

    /**
     * Any exception while reading the error is treated as no error.
     */
    private boolean checkAppDataErrorExist() {
        try {
            return (_app != null && _app.appData() != null && _app.appData().getError() != null);
        } catch (Exception e) {
            return (false);
        }
    }

    /**
     * Markers are tested in order: ##EXIT## or ##END## wins over ##EXITAPP##, which wins over
     * ##LOGIN_START##. In each case ##STARTREPLICA## starts the replicator first. After a
     * non-empty description is handled the error is cleared; if the description is empty, the
     * passed exception is shown instead.
     */
    private void HandleErrors(Exception e) {
        if (_app != null && _app.appData() != null) {
            try {
                if (_app.appData().getError() != null) {
                    String sError = _app.appData().getError().getDescription();
                    if (!StringUtils.IsEmptyString(sError)) {
                        if (sError.indexOf("##EXIT##") >= 0
                                || sError.indexOf("##END##") >= 0) {
                            if (sError.indexOf("##STARTREPLICA##") >= 0)
                                _parent.startReplicator(true);
                            _bExit = true;
                            _parent.finishEditViewActivity(_parent.getresultCode());
                        } else if (sError.indexOf("##EXITAPP##") >= 0) {
                            if (sError.indexOf("##STARTREPLICA##") >= 0)
                                _parent.startReplicator(true);
                            _bExit = true;
                            _app.setExitApp(true);
                            // Finishes with ACTIVITY_RESULT_CODE_EXITAPP, not with the parent's current result code.
                            _parent.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
                        } else if (sError.indexOf("##LOGIN_START##") >= 0) {
                            if (sError.indexOf("##STARTREPLICA##") >= 0)
                                _parent.startReplicator(true);
                            _bExit = true;
                            // The three login variables of the object are passed back as extras,
                            // with result code 10, and the activity finishes with -255.
                            Intent data = new Intent();
                            data.putExtra("##LOGIN_USERCOLL##",
                                    (String) _objItem.getVariables("##LOGIN_USERCOLL##"));
                            data.putExtra("##LOGIN_NEWUSER##",
                                    (String) _objItem.getVariables("##LOGIN_NEWUSER##"));
                            data.putExtra("##LOGIN_NEWPASS##",
                                    (String) _objItem.getVariables("##LOGIN_NEWPASS##"));
                            _parent.setResultCodeAndData(
                                    10, data);
                            _parent.finishEditViewActivity(
                                    -255);
                        } else {
                            // Any other described error is only shown, so the view can still
                            // refresh afterwards.
                            this._bExit = false;
                            ErrorsJobs.ErrorMessage(_handler, "", null, _app.appData());
                        }
                        _app.appData().getError().Clear();
                    } else if (e != null) {
                        ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
                    }
                } else if (e != null) {
                    ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Polls every 50 ms until no script is executing, saves the object and resets its NEW variable
     * to 0; a save failure propagates to run. Nothing happens if the app or its data is missing.
     */
    private void saveObject() throws Exception {
        if (_app != null && _app.appData() != null) {

            while (_app.appData().IsScriptExecute()) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                Thread.yield();
            }

            try {
                _objItem.Save();
                _objItem.setVariables("NEW", 0);
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Returns the event node whose name attribute equals NodeName under ui/events; a missing level
     * or any exception gives null.
     */
    private XmlNode getUIEvent(String NodeName) {
        XmlNode node;
        try {
            XmlNode ui = _objItem.GetNode("ui");
            if (ui == null) {
                node = null;
            } else {
                XmlNode events = ui.SelectSingleNode("events");
                if (events == null)
                    node = null;
                else {
                    node = events.SelectSingleNode("event", "name", NodeName);
                    if (node == null) {
                        node = null;
                    }
                }
            }
        } catch (Exception e) {
            node = null;
        }
        return node;
    }

    @Override
    public void run() {

        // Defaults to true; the node's refresh attribute or error -666 can turn it off.
        boolean bRefresh = true;

        if (_app != null && _app.appData() != null && _objItem != null) {

            boolean bShowWait = true;
            boolean bShowProgress = false;
            String NodeName = getNodeName(this._NodeName);
            if (!TextUtils.isEmpty(NodeName)) {
                XmlNode nd = this._objItem.GetNode(getOnlyNodeName(NodeName));
                if (nd != null) {
                    // The wait dialog shows unless show-wait-dialog is false and
                    // show-progress-dialog is not true, so asking for progress always implies a
                    // wait dialog.
                    bShowWait = StringUtils
                            .ParseBoolValue(nd.getAttrValue("show-wait-dialog"), true)
                            || StringUtils
                            .ParseBoolValue(nd
                                    .getAttrValue("show-progress-dialog"), false);
                    bShowProgress = StringUtils.ParseBoolValue(nd
                            .getAttrValue("show-progress-dialog"), false);

                    bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);

                    // Fields listed in refresh-prop are refreshed on the parent right away, before
                    // the script runs.
                    String[] srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-prop"), false);

                    if (srefresh != null && srefresh.length > 0)
                        _parent.Refresh(true, srefresh);
                }
            }

            // Marks the parent as executing; the finally block clears it on every path through the
            // try, including early returns.
            _parent.setisExeScript(true, bShowWait, bShowProgress);

            try {

                Thread.sleep(100);

                if ((_save & EXECUTENODE_SAVE_BEFORE) > 0) {
                    saveObject();
                }

                // Quit-before-editview is checked before quit-before, so with both set the
                // activity finishes. A return here skips the refresh below but still runs finally.
                if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                    _parent.setisExeScript(false, true);
                    _bExit = true;
                    _parent.finishEditViewActivity(_parent.getresultCode());
                    return;
                }

                if ((_save & EXECUTENODE_QUIT_BEFORE) > 0) {
                    _parent.setisExeScript(false, true);
                    return;
                }

                if (_app == null)
                    return;
                if (_app.appData() == null)
                    return;

                // With no node name the run ends after any save-before step.
                if (TextUtils.isEmpty(NodeName)) {
                    if (_parent != null)
                        _parent.setisExeScript(false, true);
                    return;
                }

                // Wait until no other script is running
                while (_app.appData().IsScriptExecute()) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                    Thread.yield();
                }

                // The busy flag is cleared in finally.
                _app.appData().setisbusy(true);

                if (_objItem == null)
                    return;

                // With params the node is looked up by its bare name and given the params; without
                // them the resolved name string is passed as is, parentheses included.
                if (!_isUIEvent) {
                    if (_params != null) {
                        _objItem.ExecuteNode(_objItem.GetNode(getOnlyNodeName(NodeName)), _params);
                    } else
                        _objItem.ExecuteNode(NodeName);
                } else {
                    _objItem.ExecuteNode(getUIEvent(_NodeName), _params);
                }

                // A data object left on the app's value stack by the script is opened for editing.
                // If the push-exit flag is set, it is opened with mode 1, the flag reset and the
                // activity finished. Both paths return without a refresh.
                Object objFireEvent = _objItem.getOwnerApp().PopValue();
                if (objFireEvent instanceof XoneDataObject) {
                    XoneDataObject objF = (XoneDataObject) objFireEvent;
                    if (objF != null) {
                        _parent.setisExeScript(false, true);
                        if (_objItem.getOwnerApp().getPushExit()) {
                            // el pushvalue provoco que se cerrara la ficha
                            _parent.editCustomObject(objF, 1);
                            _objItem.getOwnerApp().setPushExit(false);
                            _parent.finishEditViewActivity(_parent.getresultCode());
                            return;
                        }

                        _parent.editCustomObject(objF);
                        return;
                    }
                }

                if (_objItem == null)
                    return;

                // Errors recorded without an exception are handled here and may finish the
                // activity through their markers.
                if (_objItem.getOwnerApp().getError() != null)
                    this.HandleErrors(null);

                // The after flags follow the same order as the before flags: save, then
                // quit-editview, then quit.
                if ((_save & EXECUTENODE_SAVE_AFTER) > 0) {
                    saveObject();
                }

                if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                    _parent.setisExeScript(false, true);
                    _bExit = true;
                    _parent.finishEditViewActivity(_parent.getresultCode());
                    return;
                }

                if ((_save & EXECUTENODE_QUIT_AFTER) > 0) {
                    _parent.setisExeScript(false, true);
                    return;
                }

            } catch (Exception e) {
                // Error number -666 suppresses the refresh, except for the node named
                // "selecteditem".
                if (checkAppDataErrorExist() && _app.appData().getError().getNumber() == -666 && !_NodeName.equals("selecteditem"))
                    bRefresh = false;
                this.HandleErrors(e);
            } finally {
                // Runs on every path out of the try, so busy and executing flags never stay set
                // after an early return or failure.
                if (_app.appData() != null)
                    _app.appData().setisbusy(false);
                _parent.setisExeScript(false, true);
            }

            // A refresh is sent only when run reached the end without returning, no exit marker
            // was handled and the node did not set refresh to false.
            if ((!this._bExit) && bRefresh) {
                if (this._customRefresh)
                    this.RefreshParentViewCustom();
                else
                    this.RefreshParentView();
            }
        }
    }

}
