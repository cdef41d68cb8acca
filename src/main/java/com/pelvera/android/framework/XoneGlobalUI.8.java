package com.pelvera.android.framework;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.pelvera.android.framework.controls.XoneContentSlider;
import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.print.interfaces.IXonePrint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.runtime.core.XoneGenericException;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject, IDisposable
{
    /**
     * Static, so it is shared by every instance and by the static helpers.
     */
    public static HashMap<Integer,RunnableExecuteNode> mapRunnables = new HashMap<Integer,RunnableExecuteNode>();

    private IXonePrint remotePrintService;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private IScriptRuntime m_runtime;
    private Hashtable<String,IRuntimePropertyManager> m_propManagers;
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;

    private String sCallbackNode;
    private String sResultAux;
    private Camera mCameraDevice;

    @ScriptAllowed
    public int refresh(Object ... FunctionParams) throws Exception
    {
        // A set, so repeated field names are sent once; the order of the names is not kept.
        HashSet<String> sRefreshFields = new HashSet<String>();
        if (FunctionParams != null && FunctionParams.length > 0)
        {
            // A single argument is split on commas, e.g. "\"name\",'age'" gives name and age. The
            // parts are not trimmed, so "a, b" gives " b". With several arguments each one is
            // taken whole.
            if (FunctionParams.length == 1)
            {
                String[] sParamRefreshFields = StringUtils.SafeToString(FunctionParams[0]).split(",");
                for (String sParamRefreshField : sParamRefreshFields)
                {
                    sRefreshFields.add(cleanScriptStringValue(sParamRefreshField));
                }
            }
            else
            {
                for (Object FunctionParam : FunctionParams)
                {
                    sRefreshFields.add(cleanScriptStringValue(StringUtils.SafeToString(FunctionParam)));
                }
            }
        }

        try
        {
            IXoneActivity editView = ((IXoneActivity)xoneApp.get().getLastEditView());
            if (editView == null)
            {
                // No edit view is reported as -1 rather than thrown, unlike injectJavascript and
                // drawMapRoute.
                return -1;
            }

            setIsExecuting(true);

            String[] sFinalRefreshFields = new String[sRefreshFields.size()];
            sRefreshFields.toArray(sFinalRefreshFields);

            Message msg = editView.getHandler().obtainMessage();
            msg.getData().putStringArray("refreshFields",sFinalRefreshFields);
            msg.what = 2008;
            editView.getHandler().sendMessage(msg);

            return 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return -1;
    }

    @ScriptAllowed
    public int refreshValue(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "refreshValue";

        Utils.CheckNullParameters(FunctionName, FunctionParams);

        // Same parsing as refresh(); only the bundle key and message code differ.
        HashSet<String> sRefreshFields = new HashSet<String>();
        if(FunctionParams.length > 0)
        {
            if(FunctionParams.length == 1)
            {
                String[] sParamRefreshFields = StringUtils.SafeToString(FunctionParams[0]).split(",");
                for(String sParamRefreshField:sParamRefreshFields)
                {
                    sRefreshFields.add(cleanScriptStringValue(sParamRefreshField));
                }
            }
            else
            {
                for(Object FunctionParam:FunctionParams)
                {
                    sRefreshFields.add(cleanScriptStringValue(StringUtils.SafeToString(FunctionParam)));
                }
            }
        }

        try
        {
            IXoneActivity editView = ((IXoneActivity)xoneApp.get().getLastEditView());
            if (editView == null)
            {
                return -1;
            }

            setIsExecuting(true);

            String[] sFinalRefreshFields = new String[sRefreshFields.size()];
            sRefreshFields.toArray(sFinalRefreshFields);

            Message msg = editView.getHandler().obtainMessage();
            Bundle data = new Bundle();
            data.putStringArray("refreshValue", sFinalRefreshFields);
            msg.setData(data);
            msg.what = 2028;
            editView.getHandler().sendMessage(msg);

            return 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return -1;
    }

	@ScriptAllowed
    public static int refreshContentSelectedRow(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "RefreshContentSelectedRow";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String sContentName = StringUtils.SafeToString(FunctionParams[0]);

        View view;
        EditView lastEditView = (EditView)xoneApp.get().getLastEditView();
        // Content controls are looked up by the "##ITEM##" prefix plus the content name.
        String sTag = "##ITEM##" + sContentName;
        view = lastEditView.findViewById(android.R.id.content).findViewWithTag(sTag);
        view = Utils.getViewFirstTag(view,sContentName);
        if (view instanceof XoneContentView)
        {
            ((XoneContentView)view).RefreshCurrentItem();
        }
        else if (view instanceof XoneContentSlider)
        {
            ((XoneContentSlider)view).RefreshCurrentItem();
        }

        // Checked after dispatch because instanceof is false for null; a found view of any other
        // type is ignored and still returns 0.
        if (view == null)
        {
            throw new NullPointerException(FunctionName + "(): content == null");
        }

        return 0;
    }

	@ScriptAllowed
    public static int refreshContentRow(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "RefreshContentRow";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        String sContentName = StringUtils.SafeToString(FunctionParams[0]);
        int nRow = NumberUtils.SafeToInt(FunctionParams[1]);

        View view;
        EditView lastEditView = (EditView)xoneApp.get().getLastEditView();
        String sTag = "##ITEM##" + sContentName;
        view = lastEditView.findViewById(android.R.id.content).findViewWithTag(sTag);
        view = Utils.getViewFirstTag(view,sContentName);
        if (view instanceof XoneContentView)
        {
            ((XoneContentView)view).RefreshItem(nRow);
        }
        else if (view instanceof XoneContentSlider)
        {
            ((XoneContentSlider)view).RefreshItem(nRow);
        }

        if (view == null)
        {
            throw new NullPointerException(FunctionName + "(): content == null");
        }

        return 0;
    }

    @ScriptAllowed
    public int injectJavascript(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "InjectJavascript";
        // The last edit view must be a XoneBaseActivity; a missing view is thrown as an error, not
        // reported as -1.
        XoneBaseActivity mBaseActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (mBaseActivity == null)
        {
            throw new Exception(FunctionName + "(): Error, getLastEditView() == null");
        }

        return mBaseActivity.injectJavascript(FunctionParams);
    }

    @ScriptAllowed
    public int drawMapRoute(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "DrawMapRoute";
        XoneBaseActivity mBaseActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (mBaseActivity == null)
        {
            throw new Exception(FunctionName + "(): Error, getLastEditView() == null");
        }

        return mBaseActivity.drawMapRoute(FunctionParams);
    }

    @ScriptAllowed
    public int returnToMainMenu() throws Exception {
        xoneApp.closeAllActivities(true);
        return 0;
    }

	private static int takePhotoOfView(Activity currentActivity, final IXoneObject objItem, final String propName, final String captureObjectName)
    {
        try
        {
            View rootView = currentActivity.findViewById(android.R.id.content);
            View view = null;
            // A FRAME tag is tried before an ITEM tag; an empty name, or a name with neither tag,
            // captures the whole content view.
            if(!TextUtils.isEmpty(captureObjectName))
            {
                view = rootView.findViewWithTag("##FRAME##" + captureObjectName);
                if(view == null)
                {
                    view = rootView.findViewWithTag("##ITEM##" + captureObjectName);
                }
            }

            if(view == null)
            {
                view = rootView;
            }

            // A visible wait dialog is hidden during the capture so it does not appear in the
            // bitmap, and is shown again only after the property has been set.
            boolean bWasWaitDialogVisible = false;
            if(currentActivity instanceof XoneBaseActivity)
            {
                int nVisibility = ((XoneBaseActivity)currentActivity).getWaitDialogVisibility();
                if(nVisibility == View.VISIBLE)
                {
                    ((XoneBaseActivity)currentActivity).hideWaitDialogManually();
                    bWasWaitDialogVisible = true;
                }
            }

            // The view's previous drawing-cache setting is remembered so that it can be restored
            // after the capture.
            boolean bWasDrawingCacheEnabled = view.isDrawingCacheEnabled();
            if(!bWasDrawingCacheEnabled)
            {
                view.setDrawingCacheEnabled(true);
            }
            view.buildDrawingCache(true);

            // The name is unique per millisecond, e.g. capture_1234.jpg.
            final String fileName = "capture_" + String.format("%d.jpg", System.currentTimeMillis());
            File fDest = new File(xoneApp.get().getFilesPath(fileName));
            if(!fDest.getParentFile().exists())
            {
                //noinspection ResultOfMethodCallIgnored
                fDest.getParentFile().mkdirs();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(fDest);
            view.getDrawingCache(true).compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();

            if(!bWasDrawingCacheEnabled)
            {
                view.setDrawingCacheEnabled(false);
            }

            Object[] value = null;
            // With "embed" true the property receives the Base64 of the JPEG file's bytes;
            // otherwise it receives only the file name.
            if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(propName, "embed"), false))
            {
                try
                {
                    value = new String[]{Base64.encodeFromFile(fDest.getAbsolutePath())};
                }
                catch(Exception e2)
                {
                    e2.printStackTrace();
                }
            }
            else
            {
                value = new Object[] { fDest.getName() };
            }

            // If Base64 encoding failed, value is still null, so this line throws and the method
            // returns -1.
            objItem.SetPropertyValue(propName, value[0]);

            if(bWasWaitDialogVisible)
            {
                ((XoneBaseActivity) currentActivity).showWaitDialogManually();
            }

            return 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return -1;
    }

    public static String cleanScriptStringValue(String value)
    {
        // Strips exactly one pair of matching outer quotes: 'abc' becomes abc, ''x'' becomes 'x',
        // and "a' stays unchanged.
        if(!TextUtils.isEmpty(value) && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))))
        {
            value = value.substring(1, value.length()-1);
        }

        return value;
    }

    public static void clearNotificationRunnables()
    {
        if (mapRunnables != null)
        {
            for (Iterator<Map.Entry<Integer, RunnableExecuteNode>> it = mapRunnables.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<Integer, RunnableExecuteNode> pairs = it.next();
                RunnableExecuteNode currentRunnable = pairs.getValue();

                if (currentRunnable != null)
                {
                    // Each runnable is disposed before its entry is removed.
                    currentRunnable.dispose();
                }

                it.remove();
            }

            // After this call mapRunnables is null, so any later use of it must check for null; a
            // second call does nothing.
            mapRunnables.clear();
            mapRunnables = null;
        }
    }

    public static boolean isIntentAvailable(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @ScriptAllowed
    public boolean confirm(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "confirm";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String sMessage = StringUtils.SafeToString(FunctionParams[0]);
        // MessageBox answers 1 for yes and 2 for no; any other answer is an error instead of a
        // default.
        switch(MessageBox(sMessage, "", 1))
        {
            case 1:
                return true;

            case 2:
                return false;

            default:
                throw new Exception(FunctionName + "(): Unknown value");
        }
    }

    @ScriptAllowed
    public String prompt(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "prompt";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        if ((FunctionParams.length != 1) && (FunctionParams.length != 2))
        {
            throw new XoneGenericException(-92119, "Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
        }

        final Activity currentEditView = xoneApp.get().getLastEditView();
        // Reset before the dialog is posted, so the wait loop below waits for this call's answer
        // and not a value left by an earlier prompt.
        sResultAux = null;

        // This method must run off the UI thread: the dialog is only built once the UI thread runs
        // this Runnable, and the polling loop below would block it otherwise.
        currentEditView.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(currentEditView);
                final EditText input = new EditText(currentEditView);

                alert.setTitle("");
                String sMessage = StringUtils.SafeToString(FunctionParams[0]);

                if (FunctionParams.length == 2)
                {
                    String sDefaultText = StringUtils.SafeToString(FunctionParams[1]);
                    input.setText(sDefaultText);
                }

                alert.setMessage(sMessage);
                input.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setMaxLines(1);
                input.setOnKeyListener(new View.OnKeyListener()
                {
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Enter is consumed, on both key down and key up, so it neither adds a
                        // line nor acts on the dialog; only the buttons close it.
                        return keyCode == KeyEvent.KEYCODE_ENTER;
                    }
                });

                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        sResultAux = input.getText().toString();

                        if(TextUtils.isEmpty(sResultAux))
                        {
                            sResultAux = "";
                        }

                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        sResultAux = "##CANCELLED##";
                        dialog.dismiss();
                    }
                });

                // The dialog cannot be dismissed with Back or by touching outside it, because
                // every way out has to set sResultAux; otherwise the wait loop below would never
                // end.
                alert.setCancelable(false);
                AlertDialog theInputBox = alert.create();
                theInputBox.show();
            }
        });

        // Block the script thread until the dialog sets a result
        while(sResultAux == null)
        {
            Thread.sleep(100);
        }

        // The result is null only when the user pressed Cancel; OK with an empty field returns ""
        // so scripts can tell the two apart.
        String sResult = null;
        if (TextUtils.isEmpty(sResultAux)
                || sResultAux.compareTo("##CANCELLED##") != 0)
        {
            sResult = sResultAux;
        }

        // Cleared again so the next prompt starts from the "no answer yet" state.
        sResultAux = null;
        return sResult;
    }

    @Override
    public boolean dispose()
    {
        // If any step throws, the remaining steps are skipped and false is returned.
        try
        {
            clearTextToSpeech();
            stopAndRecycleMediaRecorder();

            sCallbackNode = null;

            if (m_lstTypeInfoList != null)
            {
                m_lstTypeInfoList.clear();
                m_lstTypeInfoList = null;
            }

            if (m_propManagers != null)
            {
                m_propManagers.clear();
                m_propManagers = null;
            }

            if (m_runtime != null)
            {
                m_runtime = null;
            }

            if (mCameraDevice != null)
            {
                mCameraDevice = null;
            }

            if(mKeyguardLock != null)
            {
                // The keyguard is re-enabled before the reference is dropped, since after that
                // nothing could restore the lock screen.
                mKeyguardLock.reenableKeyguard();
                mKeyguardLock = null;
            }

            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    @ScriptAllowed
    public int openEditView(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "OpenEditView";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        // The argument must be an IXoneObject; anything else fails here with a ClassCastException.
        IXoneObject dataObject = (IXoneObject )FunctionParams[0];
        EditView editView = (EditView)xoneApp.get().getLastEditView();
        editView.editCustomObject(dataObject, 1);
        return 0;
    }

    @ScriptAllowed
    public IXoneActivity getView(Object ... FunctionParams) throws Exception
    {
        // No arguments returns the last edit view, or null when there is none. Arguments whose
        // first item is not an IXoneObject also return null.
        if (FunctionParams == null)
        {
            IXoneActivity activity = (IXoneActivity)xoneApp.get().getLastEditView();
            return activity == null ? null:activity;
        }
        else
        {
            try
            {
                if (FunctionParams.length > 0
                    && FunctionParams[0] instanceof IXoneObject)
                {
                    return xoneApp.getActivityFromObject((IXoneObject )FunctionParams[0]);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                // Logged and then rethrown so the script still sees the failure.
                throw ex;
            }
        }

        return null;
    }

    /**
     * Keeps remotePrintService in step with the binding: set on connect, null on disconnect, so
     * users of it must check for null.
     */
    private class RemoteServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            remotePrintService = IXonePrint.Stub.asInterface(boundService);
            Log.d(getClass().getSimpleName(), "onServiceConnected()");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            remotePrintService = null;
            Log.d(getClass().getSimpleName(), "onServiceDisconnected()");
        }
    };
}
