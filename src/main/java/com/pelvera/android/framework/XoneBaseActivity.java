/*
 * Base activity for screens that edit a data object. It tracks the selected view, property and
 * object, and moves work from background threads to the UI through a handler whose message codes
 * trigger refreshes, dialogs, wait and progress screens, barcode scans and node runs. Each value
 * write goes through UpdateDataObjecValue on a new thread: it raises the script-running flag,
 * writes, lowers the flag, then may post a refresh. Numbered dialogs are built once in
 * onCreateDialog and refilled in onPrepareDialog from fields set just before showDialog. The class
 * also launches map, file-picker and billing flows, stores script event callbacks, and keeps a
 * finish-all broadcast receiver registered from onCreate to onDestroy.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.billing.BillingService;
import com.pelvera.android.billing.ResponseHandler;
import com.pelvera.android.billing.XonePurchaseObserver;
import com.pelvera.android.browser.XoneFileBrowser;
import com.pelvera.android.framework.controls.XOneWebView;
import com.pelvera.android.framework.controls.XoneSlideControl;
import com.pelvera.android.framework.controls.XoneTimePickerDialog;
import com.pelvera.android.framework.controls.XoneTimePickerDialog_2_3;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.maps.XoneMapView;
import com.pelvera.maps.XoneMapsViewEmbed;
import com.pelvera.maps.asynctasks.DrawRouteAsyncTask;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@SuppressWarnings({"deprecation", "serial", "SynchronizeOnNonFinalField"})
public abstract class XoneBaseActivity extends FragmentActivity implements
        IXoneActivity {

    // Action of the broadcast that closes activities derived from this class. createIntentFilter
    // adds only this action, so the receiver never sees any other.
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    // Shared by every instance when it registers its receiver. It is built during static
    // initialisation, which works because the action above is a compile-time constant and is
    // already set at that point.
    public static final IntentFilter INTENT_FILTER = createIntentFilter();

    // An inner class, not a static one, so finish() and getIntent() act on the activity that owns
    // this receiver instance.
    public class BaseActivityReceiver extends BroadcastReceiver {

        /**
         * registerBaseActivityReceiver sets this and unRegisterBaseActivityReceiver clears it, so
         * onDestroy only calls unregisterReceiver for a receiver that is registered. Android
         * throws IllegalArgumentException when asked to unregister one that is not.
         */
        public boolean bIsRegistered = false;

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Every activity built on this class finishes when this broadcast arrives. With
            // "bExcludeEntryPoint" set, an activity started with the int extra "requestCode"
            // equal to Utils.ACTIVITY_ENTRY_POINT is kept. One without that extra reads -1 and
            // finishes.
            if ( intent.getAction().equals( FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION ) ) {
                boolean bExcludeEntryPoint = intent.getBooleanExtra( "bExcludeEntryPoint", false );
                if ( !bExcludeEntryPoint ) {
                    finish();
                } else {
                    if ( getIntent().getIntExtra( "requestCode", -1 ) != Utils.ACTIVITY_ENTRY_POINT ) {
                        finish();
                    }
                }
            }
        }
    }

    // Handler whose handleMessage receives the activity given to its constructor as its first
    // argument and dispatches on msg.what. setisExeScript, doRefreshSync and the script and
    // message paths post here, so the dialog, wait-screen and refresh work they request runs on
    // the handler's thread instead of on the worker that posted it.
    static class WeakHandler extends WeakReferenceHandler<XoneBaseActivity> {

        public WeakHandler( XoneBaseActivity reference ) {
            super( reference );
        }

        @Override
        protected void handleMessage( XoneBaseActivity reference, Message msg ) {
            // GENERIC_EXECUTE_NODE hands the whole message to doExecuteNodeFromMessage. That
            // method reads the node name and the arguments from the bundle and runs the node on a
            // new thread.
            if ( msg.what == Utils.GENERIC_EXECUTE_NODE ) {
                reference.doExecuteNodeFromMessage( msg );
            } else if ( msg.what == Utils.REFRESH_VIEW ) {
                // REFRESH_VIEW and REFRESH_VIEW_CUSTOM follow the same path. The field list may be
                // null, as sent by doRefreshSync(null), and that null is passed unchanged to the
                // subclass's Refresh.
                if ( reference != null ) {
                    String[] sRefreshFields = msg.getData().getStringArray( "refreshFields" );
                    reference.Refresh( true, sRefreshFields );
                }
            } else if ( msg.what == Utils.REFRESH_VIEW_CUSTOM ) {
                if ( reference != null ) {
                    String[] sRefreshFields = msg.getData().getStringArray( "refreshFields" );
                    reference.Refresh( true, sRefreshFields );
                }
            } else if ( msg.what == Utils.SHOW_INFO_MESSAGE ) {
                // The message parts are kept in fields instead of being passed along, because
                // onCreateDialog and onPrepareDialog read them for SHOW_INFO_DIALOG. Code 0 gives
                // the info icon and any other code gives the alert icon.
                reference._codeMessage = msg.getData().getInt( "code" );
                reference._titleMessage = msg.getData().getString( "title" );
                reference._textMessage = msg.getData().getString( "message" );
                reference.showDialog( Utils.SHOW_INFO_DIALOG );
            } else if ( msg.what == Utils.HANDLE_ERRORS ) {
                // Stores the same three fields as the info message, but the subclass's
                // HandleErrors decides what to show instead of the shared info dialog.
                reference._codeMessage = msg.getData().getInt( "code" );
                reference._titleMessage = msg.getData().getString( "title" );
                reference._textMessage = msg.getData().getString( "message" );
                reference.HandleErrors( reference._codeMessage, reference._titleMessage, reference._textMessage );
            } else if ( msg.what == Utils.SHOW_TABBYID ) {
                // Missing duration keys read as 0 through Bundle.getInt, and no tab parameters are
                // passed.
                String sGroup = msg.getData().getString( "group" );
                String inTransition = msg.getData().getString( "intransition" );
                String outTransition = msg.getData().getString( "outtransition" );
                int inTranDuration = msg.getData().getInt( "intransition_duration" );
                int outTranDuration = msg.getData().getInt( "outtransition_duration" );
                reference.ShowTabById( sGroup, inTransition, inTranDuration, outTransition, outTranDuration, null );
            } else if ( msg.what == Utils.SHOW_TABCONTENT ) {
                // Only the transition names are read here. Both durations are sent as -1 and the
                // content is shown in forward order.
                String inTransition = msg.getData().getString( "intransition" );
                String outTransition = msg.getData().getString( "outtransition" );
                reference.showTabContent( false, inTransition, -1, outTransition, -1, null );
            } else if ( msg.what == Utils.START_BARCODE_SCANNER ) {
                // barcode_tcodes may be absent. StartScanner then scans with the type alone.
                String sType = msg.getData().getString( "barcode_type" );
                String[] nCodes = msg.getData().getStringArray( "barcode_tcodes" );
                String sTarget = msg.getData().getString( "barcode_target" );
                if ( reference != null ) {
                    reference.StartScanner( sType, nCodes, sTarget );
                }
            } else if ( msg.what == Utils.START_EXECUTE_SCRIPT ) {
                try {
                    // showwait defaults to true when the key is missing, so a message without that
                    // entry still shows the loading screen.
                    boolean bShowWait = msg.getData().getBoolean( "showwait", true );
                    if ( bShowWait && reference != null ) {
                        reference.showWaitDialogManually();
                    }
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            } else if ( msg.what == Utils.SET_MAX_WAIT_DIALOG ) {
                try {
                    // _isWaitDialog is raised before setMaxWaitDialog, so the flag is set even if
                    // showing the progress dialog throws. The exception is only logged.
                    reference._isWaitDialog = true;
                    reference.setMaxWaitDialog( msg.getData().getInt( "max" ) );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            } else if ( msg.what == Utils.UPDATE_WAIT_DIALOG ) {
                try {
                    // Missing keys read as null for title and message and as 0 for value.
                    // updateWaitDialog records the value even when no progress dialog exists.
                    reference._isWaitDialog = true;
                    String sTitle = msg.getData().getString( "title" );
                    String sMessage = msg.getData().getString( "message" );
                    int value = msg.getData().getInt( "value" );
                    reference.updateWaitDialog( sTitle, sMessage, value );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            } else if ( msg.what == Utils.STOP_EXECUTE_SCRIPT ) {
                try {
                    boolean bShowWait = msg.getData().getBoolean( "showwait", true );
                    if ( bShowWait && reference != null ) {
                        reference.hideWaitDialogManually();
                    }
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                } finally {
                    // Runs whether showwait was false or hiding failed, so the flag is lowered
                    // whether or not the screen was hidden.
                    reference._isWaitDialog = false;
                }
            } else if ( msg.what == Utils.SHOW_MESSAGEBOX ) {
                // "repeat" defaults to 1. Every value is stored before
                // showDialog(Utils.SHOW_MESSAGEBOX_DIALOG) because onPrepareDialog passes them to
                // MessageBoxDialog.refresh.
                reference._options = msg.getData().getInt( "options" );
                reference._titleMessage = msg.getData().getString( "title" );
                reference._textMessage = msg.getData().getString( "message" );
                reference._msgSound = msg.getData().getString( "sound" );
                reference._msgVibrate = msg.getData().getString( "vibrate" );
                reference._msgRepeat = msg.getData().getInt( "repeat", 1 );
                reference.showDialog( Utils.SHOW_MESSAGEBOX_DIALOG );
            }
        }
    }

    // Public so worker threads and other classes can post to it. getHandler returns this same
    // instance.
    public Handler handler = new WeakHandler( this );

    /*--Bloque de Variables--*/
    public boolean _ExitAfterError;
    // Usable height in pixels, computed by getMaxScreenHeightSync. This value and the width below
    // are passed as size bounds when applyFormatToMainEdit loads the background image.
    public int _MaxScreenHeight;
    public int _MaxScreenWidth;
    // Where a scan result should go. StartScanner sets it right after it issues the scan request.
    public String sCurrentBarcodeTarget;
    // The progress dialog in use. onCreateDialog, onPrepareDialog and showProgressDialog set it.
    // updateWaitDialog sets it to null when the progress equals the maximum, and after that later
    // updates only record the value.
    public ScriptProgressDialog theProgressDialog;
    // May be null. show and dismiss calls then do nothing, and getWaitDialogVisibility reports
    // View.GONE.
    public ILoadingScreen vLoadingScreen;
    // Read by the info dialog's accept button. A false value there makes the edit view finish with
    // ACTIVITY_RESULT_CODE_ERROR.
    public Boolean _beforeEditOK;
    // Raised while the wait or progress dialog should be up. The progress messages and the
    // creation of the dialog set it, and STOP_EXECUTE_SCRIPT lowers it.
    public Boolean _isWaitDialog;
    public XoneDataCollection _dataColl;
    // Default object for edits made through this activity: date and time pickers, inline lists,
    // the slide view, pickFile called without an object argument, and executed nodes.
    public XoneDataObject _objItem;
    // The message fields below pass values from handler messages to onPrepareDialog. They are
    // written before showDialog, and the info dialog's accept button clears the code, title and
    // text.
    protected String _titleMessage = null;
    protected String _textMessage = null;
    protected String _msgSound = null;
    protected String _msgVibrate = null;
    protected int _codeMessage = 0;
    protected int _options = 0;
    // -1 means no maximum has been set yet. updateWaitDialog then uses and stores 100.
    public int _currentMax = -1;
    protected int _msgRepeat = 0;
    // Lock held by pickFile while it records the destination object and property. The destination
    // and property of one call are written together before another call can start writing.
    protected final Boolean _pickSync = true;
    // Maps an event key to a list of callback pairs. The map is created on the first bind call,
    // and CopyOnWriteArrayList lets a list be read while new callbacks are appended.
    protected ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Object, Object>>> _eventsJavascript;
    // Maps an event key to a list of script node names. The map is created on the first
    // WrapBindFunction call.
    protected ConcurrentHashMap<String, CopyOnWriteArrayList<String>> _eventsVbscript;
    // Target for the file chosen through pickFile: the object and property recorded when the
    // picker was started. They stay set until the next pickFile call replaces them.
    protected IXoneObject _pickFileDestination;
    protected String _pickFilePropName;
    // Stored from the showWait argument of applyFormatToMainEdit.
    protected boolean _showWait;
    /*--Fin bloque de Variables--*/

    private int _currentProgress;
    // Passed as the input flag to MessageBoxDialog.refresh when SHOW_MESSAGEBOX_DIALOG is
    // prepared. It is false unless something sets it.
    private boolean _input;
    // Path kept across the photo flow through setPhotoPath and getPhotoPath.
    private String _photoPath = null;
    // Script-running flag. setisExeScript posts a message only when the value changes, and the
    // executenode branch of UpdateDataObjecValue polls the flag through getisExeScript.
    private boolean _isExeScript;
    // View the user last acted on. Date, time and inline-list results are written through it, and
    // when it is an ICollectionListView those writes go to that list control instead.
    private View _viewSelected;
    // Property name that date, time, slide and inline-list results are written to when the
    // selected view is not a list control.
    public String _propSelected;

    // Writes the picked date back. When a list control is selected the date goes to that control.
    // Otherwise it goes to the selected property of _objItem, together with the time shown next to
    // the date field.
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
            try {
                if ( getViewSelected() != null ) {
                    // Only the date fields change, so the time of day stays at the moment the
                    // calendar was created. monthOfYear is zero-based, as Calendar expects.
                    Calendar c = Calendar.getInstance();
                    c.set( year, monthOfYear, dayOfMonth );
                    StringBuilder sTmp = new StringBuilder( Utils.getDateFormatLocale( XoneBaseActivity.this, c ) );
                    // The selected view must sit in a LinearLayout that also holds
                    // R.id.edittimetext. If the lookup or a cast fails, the catch below reports
                    // the error and returns before the dialog is removed.
                    StringBuilder sTime = new StringBuilder( ( ( TextView ) ( ( LinearLayout ) getViewSelected().getParent() ).findViewById( R.id.edittimetext ) ).getText() );
                    if ( getViewSelected() instanceof ICollectionListView ) {
                        ( ( ICollectionListView ) getViewSelected() ).setCurrentDateTimeValue( sTmp.toString(), null, false );
                    } else {
                        if ( _propSelected != null ) {
                            // The value is a two-element array of date text and time text, so a
                            // date-time field keeps its time when only the date is picked.
                            setCurrentViewDataValue( _objItem, _propSelected, new String[]{ sTmp.toString(), sTime.toString() }, false );
                        } else {
                            ErrorsJobs.ErrorMessage( handler, -1, "Propiedad no seteada", "No se ha encontrado valor para propSelected" );
                        }
                        //Sin onchange no se redibuja el control, se pone el texto directamente
                        if ( StringUtils.IsEmptyString( _objItem.FieldPropertyValue( _propSelected, "onchange" ) ) ) {
                            ( ( TextView ) getViewSelected() ).setText( sTmp.toString() );
                        }
                    }
                }
            } catch ( Exception ex ) {
                // Returning here skips the removal below, so after an error the same picker
                // instance is used again the next time it is shown.
                ErrorsJobs.ErrorMessage( handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData() );
                return;
            }
            try {
                // Removing the dialog makes the next showDialog(Utils.DATE_DIALOG_ID) build it again
                // with the current field's date-mode.
                dismissDialog( Utils.DATE_DIALOG_ID );
                removeDialog( Utils.DATE_DIALOG_ID );
            } catch ( Exception e ) {
                //El dialogo ya no existe
            }
        }
    };

    // Writes the picked time back, either alone or together with the date shown next to the time
    // field, depending on the property's type and mask.
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
            try {
                if ( getViewSelected() != null ) {
                    StringBuilder sTmp = new StringBuilder();
                    // Both parts are padded to two digits, so hour 9 and minute 5 become 09:05.
                    sTmp.append( Utils.ceroLeftPaddingString( String.valueOf( hourOfDay ), 2 ) );
                    sTmp.append( ":" );
                    sTmp.append( Utils.ceroLeftPaddingString( String.valueOf( minute ), 2 ) );
                    if ( getViewSelected() instanceof ICollectionListView ) {
                        ( ( ICollectionListView ) getViewSelected() ).setCurrentDateTimeValue( null, sTmp.toString(), false );
                    } else if ( _propSelected != null ) {
                        //Campo de texto con mascara de hora: solo se guarda la hora
                        boolean bOnlyTime = _objItem.FieldPropertyValue( _propSelected, "type" ).startsWith( "T" )
                                && StringUtils.StringsAreEqual( "Hh#:#Mm", _objItem.FieldPropertyValue( _propSelected, "mask" ) );
                        // Example: type T with mask Hh#:#Mm stores only 09:05. Any other type or
                        // mask stores the text of R.id.editdatetext and 09:05 together.
                        if ( bOnlyTime ) {
                            setCurrentViewDataValue( _objItem, _propSelected, new String[]{ sTmp.toString() }, false );
                        } else {
                            StringBuilder sDate = new StringBuilder( ( ( TextView ) ( ( LinearLayout ) getViewSelected().getParent() ).findViewById( R.id.editdatetext ) ).getText() );
                            setCurrentViewDataValue( _objItem, _propSelected, new String[]{ sDate.toString(), sTmp.toString() }, false );
                        }
                        // The text shown is the time alone, even when a date was stored with it.
                        if ( StringUtils.IsEmptyString( _objItem.FieldPropertyValue( _propSelected, "onchange" ) ) ) {
                            ( ( TextView ) getViewSelected() ).setText( sTmp.toString() );
                        }
                    }
                }
            } catch ( Exception ex ) {
                // As in the date listener, an error leaves the picker dialog registered, so the
                // same instance is reused.
                ErrorsJobs.ErrorMessage( handler, "", ex, xoneApp.getAndroidFrameworkApplication().appData() );
                return;
            }
            try {
                // Removed so the next showDialog(Utils.TIME_DIALOG_ID) rebuilds the picker with the
                // current field's interval and mode.
                dismissDialog( Utils.TIME_DIALOG_ID );
                removeDialog( Utils.TIME_DIALOG_ID );
            } catch ( Exception e ) {
                //El dialogo ya no existe
            }
        }
    };

    public View getViewSelected() {
        return _viewSelected;
    }


    // Computes _MaxScreenHeight. In fullscreen mode it is the display height, using the real size
    // from API 17 on. Otherwise it starts from the display height, subtracts the status bar height
    // less any title bar height, and then subtracts the action bar height.
    public void getMaxScreenHeightSync() {
        Rect rectangle = new Rect();
        final Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame( rectangle );

        final Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        if ( xoneApp.getAndroidFrameworkApplication() != null && xoneApp.getAndroidFrameworkApplication().getIsFullscreenMode() ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                getWindowManager().getDefaultDisplay().getRealMetrics( displayMetrics );
            } else {
                getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            }
            _MaxScreenHeight = displayMetrics.heightPixels;
        } else {
            // The top of the visible frame is taken as the status bar height. The top of the
            // content view includes the status, title and action bars.
            int statusBarHeight = rectangle.top;
            int contentViewTop = window.findViewById( Window.ID_ANDROID_CONTENT ).getTop();
            int titleBarHeight = 0;

            int nActionBar = Utils.getActionBarHeightIfPresent( this );

            // A content top of 0 means nothing sits above the content, so the title bar stays at
            // 0.
            if ( contentViewTop != 0 ) {

                titleBarHeight = contentViewTop - nActionBar - statusBarHeight;
            }

            // Example: display 1920, status bar 75, action bar 168 and content top 243 give a
            // title bar of 0 and a height of 1920 - 75 - 168 = 1677.
            _MaxScreenHeight = displayMetrics.heightPixels - ( statusBarHeight - titleBarHeight );
            _MaxScreenHeight -= nActionBar;
        }
    }


    // Posts the measurement to the queue of the content root. It runs after onCreate returns, so
    // it does not read the window frame and content top before the layout exists.
    @SuppressWarnings("deprecation")
    private void getMaxScreenHeightAsync() {
        ViewGroup root = ( ViewGroup ) findViewById( android.R.id.content );
        root.post( new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                getMaxScreenHeightSync();
            }
        } );
    }


    @Override
    public synchronized void setisExeScript( boolean _isExeScript, boolean bShowWaitDialog ) {
        // Only a change of state posts a message, so nested true calls show the wait screen once
        // and the first false call hides it. Example: true, true, false posts
        // START_EXECUTE_SCRIPT and then STOP_EXECUTE_SCRIPT.
        if ( this._isExeScript != _isExeScript ) {
            this._isExeScript = _isExeScript;
            // The bundle below carries the showwait flag, which the handler reads to decide
            // whether to show or hide the loading screen.
            Message msg = handler.obtainMessage();
            if ( _isExeScript ) {
                msg.what = Utils.START_EXECUTE_SCRIPT;
            } else {
                msg.what = Utils.STOP_EXECUTE_SCRIPT;
            }
            Bundle data = new Bundle();
            data.putBoolean( "showwait", bShowWaitDialog );
            msg.setData( data );
            handler.sendMessage( msg );
        }
    }


    // Follows the same transition rule as the two-argument form. The bundle also carries a
    // showprogress flag.
    @Override
    public synchronized void setisExeScript( boolean _isExeScript, boolean showWaitDialog, boolean showProgress ) {
        if ( this._isExeScript != _isExeScript ) {
            this._isExeScript = _isExeScript;
            Message msg = handler.obtainMessage();
            if ( _isExeScript ) {
                msg.what = Utils.START_EXECUTE_SCRIPT;
            } else {
                msg.what = Utils.STOP_EXECUTE_SCRIPT;
            }
            Bundle data = new Bundle();
            data.putBoolean( "showwait", showWaitDialog );
            data.putBoolean( "showprogress", showProgress );
            msg.setData( data );
            handler.sendMessage( msg );
        }
    }


    // Polled every 50 ms by UpdateDataObjecValue's executenode wait loop until a node run lowers
    // the flag.
    @Override
    public boolean getisExeScript() {
        return _isExeScript;
    }


    @Override
    public void setPropSelected( String value ) {
        _propSelected = value;
    }


    /**
     * Devuelve _propSelected.
     */
    @Override
    public String getPropSelected() {
        return _propSelected;
    }


    @Override
    public void setViewSelected( View value ) {
        _viewSelected = value;
    }


    @Override
    public void setPhotoPath( String _photoPath ) {
        this._photoPath = _photoPath;
    }


    @Override
    public String getPhotoPath() {
        return _photoPath;
    }


    // Returns null when either argument is null. Otherwise it returns the property's contents
    // attribute, which names the collection a map view lists.
    public static String getContentName( XoneDataObject objItem, String propName ) throws Exception {
        if ( objItem == null || propName == null )
            return null;

        return objItem.FieldPropertyValue( propName, "contents" );
    }


    // Copies map options from the property's attributes into the intent. Each block has its own
    // try, so if reading one attribute fails the others are still copied. Only non-empty strings
    // are added.
    private static void addExtraInfoToMapView( XoneDataObject objItem, String propName, Intent intent ) {
        try {
            String ApiKey = objItem.FieldPropertyValue( propName, "googlemaps-apikey" );
            if ( !TextUtils.isEmpty( ApiKey ) ) {
                intent.putExtra( "googlemap_key", ApiKey );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }


        int zoom;
        try {
            // start-zoom is always put, with 16 when the attribute does not convert to an int.
            zoom = NumberUtils.SafeToInt( objItem.FieldPropertyValue( propName, "start-zoom" ), 16 );
            intent.putExtra( "start-zoom", zoom );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        try {
            String marker = objItem.FieldPropertyValue( propName, "marker-icon" );
            if ( !TextUtils.isEmpty( marker ) ) {
                intent.putExtra( "marker-icon", marker );
            }

            String myPoint = objItem.FieldPropertyValue( propName, "mypoint-icon" );
            if ( !TextUtils.isEmpty( myPoint ) ) {
                intent.putExtra( "mypoint-icon", myPoint );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }


    // Resolves one map parameter. An empty value gives an empty string. A value starting with
    // ##FLD_ is evaluated against the object as the given type. Anything else, or a failed
    // evaluation, goes through Utils.cleanStringValue. Example: ##FLD_LAT returns the object's
    // field value as a string.
    private static String getEvaluatedValue( XoneDataObject objItem, String value, String type ) {
        String val;
        if ( TextUtils.isEmpty( value ) ) {
            val = "";
        } else {
            try {
                if ( value.startsWith( "##FLD_" ) ) {
                    return StringUtils.SafeToString( objItem.GetValueFromString( value, type ) );
                }
            } catch ( Exception ex ) {
                //Si no se puede evaluar se usa el valor literal
            }
            val = Utils.cleanStringValue( value );
        }
        return val;
    }


    // Builds the map from coordinates written in the method attribute. When there are none, it
    // uses the coords-params, address-params and description-params attributes. It then starts
    // XoneMapView in a new task. Any error is only logged, and no map opens.
    public void createMapViewFromButton( XoneDataObject objItem, String propName, String sMethod ) {
        try {

            String s = sMethod.trim();

            // The search for the opening parenthesis starts at the length of startnavigator, 14
            // characters. For startnavigator(40.4,-3.7;41.3,2.1), n is 14 and n1 is the index of
            // the closing parenthesis.
            int n = s.indexOf( "(", "startnavigator".length() );
            int n1 = s.indexOf( ")", n );

            String[] coordparams = null;
            String[] addrparams = null;
            String[] descparams = null;

            // Without parentheses indexOf returns -1, and the attribute lists are used instead.
            // Coordinates taken from parentheses leave the address and description lists empty.
            if ( n > 0 && n < n1 ) {
                coordparams = s.substring( n + 1, n1 ).split( ";" );
            } else {

                String coords = objItem.FieldPropertyValue( propName, "coords-params" );
                String addrs = objItem.FieldPropertyValue( propName, "address-params" );
                String descs = objItem.FieldPropertyValue( propName, "description-params" );

                if ( !TextUtils.isEmpty( coords ) ) {
                    coordparams = coords.split( ";" );
                }

                if ( !TextUtils.isEmpty( addrs ) ) {
                    addrparams = addrs.split( ";" );
                }

                if ( !TextUtils.isEmpty( descs ) ) {
                    descparams = descs.split( ";" );
                }
            }

            ArrayList<String> addrs = new ArrayList<String>();
            ArrayList<String> coords = new ArrayList<String>();
            ArrayList<String> desc = new ArrayList<String>();
            String[] eachCoord;

            if ( coordparams != null ) {
                for ( int i = 0; i < coordparams.length; i++ ) {
                    // Each entry must have the form lat,lng. An entry without a comma throws at
                    // eachCoord[1], and the outer catch then drops the whole map.
                    eachCoord = coordparams[i].split( "," );
                    String lat = getEvaluatedValue( objItem, eachCoord[0], "T" );
                    String lng = getEvaluatedValue( objItem, eachCoord[1], "T" );
                    // Coordinates travel as lat##lng strings, so 40.4 and -3.7 become 40.4##-3.7.
                    coords.add( lat + "##" + lng );
                }
            }

            if ( addrparams != null ) {
                for ( int i = 0; i < addrparams.length; i++ ) {
                    addrs.add( getEvaluatedValue( objItem, addrparams[i], "T" ) );
                }
            }

            if ( descparams != null ) {
                for ( int i = 0; i < descparams.length; i++ ) {
                    desc.add( getEvaluatedValue( objItem, descparams[i], "T" ) );
                }
            }

            Intent intent = new Intent();
            addExtraInfoToMapView( objItem, propName, intent );
            intent.putExtra( "address", addrs );
            intent.putExtra( "coords", coords );
            intent.putExtra( "descriptions", desc );
            intent.setClass( getApplicationContext(), XoneMapView.class );
            intent.setAction( "android.intent.action.MAIN" );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );
        } catch ( Exception e ) {

            e.printStackTrace();
        }
    }


    // Collects every row of the contents collection with its coordinates, address and description,
    // then starts XoneMapView. Returns null on success, or an error text for the caller to show.
    public String createMapViewFromContent( XoneDataObject objItem, String propName ) {
        String errMsg = null;
        try {
            String contentName = getContentName( objItem, propName );

            if ( TextUtils.isEmpty( contentName ) ) {
                errMsg = "Error, contents attribute not defined for mapview.";
            } else {
                XoneDataCollection coll = objItem.Contents( contentName );
                if ( coll == null ) {
                    errMsg = "Error, contents node or collection missing for mapview.";
                } else {

                    ArrayList<String> addrs = new ArrayList<String>();
                    ArrayList<String> coords = new ArrayList<String>();
                    ArrayList<String> desc = new ArrayList<String>();

                    // The collection properties flagged mapview-address, mapview-latitude and
                    // mapview-longitude with the value true name the fields to read. Every
                    // property flagged mapview-description adds one description line.
                    String spropAddr = XmlUtils.GetNodeAttr( coll.getProperties().SelectSingleNode( "prop", "mapview-address", "true" ), "name" );
                    String spropLat = XmlUtils.GetNodeAttr( coll.getProperties().SelectSingleNode( "prop", "mapview-latitude", "true" ), "name" );
                    String spropLong = XmlUtils.GetNodeAttr( coll.getProperties().SelectSingleNode( "prop", "mapview-longitude", "true" ), "name" );
                    XmlNodeList spropDesc = coll.getProperties().SelectNodes( "prop", "mapview-description", "true" );

                    // Rows are loaded first when the collection is not fully loaded, so getCount
                    // covers all of them.
                    if ( !coll.getFull() ) {
                        coll.LoadAll();
                    }

                    Double dlat, dlong;
                    for ( int i = 0; i < coll.getCount(); i++ ) {

                        if ( !TextUtils.isEmpty( spropLat ) && !TextUtils.isEmpty( spropLong ) ) {
                            dlat = coll.get( i ).GetDblVal( spropLat );
                            dlong = coll.get( i ).GetDblVal( spropLong );
                            // A coordinate of exactly 0 in either field counts as missing. A null
                            // entry is still added so the three lists stay aligned by row index:
                            // if row 3 has no coordinates, its address is still at index 3.
                            if ( dlat != 0 && dlong != 0 ) {
                                coords.add( dlat.toString() + "##" + dlong.toString() );
                            } else {
                                coords.add( null );
                            }
                        } else {
                            coords.add( null );
                        }

                        addrs.add( coll.get( i ).GetRawStringField( spropAddr ) );

                        StringBuilder descBuilder = new StringBuilder();
                        for ( int j = 0; j < spropDesc.count(); j++ ) {
                            if ( descBuilder.length() > 0 ) {
                                descBuilder.append( "\n" );
                            }
                            // Description fields are joined with newlines in property order.
                            descBuilder.append( coll.get( i ).GetRawStringField( XmlUtils.GetNodeAttr( spropDesc.get( j ), "name" ) ) );
                        }

                        // Each description ends with ##ID## followed by the value of the row's id
                        // field.
                        desc.add( descBuilder.toString() + "##ID##" + coll.get( i ).GetRawStringField( coll.getIdFieldName() ) );
                    }
                    // The rows are dropped once the lists are built. The intent carries only the
                    // collection name.
                    coll.Clear();

                    Intent intent = new Intent();
                    addExtraInfoToMapView( objItem, propName, intent );
                    intent.putExtra( "contentcollection", coll.getName() );
                    intent.putExtra( "address", addrs );
                    intent.putExtra( "coords", coords );
                    intent.putExtra( "descriptions", desc );
                    intent.putExtra( "contentname", coll.getName() );
                    intent.setClass( getApplicationContext(), XoneMapView.class );
                    intent.setAction( "android.intent.action.MAIN" );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity( intent );
                }
            }
        } catch ( XoneGenericException ex ) {
            ex.printStackTrace();
            // Code -1024 gets its own collection-not-found text. Every other failure gets the
            // generic text.
            if ( ex.getCode() == -1024 ) {
                errMsg = "Error, collection not found.";
            } else {
                errMsg = "Error launching google maps, check logcat output for details.";
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
            errMsg = "Error launching google maps, check logcat output for details.";
        }

        return errMsg;
    }


    // Checks by reflection whether the map activity class is present. Any exception counts as not
    // present.
    private static boolean isMapsSupport() {
        boolean bMapsEnabled;

        try {
            Class cmap = WrapReflection.checkIfClassExist( "com.pelvera.maps.XoneMapView" );
            bMapsEnabled = ( cmap != null );
        } catch ( Exception ex ) {
            bMapsEnabled = false;
        }
        return bMapsEnabled;
    }


    // Chooses the source of the map. A non-empty method attribute means coordinates from the
    // button definition. Otherwise the rows come from the contents collection. Missing map support
    // and content errors are reported through ErrorsJobs with code -1.
    public void createMapView( XoneDataObject objItem, String propName ) {
        try {
            if ( !isMapsSupport() ) {
                ErrorsJobs.ErrorMessage( handler, -1, "", getString( R.string.mapsnotfound ) );
            } else {
                String sMethod = objItem.FieldPropertyValue( propName, "method" );

                if ( !TextUtils.isEmpty( sMethod ) ) {
                    createMapViewFromButton( objItem, propName, sMethod );
                } else {
                    String result = createMapViewFromContent( objItem, propName );
                    if ( !TextUtils.isEmpty( result ) ) {
                        ErrorsJobs.ErrorMessage( handler, -1, "", result );
                    }
                }
            }
        } catch ( Exception ex ) {

            ex.printStackTrace();
        }
    }


    // Writes the text of the focused edit field to the selected property of _objItem,
    // synchronously. Only a view with id R.id.edittext counts. Errors reach the caller.
    public void updateLastFocusViewWithException() throws Exception {
        if ( ( getViewSelected() != null ) && ( getViewSelected().getId() == R.id.edittext ) ) {
            String sValue = ( ( EditText ) getViewSelected() ).getText().toString();

            FrameworkUtils.setDataObjectValue( this, _objItem, _propSelected, sValue );
        }
    }


    // Does the same write as updateLastFocusViewWithException, but reports errors itself. Returns
    // true after a write or when no edit field is focused. Otherwise it returns what
    // ErrorsJobs.ErrorMessage returns.
    public boolean updateLastFoscusView() {
        try {
            if ( ( getViewSelected() != null ) && ( getViewSelected().getId() == R.id.edittext ) ) {
                String sValue = ( ( EditText ) getViewSelected() ).getText().toString();

                FrameworkUtils.setDataObjectValue( this, _objItem, _propSelected, sValue );
            }

            return true;
        } catch ( Exception e ) {
            return ErrorsJobs.ErrorMessage( handler, "", e, xoneApp.getAndroidFrameworkApplication().appData() );
        }
    }


    // Sends a value to the selected list control, which knows its own row and property. Otherwise
    // it sends the value to the given object and property through the threaded
    // UpdateDataObjecValue.
    private synchronized void setCurrentViewDataValue( XoneDataObject objItem, String sProp, Object[] value, Boolean bForceRefresh ) {
        View view = getViewSelected();
        if ( view instanceof ICollectionListView ) {
            ( ( ICollectionListView ) view ).setCurrentViewDataValue( value, bForceRefresh );
        } else {
            UpdateDataObjecValue( objItem, sProp, value, bForceRefresh );
        }
    }


    // A null or missing file writes a single null and does not force a refresh. An existing file
    // is written as its Base64 text. Encoding errors are only logged.
    public synchronized void UpdateDataObjecValue( IXoneObject objItem, String sProp, File value, final boolean bForceRefresh ) {
        if ( value == null || !value.exists() ) {
            UpdateDataObjecValue( objItem, sProp, new Object[]{ null } );
        } else {
            try {
                UpdateDataObjecValue( objItem, sProp, new String[]{ Base64.encodeFromFile( value.getAbsolutePath() ) }, bForceRefresh );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }


    public synchronized void UpdateDataObjecValue( IXoneObject objItem, String sProp, File value ) {
        UpdateDataObjecValue( objItem, sProp, value, false );
    }


    // The String, File and three-argument overloads all end in the four-argument Object[] version.
    // Those without a refresh flag pass false.
    @Override
    public synchronized void UpdateDataObjecValue( IXoneObject objItem, String sProp, String value ) {
        UpdateDataObjecValue( objItem, sProp, new String[]{ value } );
    }


    public synchronized void UpdateDataObjecValue( IXoneObject objItem, String sProp, String value, Boolean bForceRefresh ) {
        UpdateDataObjecValue( objItem, sProp, new String[]{ value }, bForceRefresh );
    }


    public synchronized void UpdateDataObjecValue( IXoneObject objItem, String sProp, Object[] value ) {
        UpdateDataObjecValue( objItem, sProp, value, false );
    }


    // Starts a new thread for each call and returns at once; the synchronized keyword only covers
    // starting that thread. The thread raises the script flag, writes through
    // FrameworkUtils.setDataObjectValue, lowers the flag, and then asks checkisRefresh whether a
    // refresh is due.
    public synchronized void UpdateDataObjecValue( final IXoneObject objItem, final String sProp, final Object[] value, final Boolean bForceRefresh ) {
        new Thread( new Runnable() {

            /**
             * Verifica si lanza un refresh o un executenode luego de ejecutar el UpdateDataObjectValue
             */
            private Boolean checkisRefresh( IXoneObject objItem, String sProp ) {
                // Decides whether the write should be followed by a full refresh, and runs
                // onchange actions while doing so. Any exception makes the answer false.
                boolean bRefresh = false;
                if ( objItem != null && !StringUtils.IsEmptyString( sProp ) ) {
                    try {
                        String sType = objItem.FieldPropertyValue( sProp, "type" );
                        String sOnRefresh = objItem.FieldPropertyValue( sProp, "onchange" );
                        // For NC properties the refresh attribute decides, with true as the
                        // default.
                        if ( StringUtils.StringsAreEqual( sType, "NC" ) ) {
                            bRefresh = StringUtils.ParseBoolValue( objItem.FieldPropertyValue( sProp, "refresh" ), true );
                        }

                        String sMapCol, sMapFld;
                        sMapCol = objItem.FieldPropertyValue( sProp, "mapcol" );
                        sMapFld = objItem.FieldPropertyValue( sProp, "mapfld" );

                        // A property mapped to another collection through mapcol and mapfld always
                        // asks for a refresh.
                        if ( !TextUtils.isEmpty( sMapFld ) && !TextUtils.isEmpty( sMapCol ) ) {
                            bRefresh = true;

                            if ( TextUtils.isEmpty( sOnRefresh ) ) {
                                //Sin onchange se refrescan los campos enlazados a esta propiedad
                                XmlNodeList lstLinked = objItem.getOwnerCollection().getProperties().SelectNodes( "prop", "linkedto", sProp );
                                if ( lstLinked != null && lstLinked.count() > 0 ) {
                                    String[] refreshFields = new String[lstLinked.count()];
                                    for ( int i = 0; i < lstLinked.count(); i++ ) {
                                        refreshFields[i] = lstLinked.get( i ).getAttrValue( "name" );
                                    }

                                    // Only EditView activities refresh the linked fields here, and
                                    // they do it directly from this worker thread.
                                    if ( XoneBaseActivity.this instanceof EditView ) {
                                        XoneBaseActivity.this.Refresh( true, refreshFields );
                                    }
                                }
                            }
                        }


                        if ( !TextUtils.isEmpty( sOnRefresh ) ) {
                            String sParam;
                            String nodeName;
                            int n, n1;

                            // onchange holds actions separated by semicolons, handled in order,
                            // for example refresh(TOTAL);executenode(calc).
                            String[] lstParams = sOnRefresh.split( ";" );
                            for ( String lstParam : lstParams ) {
                                sParam = lstParam;
                                if ( !TextUtils.isEmpty( sParam ) ) {
                                    sParam = sParam.trim();
                                }
                                if ( !TextUtils.isEmpty( sOnRefresh ) ) {
                                    // Matching ignores case and looks for the word anywhere, so
                                    // any entry containing refresh counts. When a parenthesis
                                    // appears after the first character, an EditView refreshes the
                                    // listed fields at once, in addition to the full refresh
                                    // later.
                                    if ( sParam.toLowerCase().contains( "refresh" ) ) {
                                        bRefresh = true;
                                        if ( sParam.indexOf( '(' ) > 0 && ( XoneBaseActivity.this instanceof EditView ) ) {
                                            String[] refreshFields = Utils.getRefreshFields( sParam, true );
                                            XoneBaseActivity.this.Refresh( true, refreshFields );
                                        }
                                    } else if ( sParam.toLowerCase().contains( "executenode" ) ) {
                                        n = sParam.indexOf( "(" );
                                        n1 = sParam.indexOf( ")" );
                                        // n must be past index 10. executenode has 11 characters,
                                        // so executenode(calc) gives n = 11, n1 = 16 and the node
                                        // name calc.
                                        if ( n > 10 && n < n1 ) {
                                            nodeName = sParam.substring( n + 1, n1 );

                                            if ( !StringUtils.IsEmptyString( nodeName ) ) {
                                                // The flag is raised before the node thread starts,
                                                // and bRefresh is cleared, so a node on its own does
                                                // not trigger the general refresh. A later refresh
                                                // entry can set it again.
                                                setisExeScript( true, true );
                                                bRefresh = false;
                                                EditViewExecuteNode runNode = new EditViewExecuteNode( ( xoneApp ) getApplication(), XoneBaseActivity.this, objItem, handler, nodeName );
                                                Thread threadRunNode = new Thread( runNode );
                                                threadRunNode.start();
                                            }
                                        }

                                        // Blocks this worker thread in 50 ms steps until
                                        // setisExeScript lowers the flag, so later entries run
                                        // after the node finishes. When no node was started, run()
                                        // has already lowered the flag and the loop ends at once.
                                        while ( getisExeScript() ) {
                                            try {
                                                Thread.sleep( 50 );
                                            } catch ( InterruptedException e ) {
                                                e.printStackTrace();
                                            }
                                            Thread.yield();
                                        }
                                    }

                                }
                            }
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        bRefresh = false;
                    }
                }
                return bRefresh;
            }


            @Override
            public void run() {
                // Posts START_EXECUTE_SCRIPT unless the flag was already raised, which shows the
                // loading screen.
                setisExeScript( true, true );

                try {
                    // A false result from the write lowers the flag and ends the thread with no
                    // refresh. An exception is reported, but the refresh check still runs.
                    if ( !FrameworkUtils.setDataObjectValue( XoneBaseActivity.this, objItem, sProp, value ) ) {
                        setisExeScript( false, true );
                        return;
                    }
                } catch ( Exception e ) {

                    ErrorsJobs.ErrorMessage( handler, "", e, ( ( xoneApp ) XoneBaseActivity.this.getApplication() ).appData() );
                }

                // Lowered before checkisRefresh so that its executenode wait loop starts from a
                // cleared flag.
                setisExeScript( false, true );

                try {
                    // checkisRefresh is evaluated first, so its onchange actions run even when
                    // bForceRefresh is true.
                    if ( checkisRefresh( objItem, sProp ) || bForceRefresh ) {
                        XoneBaseActivity.this.doRefreshSync( null );
                    }
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        } ).start();
    }


    // Returns View.GONE when there is no loading screen, otherwise the screen's own visibility.
    public int getWaitDialogVisibility() {
        return vLoadingScreen == null ? View.GONE : vLoadingScreen.getVisibility();
    }


    public void setWaitLoading( boolean loadWait ) {
        if ( loadWait ) {
            showWaitDialogManually();
        } else {
            hideWaitDialogManually();
        }
    }


    public void showWaitDialogManually() {
        if ( vLoadingScreen != null ) {
            vLoadingScreen.show();
        }
    }


    public void hideWaitDialogManually() {
        if ( vLoadingScreen != null ) {
            vLoadingScreen.dismiss();
        }
    }


    // Returns as soon as the message is posted. The refresh runs later, when the handler processes
    // REFRESH_VIEW, and a null array reaches Refresh unchanged.
    public synchronized void doRefreshSync( String[] sRefreshFields ) {
        Message msg = handler.obtainMessage();
        // getData creates an empty bundle when the message has none, so the array can be put
        // directly.
        msg.getData().putStringArray( "refreshFields", sRefreshFields );
        msg.what = Utils.REFRESH_VIEW;
        handler.sendMessage( msg );
    }


    // Subclass contract: the handler messages and dialog buttons of this class call the refresh,
    // tab, result and error methods below.
    @Override
    public abstract void Refresh( String[] refreshFields );

    @Override
    public abstract void Refresh( boolean bRefresh, String[] refreshFields );

    @Override
    public abstract boolean getisRefreshing();

    // SHOW_TABCONTENT messages call this with bReverse false and both durations set to -1.
    public abstract void showTabContent( boolean bReverse, String inTransition, int inTranDuration, String outTransition, int outTranDuration, String[] tabParams );

    public abstract void ShowTabById( String sGroup, String inTransition, int inTranDuration, String outTransition, int outTranDuration, String[] tabParams );


    @Override
    public abstract void setresultCode( int resultCode );

    @Override
    public abstract int getresultCode();


    @Override
    public abstract void editCustomObject( IXoneObject objItem, int mode );


    @Override
    public abstract void editCustomObject( IXoneObject objItem );


    @Override
    public abstract void finishEditViewActivity( int resultCode );


    @Override
    public abstract void finishEditViewActivity();


    @Override
    public abstract void HandleErrors( int codeMessage, String errorTitle, String errorMessage );


    @Override
    public abstract void setResultCodeAndData( int resultCode, Intent data );


    @Override
    public abstract void setScrollSeleted( int nPosition, int nOffset );


    //Llena la lista con los valores de sValues separados por sep
    protected static void getMapCollFromValues( List<Map<String, Object>> lst, String sValues, String sep ) throws Exception {
        // sep is a regular expression for String.split, and trailing empty entries are dropped.
        // a,b,c gives titles a, b and c with ids 0, 1 and 2, while a,b, gives only two entries.
        try {
            //Separar la lista por el separador y generar un id de acuerdo a la posicion.
            String[] values = sValues.split( sep );
            for ( int i = 0; i < values.length; i++ ) {
                Map<String, Object> temp = new HashMap<String, Object>();
                temp.put( "title", values[i] );
                temp.put( "id", i );
                lst.add( temp );
            }
        } catch ( Exception e ) {
            throw e;
        }
    }


    // Fills lst by walking the collection with StartBrowse and MoveNext, up to editinline-rows
    // rows, or 1000 when that attribute is unset or not a number. EndBrowse runs in finally,
    // whether the walk succeeds or throws.
    protected static void getMapCollDataFromStartBrowse( XoneDataCollection coll, List<String> lstFields, List<Map<String, Object>> lst, String propSeparator, String sMapFld ) throws Exception {
        try {
            String sMaxCombo = coll.CollPropertyValue( "editinline-rows" );
            int nMax = 1000;
            if ( !TextUtils.isEmpty( sMaxCombo ) ) {
                try {
                    nMax = Integer.parseInt( sMaxCombo );
                } catch ( NumberFormatException e ) {
                    Utils.DebugLog( "XoneAndroidFramework", "Error: editinline-rows inv\u00ef\u00bf\u00bdlido" );
                }
            }

            coll.StartBrowse();
            // Stops at the first null current item or at the row limit, whichever comes first.
            for ( int i = 0; coll.getCurrentItem() != null && i < nMax; i++ ) {
                XoneDataObject obj = coll.getCurrentItem();
                StringBuilder value = new StringBuilder();
                for ( int j = 0; j < lstFields.size(); j++ ) {
                    if ( value.length() > 0 ) {
                        // Separator between fields: ##CARRETURN## or an empty value gives a
                        // newline, and anything else is used as it is. It is added only after
                        // non-empty text, so an empty NAME followed by CITY Rome gives Rome with
                        // no leading separator.
                        if ( TextUtils.equals( propSeparator, "##CARRETURN##" ) ) {
                            value.append( "\n" );
                        } else if ( !TextUtils.isEmpty( propSeparator ) ) {
                            value.append( propSeparator );
                        } else {
                            value.append( "\n" );
                        }
                    }
                    value.append( obj.GetRawStringField( lstFields.get( j ) ) );
                }
                // The id is the raw value of the mapfld field, not a position.
                Object oFld = obj.get( sMapFld );
                Map<String, Object> temp = new HashMap<String, Object>();
                temp.put( "title", value.toString() );
                temp.put( "id", oFld );
                lst.add( temp );
                coll.MoveNext();
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            if ( coll != null ) {
                try {
                    coll.EndBrowse();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }


    // Uses the same entry format as getMapCollDataFromStartBrowse, but loads every row with
    // LoadAll and has no row limit.
    protected static void getMapCollDataFromLoadAll( XoneDataCollection coll, List<String> lstFields, List<Map<String, Object>> lst, String propSeparator, String sMapFld ) throws Exception {
        try {
            coll.LoadAll();
            for ( int i = 0; i < coll.getCount(); i++ ) {
                XoneDataObject obj = coll.get( i );

                StringBuilder value = new StringBuilder();
                for ( int j = 0; j < lstFields.size(); j++ ) {
                    if ( value.length() > 0 ) {
                        if ( TextUtils.equals( propSeparator, "##CARRETURN##" ) && value.length() > 0 ) {
                            value.append( "\n" );
                        } else if ( !TextUtils.isEmpty( propSeparator ) ) {
                            value.append( propSeparator );
                        } else {
                            value.append( "\n" );
                        }
                    }
                    value.append( obj.GetRawStringField( lstFields.get( j ) ) );
                }
                Object oFld = obj.get( sMapFld );
                Map<String, Object> temp = new HashMap<String, Object>();
                temp.put( "title", value.toString() );
                temp.put( "id", oFld );
                lst.add( temp );
            }
        } catch ( Exception e ) {
            throw e;
        }
    }


    //Devuelve la lista de valores seleccionables del campo enlazado
    protected List<Map<String, Object>> getMapColData( XoneDataObject objItem, String FieldName ) {
        // Has two sources. A literal mapcol-values list on the linked property gives position ids.
        // Otherwise the collection named by mapcol gives mapfld values as ids. Returns null when
        // either pair of attributes is missing, when the collection is not found, or after an
        // error is reported.
        List<Map<String, Object>> lst = null;
        try {
            String sLinkedField = objItem.FieldPropertyValue( FieldName, "linkedfield" );
            String sLinkedTo = objItem.FieldPropertyValue( FieldName, "linkedto" );

            if ( StringUtils.IsEmptyString( sLinkedField ) || StringUtils.IsEmptyString( sLinkedTo ) )
                return null;

            String sValues = objItem.FieldPropertyValue( sLinkedTo, "mapcol-values" );

            if ( !TextUtils.isEmpty( sValues ) ) {
                lst = new ArrayList<Map<String, Object>>();
                getMapCollFromValues( lst, sValues, "," );
            } else {
                String sMapCol = objItem.FieldPropertyValue( sLinkedTo, "mapcol" );
                String sMapFld = objItem.FieldPropertyValue ( sLinkedTo, "mapfld" );
                String sFilter = objItem.FieldPropertyValue( sLinkedTo, "filter", false );

                if ( StringUtils.IsEmptyString( sMapCol ) || StringUtils.IsEmptyString( sMapFld ) )
                    return null;

                XoneDataCollection coll = objItem.getOwnerCollection().getOwnerApp().GetCollection( sMapCol );
                if ( coll == null )
                    return null;

                String filter = "";
                if ( !StringUtils.IsEmptyString( sFilter ) ) {
                    // The filter is prepared against the object. The collection is cleared only
                    // when the prepared filter differs, so an unchanged filter keeps the loaded
                    // rows. Without a filter attribute the collection filter is reset to null.
                    filter = objItem.PrepareSqlString( sFilter );
                    if ( !StringUtils.StringsAreEqual( coll.getFilter(), filter ) ) {
                        coll.setFilter( objItem.PrepareSqlString( sFilter ) );
                        coll.Clear();
                    }
                } else {
                    coll.setFilter( null );
                }
                lst = new ArrayList<Map<String, Object>>();
                ArrayList<String> lstFields = new ArrayList<String>();

                // Entries show the fields whose visible attribute is 15. When there are none, they
                // show the linked field alone.
                XmlNodeList lstVisible = coll.getProperties().SelectNodes( "prop", "visible", "15" );
                if ( lstVisible == null ) {
                    lstFields.add( sLinkedField );
                } else if ( lstVisible.count() == 0 ) {
                    lstFields.add( sLinkedField );
                } else {
                    for ( int i = 0; i < lstVisible.count(); i++ ) {
                        lstFields.add( lstVisible.get( i ).getAttrValue( "name" ) );
                    }
                }
                // showinline-cleaner puts an empty entry with id 0 at the top of the list.
                if ( StringUtils.ParseBoolValue( objItem.FieldPropertyValue( FieldName, "showinline-cleaner" ), false ) ) {

                    Map<String, Object> temp = new HashMap<String, Object>();
                    temp.put( "title", "" );
                    temp.put( "id", 0 );
                    lst.add( temp );
                }

                String propSeparator = objItem.FieldPropertyValue( FieldName, "showinline-prop-separator" );

                // With loadall true on the collection, every row is loaded. Otherwise the rows are
                // browsed up to the editinline-rows limit.
                if ( StringUtils.ParseBoolValue( coll.CollPropertyValue( "loadall" ), false ) ) {
                    getMapCollDataFromLoadAll( coll, lstFields, lst, propSeparator, sMapFld );
                } else {
                    getMapCollDataFromStartBrowse( coll, lstFields, lst, propSeparator, sMapFld );
                }
                if ( lstFields != null )
                    lstFields.clear();
                lstFields = null;

                if ( lstVisible != null )
                    lstVisible.clear();
                lstVisible = null;
            }

        } catch ( Exception e ) {

            lst = null;
            ErrorsJobs.ErrorMessage( handler, "", e, xoneApp.getAndroidFrameworkApplication().appData() );

        }

        return lst;
    }


    // Applies the collection's screen-orientation, or the application's setting when that is
    // empty. Does nothing when there is no object or no application.
    protected void setForceScreenOrientation( XoneDataObject _objItem ) {
        if ( _objItem == null || xoneApp.getAndroidFrameworkApplication() == null )
            return;

        String screenOrientation = _objItem.getOwnerCollection().CollPropertyValue( "screen-orientation" );
        if ( TextUtils.isEmpty( screenOrientation ) ) {
            screenOrientation = xoneApp.getAndroidFrameworkApplication().getScreenOrientation();
        }

        ControlsUtils.setScreenOrientation( this, screenOrientation );
    }


    // Empty by default, for subclasses to override.
    protected void applyTransitionInActivity() {
    }


    // Records showWait and, when an image name is given, sets the background of the edit frame on
    // the UI thread. The image path is resolved against the app's resource path and locale before
    // loading, within the stored screen size. Load errors are only logged.
    protected void applyFormatToMainEdit( String imgBk, boolean showWait ) {
        _showWait = showWait;

        if ( !TextUtils.isEmpty( imgBk ) ) {
            runOnUiThread( new Runnable() {

                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    try {
                        View view = findViewById( R.id.editmainframe );
                        if ( view != null ) {
                            String fileDefaultLocation =
                                    XoneFileManager.getLocaleFileName(
                                            XoneBaseActivity.this,
                                            Utils.getAbsolutePath( xoneApp.getAndroidFrameworkApplication().getAppName(), xoneApp.getAndroidFrameworkApplication().getExecutionPath(), imgBk, false, Utils.RESOURCES_PATH ),
                                            xoneApp.getAndroidFrameworkApplication().useTranslation() );

                            Drawable dr = xoneApp.getAndroidFrameworkApplication().loadExternalFixedDrawableFile(
                                    XoneBaseActivity.this,
                                    fileDefaultLocation,
                                    0,
                                    _MaxScreenWidth,
                                    _MaxScreenHeight );
                            if ( dr != null ) {
                                view.setBackgroundDrawable( dr );
                            }
                        }
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
            } );
        }
    }


    // True when the selected view is a list control, which then receives values directly.
    private boolean isContentSelected() {
        return ( getViewSelected() instanceof ICollectionListView );
    }


    // Writes the adapter item at position. With a literal mapcol-values list, the item's title
    // text goes into FieldName itself, with a forced refresh. With a collection, the item's id
    // goes into the linked property without forcing a refresh. Example: choosing the entry titled
    // Rome with id 7 writes 7 to the linkedto property.
    public void setMapValueFromAdapter( BaseAdapter adap, XoneDataObject objItem, String FieldName, int position ) {
        try {
            if ( adap != null && objItem != null && !StringUtils.IsEmptyString( FieldName ) ) {
                String sLinkedField = objItem.FieldPropertyValue( FieldName, "linkedfield" );
                String sLinkedTo = objItem.FieldPropertyValue( FieldName, "linkedto" );

                if ( StringUtils.IsEmptyString( sLinkedField ) || StringUtils.IsEmptyString( sLinkedTo ) )
                    return;

                String sValues = objItem.FieldPropertyValue( sLinkedTo, "mapcol-values" );

                if ( !TextUtils.isEmpty( sValues ) ) {
                    Object item = adap.getItem( position );
                    if ( item instanceof Map<?, ?> ) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> temp = ( Map<String, Object> ) item;
                        if ( isContentSelected() ) {
                            ( ( ICollectionListView ) getViewSelected() ).setCurrentViewDataValue( new Object[]{ temp.get( "title" ) }, true );
                        } else {
                            UpdateDataObjecValue( objItem, FieldName, new Object[]{ temp.get( "title" ) }, true );
                        }
                    }
                } else {
                    String sMapCol = objItem.FieldPropertyValue( sLinkedTo, "mapcol" );
                    String sMapFld = objItem.FieldPropertyValue( sLinkedTo, "mapfld" );

                    if ( StringUtils.IsEmptyString( sMapCol ) || StringUtils.IsEmptyString( sMapFld ) ){
                        return;
                    }
                    Object o = null;
                    Object item = adap.getItem( position );

                    // The id comes from a map entry or from a ListItemProperties. An item of any
                    // other type leaves o as null, and null is written.
                    if ( item instanceof Map<?, ?> ) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> temp = ( Map<String, Object> ) item;
                        o = temp.get( "id" );
                    } else if ( item instanceof ListItemProperties ) {
                        ListItemProperties temp = ( ListItemProperties ) item;
                        o = temp.getID();
                    }
                    if ( isContentSelected() ) {
                        ( ( ICollectionListView ) getViewSelected() ).setCurrentViewDataValue( sLinkedTo, new Object[]{ o }, true );
                    } else {
                        UpdateDataObjecValue( objItem, sLinkedTo, new Object[]{ o } );
                    }
                }
            }
        } catch ( Exception ex ) {
            ErrorsJobs.ErrorMessage( handler, "", ex, ( ( xoneApp ) getApplication() ).appData() );
        }
    }


    // Dialog SLIDEVIEW_DIALOG_ID is dismissed even when the write fails.
    public void selectSlideItem( BaseAdapter adap, XoneDataObject objItem, String FieldName, int position ) {
        try {

            setMapValueFromAdapter( adap, objItem, FieldName, position );
        } catch ( Exception ex ) {
            ErrorsJobs.ErrorMessage( handler, "", ex, ( ( xoneApp ) getApplication() ).appData() );
        } finally {
            dismissDialog( Utils.SLIDEVIEW_DIALOG_ID );
        }
    }


    // Typing does not filter the list; it selects the first option whose text starts with what was
    // typed. Always uses _objItem and _propSelected. Returns null when getMapColData has nothing,
    // and then dialog EDITINLINE_DIALOG_ID is not created.
    private AlertDialog createCustomEditInline( String sTheme ) throws Exception {
        // Builds the keyboard variant: a title, a text box with a hidden cursor, a button that
        // opens the soft keyboard, and the list of options.
        String sTitle = _objItem.PropertyTitle( _propSelected );

        List<Map<String, Object>> mapList = getMapColData( _objItem, _propSelected );
        AlertDialog inlineDialog;
        if ( mapList != null ) {
            AlertDialog.Builder bld = UiUtils.getNewThemedAlertDialogBuilder( this, sTheme );
            // Cancelling also removes the dialog, so the next showDialog builds the list again
            // from current data.
            bld.setCancelable( true ).setOnCancelListener(
                    new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            dialog.dismiss();
                            removeDialog( Utils.EDITINLINE_DIALOG_ID );
                        }
                    } );

            LinearLayout ln = ( LinearLayout ) View.inflate( this, R.layout.editinlinecustom, null );
            TextView txt = ( TextView ) ln.findViewById( R.id.editinlinetitle );
            txt.setText( sTitle );

            final EditText txtinput = ( EditText ) ln.findViewById( R.id.editinlineinput );
            txtinput.setCursorVisible( false );
            ImageButton bt = ( ImageButton ) ln.findViewById( R.id.editinlinekeyboardbt );
            final ListView lst = ( ListView ) ln.findViewById( R.id.editinlinelistview );

            bt.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    InputMethodManager mgr = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
                    mgr.showSoftInput( txtinput, InputMethodManager.SHOW_IMPLICIT );
                }
            } );

            bld.setView( ln );

            lst.setAdapter( new SimpleAdapter( this, mapList, R.layout.simple_list_item_1, new String[]{ "title" }, new int[]{ android.R.id.text1 } ) );

            lst.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick( AdapterView<?> lAdapter, View v, int position, long id ) {
                    try {
                        // The adapter is the SimpleAdapter set above. The value is written through
                        // setMapValueFromAdapter, and then the dialog is dismissed and removed.
                        setMapValueFromAdapter( ( SimpleAdapter ) lAdapter.getAdapter(), _objItem, _propSelected, position );

                        dismissDialog( Utils.EDITINLINE_DIALOG_ID );
                        removeDialog( Utils.EDITINLINE_DIALOG_ID );

                        //Ocultar el teclado tras seleccionar el item
                        if ( getViewSelected() != null ) {
                            InputMethodManager inputMethodManager = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
                            inputMethodManager.hideSoftInputFromWindow( getViewSelected().getWindowToken(), 0 );
                        }
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
            } );

            txtinput.addTextChangedListener( new TextWatcher() {

                @Override
                public void onTextChanged( CharSequence mBuffer, int nStart, int nBefore, int nCount ) {
                    if ( !TextUtils.isEmpty( mBuffer ) ) {
                        // Text is compared in lower case with the US locale, so typing MA selects
                        // the first title that starts with ma, such as Madrid. Empty text changes
                        // nothing.
                        String sBuffer = mBuffer.toString().toLowerCase( Locale.US );
                        ListAdapter mAdapter = lst.getAdapter();
                        for ( int i = 0; i < mAdapter.getCount(); i++ ) {
                            Object mItem = mAdapter.getItem( i );
                            Object mValue = null;
                            if ( mItem instanceof Map<?, ?> ) {
                                mValue = ( ( Map<?, ?> ) mItem ).get( "title" );

                            } else if ( mItem instanceof ListItemProperties ) {
                                ListItemProperties mTemp = ( ListItemProperties ) mItem;
                                // For ListItemProperties items the id string is compared instead
                                // of a title.
                                mValue = mTemp.getsID();
                            }

                            if ( mValue != null ) {
                                String sValue = mValue.toString().toLowerCase( Locale.US );
                                if ( sValue.startsWith( sBuffer ) ) {
                                    lst.setSelection( i );
                                    break;
                                }
                            }
                        }
                    }
                }


                @Override
                public void beforeTextChanged( CharSequence charsequence, int i, int j, int k ) {
                }


                @Override
                public void afterTextChanged( Editable editable ) {
                }
            } );

            inlineDialog = bld.create();
        } else {
            inlineDialog = null;
        }
        return inlineDialog;
    }


    // Hides the status and navigation bars with sticky immersive flags. Errors are only logged.
    @SuppressLint("NewApi")
    private void setFullscreen() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        // The flags are applied again on every focus change, not only in onCreate, so fullscreen
        // mode is restored whenever focus changes.
        if ( xoneApp.getAndroidFrameworkApplication().getIsFullscreenMode() ) {
            setFullscreen();
        }
    }


    // Lets a subclass run FragmentActivity.onCreate while skipping this class's steps: no height
    // measurement, no fullscreen flags and no receiver registration.
    // unRegisterBaseActivityReceiver checks its flag, so onDestroy still works in that case.
    public void skipBaseActivityOnCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The measurement is posted first and runs later. The receiver is registered before
        // super.onCreate, and the pick target is cleared after it.
        getMaxScreenHeightAsync();

        if ( xoneApp.getAndroidFrameworkApplication().getIsFullscreenMode() ) {
            setFullscreen();
        }
        registerBaseActivityReceiver();

        super.onCreate( savedInstanceState );

        _pickFileDestination = null;
        _pickFilePropName = null;
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy. The flag check makes this harmless when
        // registration was skipped.
        unRegisterBaseActivityReceiver();
        super.onDestroy();
    }


    // Builds each dialog id once. The dialog API used here keeps the instance until removeDialog
    // is called, and onPrepareDialog refreshes it before each show. Creation errors are logged and
    // return null.
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dlg;
        Calendar c;
        switch ( id ) {
            case Utils.EDITINLINE_DIALOG_ID:
                try {
                    return createEditInlineDialog();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                    return null;
                }

            case Utils.SLIDEVIEW_DIALOG_ID:
                try {
                    // A plain dialog that can be cancelled. On each show, onPrepareDialog fills it
                    // with a new slide control for the current property.
                    dlg = new Dialog( this );
                    dlg.setCancelable( true );

                    return dlg;
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                    return null;
                }

            case Utils.DATE_DIALOG_ID:
                try {
                    c = Calendar.getInstance();
                    // date-mode is read from the property named by the selected view's tag. 1
                    // gives holo dark. 2 gives device default light on API 14 and up, else holo
                    // light. 3 gives device default dark, else holo dark. Anything else, including
                    // a read error, gives holo light.
                    int dateMode = 0;
                    try {
                        if ( _viewSelected != null ) {
                            String sProp = ( String ) _viewSelected.getTag();
                            dateMode = NumberUtils.SafeToInt( _objItem.FieldPropertyValue( sProp, "date-mode" ), 0 );
                        }
                    } catch ( Exception e1 ) {
                        dateMode = 0;
                    }
                    switch ( dateMode ) {
                        case 1:
                            dateMode = AlertDialog.THEME_HOLO_DARK;
                            break;
                        case 2:
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                                dateMode = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                            } else {
                                dateMode = AlertDialog.THEME_HOLO_LIGHT;
                            }
                            break;
                        case 3:
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                                dateMode = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                            } else {
                                dateMode = AlertDialog.THEME_HOLO_DARK;
                            }
                            break;
                        default:
                            dateMode = AlertDialog.THEME_HOLO_LIGHT;
                            break;
                    }

                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                        // The dialog starts on today's date. onPrepareDialog moves it to the
                        // field's date.
                        dlg = new DatePickerDialog( this, dateMode, mDateSetListener, c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DATE ) );
                    } else {
                        dlg = new DatePickerDialog( this, mDateSetListener, c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DATE ) );
                    }
                    return dlg;
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                    return null;
                }

            case Utils.TIME_DIALOG_ID:
                try {
                    c = Calendar.getInstance();
                    // A time-interval above 1, such as 15, selects XoneTimePickerDialog, or its
                    // variant for versions before Honeycomb, with that interval. time-mode maps to
                    // themes the same way date-mode does.
                    int nInterval = 1;
                    int timeMode = 0;
                    try {
                        if ( _viewSelected != null ) {
                            String sProp = ( String ) _viewSelected.getTag();
                            nInterval = NumberUtils.SafeToInt( _objItem.FieldPropertyValue( sProp, "time-interval" ), 1 );
                            timeMode = NumberUtils.SafeToInt( _objItem.FieldPropertyValue( sProp, "time-mode" ), 0 );
                            // The field's current text presets the hour and minute when both parse
                            // to values of 0 or more. Otherwise the current time is kept.
                            StringBuilder sTime = new StringBuilder( ( ( TextView ) _viewSelected ).getText() );
                            String stmp;
                            int nHour;
                            int nMinute;
                            if ( sTime.length() > 0 ) {
                                stmp = sTime.toString();
                                nHour = Utils.getTimePartFromString( stmp, Utils.HOUR );
                                nMinute = Utils.getTimePartFromString( stmp, Utils.MINUTE );
                                if ( nHour >= 0 && nMinute >= 0 ) {
                                    c.set( Calendar.HOUR_OF_DAY, nHour );
                                    c.set( Calendar.MINUTE, nMinute );
                                }
                            }
                        }
                    } catch ( Exception e1 ) {
                        //Se conservan los valores leidos hasta el fallo
                    }

                    switch ( timeMode ) {
                        case 1:
                            timeMode = AlertDialog.THEME_HOLO_DARK;
                            break;
                        case 2:
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                                timeMode = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                            } else {
                                timeMode = AlertDialog.THEME_HOLO_LIGHT;
                            }

                            break;
                        case 3:
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                                timeMode = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                            } else {
                                timeMode = AlertDialog.THEME_HOLO_DARK;
                            }
                            break;
                        default:
                            timeMode = AlertDialog.THEME_HOLO_LIGHT;
                            break;
                    }

                    if ( nInterval <= 1 ) {
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                            dlg = new TimePickerDialog( this, timeMode, mTimeSetListener, c.get( Calendar.HOUR ), c.get( Calendar.MINUTE ), true );
                        } else {
                            dlg = new TimePickerDialog( this, mTimeSetListener, c.get( Calendar.HOUR ), c.get( Calendar.MINUTE ), true );
                        }
                    } else {
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                            dlg = new XoneTimePickerDialog( this, timeMode, mTimeSetListener, c.get( Calendar.HOUR ), c.get( Calendar.MINUTE ), true, nInterval );
                        } else {
                            dlg = new XoneTimePickerDialog_2_3( this, mTimeSetListener, c.get( Calendar.HOUR ), c.get( Calendar.MINUTE ), true, nInterval );
                        }
                    }

                    return dlg;
                } catch ( Exception ex ) {

                    ex.printStackTrace();
                    return null;
                }

            // Id 2003 builds a date picker without a theme, set to today, that shares
            // mDateSetListener.
            case 2003:
                try {
                    c = Calendar.getInstance();
                    return new DatePickerDialog( this, mDateSetListener, c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DATE ) );
                } catch ( Exception ex ) {

                    ex.printStackTrace();
                    return null;
                }

            case Utils.SHOW_INFO_DIALOG:
                try {
                    // Built with the app theme. On later shows, onPrepareDialog applies the same
                    // rules for icon, title and message.
                    AlertDialog.Builder bld = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.getApplication().getAppTheme() );
                    if ( _codeMessage == 0 ) {
                        bld.setIcon( android.R.drawable.ic_dialog_info );
                    } else {
                        bld.setIcon( android.R.drawable.ic_dialog_alert );
                    }
                    if ( !StringUtils.IsEmptyString( _titleMessage ) ) {
                        bld.setTitle( _titleMessage );
                    }
                    bld.setMessage( _textMessage );
                    // Not cancelable, so only the accept button closes it. That button clears the
                    // stored message fields and may finish the edit view with result
                    // ACTIVITY_RESULT_CODE_ERROR.
                    bld.setCancelable( false );

                    bld.setPositiveButton( getString( R.string.aceptar ), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int whichButton ) {
                            _codeMessage = 0;
                            _titleMessage = null;
                            _textMessage = null;

                            dialog.dismiss();

                            // Finishes the edit view when the earlier edit check failed or when
                            // _ExitAfterError is set.
                            if ( _beforeEditOK == false || _ExitAfterError ) {
                                finishEditViewActivity( Utils.ACTIVITY_RESULT_CODE_ERROR );
                            }
                        }
                    } );
                    return bld.create();
                } catch ( Exception ex ) {

                    ex.printStackTrace();
                    return null;
                }

            case Utils.WAIT_PROGRESS_DIALOG_ID:
                try {
                    // Creating dialog WAIT_PROGRESS_DIALOG_ID marks the wait state as active.
                    // onPrepareDialog resets its style and progress on every show.
                    _isWaitDialog = true;
                    // The new dialog also becomes theProgressDialog, so setMaxWaitDialog and
                    // updateWaitDialog can reach it.
                    theProgressDialog = ScriptProgressDialog.getNew( this );
                    return theProgressDialog;
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                    return null;
                }

            case Utils.SHOW_MESSAGEBOX_DIALOG:
                try {
                    // The content is applied later by MessageBoxDialog.refresh in onPrepareDialog.
                    return new MessageBoxDialog( this );

                } catch ( Exception ex ) {

                    ex.printStackTrace();
                }
                return null;
        }

        return null;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Utils.DebugLog( "XoneLowMemory", "XoneBaseActivity onLowMemory: (" + String.valueOf( hashCode() ) + ")" );
    }


    @Override
    public void onTrimMemory( int level ) {
        super.onTrimMemory( level );
        Utils.DebugLog( "XoneLowMemory", "XoneBaseActivity onTrimMemory: (" + String.valueOf( hashCode() ) + ") Level: " + String.valueOf( level ) );
    }


    // Skips null buttons and sets visibility only when it differs, in both hideButtons and
    // showButtons below.
    private static void hideButtons( Button... buttonsArray ) {
        for ( Button button : buttonsArray ) {
            if ( button != null && button.getVisibility() != View.GONE ) {
                button.setVisibility( View.GONE );
            }
        }
    }


    private static void showButtons( Button... buttonsArray ) {
        for ( Button button : buttonsArray ) {
            if ( button != null && button.getVisibility() != View.VISIBLE ) {
                button.setVisibility( View.VISIBLE );
            }
        }
    }


    // Targets the list control's selected object and property when a list control is selected,
    // otherwise _objItem and _propSelected. The theme attribute, or the app theme when it is
    // empty, styles the dialog. With showinline-keyboard true, createCustomEditInline builds the
    // dialog instead.
    private Dialog createEditInlineDialog() throws Exception {
        XoneDataObject objItem;
        String sProp;
        if ( getViewSelected() instanceof ICollectionListView ) {
            ICollectionListView lsContent = ( ICollectionListView ) getViewSelected();
            objItem = ( XoneDataObject ) lsContent.getSelectedObject();
            sProp = lsContent.getSelectedProperty();
        } else {
            objItem = _objItem;
            sProp = _propSelected;
        }
        String sTheme = StringUtils.SafeToString( objItem.FieldPropertyValue( sProp, "theme" ), xoneApp.getApplication().getAppTheme() );
        AlertDialog inlineDialog;
        if ( StringUtils.ParseBoolValue( objItem.FieldPropertyValue( sProp, "showinline-keyboard" ), false ) ) {
            inlineDialog = createCustomEditInline( sTheme );
        } else {
            String sTitle = objItem.PropertyTitle( sProp );
            List<Map<String, Object>> mapList = getMapColData( objItem, sProp );
            if ( mapList != null ) {
                AlertDialog.Builder bld = UiUtils.getNewThemedAlertDialogBuilder( this, sTheme );
                bld.setCancelable( true );
                bld.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        dialog.dismiss();
                        removeDialog( Utils.EDITINLINE_DIALOG_ID );
                    }
                } );
                // A single-choice list in which no item is checked at first, because the checked
                // index is -1.
                bld.setSingleChoiceItems( new SimpleAdapter( this, mapList, R.layout.simple_list_item_1, new String[]{ "title" }, new int[]{ android.R.id.text1 } ), -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                try {
                                    XoneDataObject objSelected;
                                    String sPropSelected;
                                    // The target is looked up again when the item is clicked, so
                                    // the value goes to whatever object and property are selected
                                    // at that moment.
                                    if ( getViewSelected() instanceof ICollectionListView ) {
                                        ICollectionListView lsContent = ( ICollectionListView ) getViewSelected();
                                        objSelected = ( XoneDataObject ) lsContent.getSelectedObject();
                                        sPropSelected = lsContent.getSelectedProperty();
                                    } else {
                                        objSelected = _objItem;
                                        sPropSelected = _propSelected;
                                    }
                                    setMapValueFromAdapter( ( SimpleAdapter ) ( ( AlertDialog ) dialog ).getListView().getAdapter(), objSelected, sPropSelected, which );
                                    dialog.dismiss();
                                    // Removing EDITINLINE_DIALOG_ID after a choice or a cancel
                                    // makes showDialog rebuild the list next time with current
                                    // data and filters.
                                    removeDialog( Utils.EDITINLINE_DIALOG_ID );
                                    //Ocultar el teclado tras seleccionar el item
                                    if ( getViewSelected() != null ) {
                                        InputMethodManager inputMethodManager = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
                                        inputMethodManager.hideSoftInputFromWindow( getViewSelected().getWindowToken(), 0 );
                                    }
                                } catch ( Exception ex ) {
                                    ex.printStackTrace();
                                }
                            }
                        } );
                bld.setTitle( sTitle );
                inlineDialog = bld.create();
            } else {
                inlineDialog = null;
            }
        }
        return inlineDialog;
    }


    // Refills cached dialogs with current values before each show, because onCreateDialog runs
    // only once per id until removeDialog is called.
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        Calendar c;
        switch ( id ) {
            case Utils.DATE_DIALOG_ID:
                try {
                    c = Calendar.getInstance();
                    if ( _propSelected != null && _objItem != null ) {
                        try {
                            Object value = _objItem.get( _propSelected );
                            if ( value != null ) {
                                // The stored value sets the picker's date. A Date or Calendar is
                                // used directly. A String is parsed with the format that
                                // Utils.getCorrectFormatFromStringDate picks for it. Any other
                                // type, or a failed parse, leaves today's date.
                                if ( value instanceof Date ) {
                                    c.setTime( ( Date ) value );
                                } else if ( value instanceof Calendar ) {
                                    c = ( Calendar ) value;
                                } else if ( value instanceof String ) {
                                    SimpleDateFormat format = new SimpleDateFormat( Utils.getCorrectFormatFromStringDate( ( String ) value ) );
                                    c.setTime( format.parse( ( String ) value ) );
                                }
                            }
                            try {
                                // From API 11 on, the max-date attribute, parsed the same way,
                                // sets the latest date the picker allows. A bad value is logged
                                // and no limit is set.
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                                    String sMaxValue = _objItem.FieldPropertyValue( _propSelected, "max-date" );
                                    if ( !TextUtils.isEmpty( sMaxValue ) ) {
                                        Calendar maxDate = Calendar.getInstance();
                                        maxDate.setTime( new SimpleDateFormat( Utils.getCorrectFormatFromStringDate( sMaxValue ) ).parse( sMaxValue ) );
                                        ( ( DatePickerDialog ) dialog ).getDatePicker().setMaxDate( maxDate.getTimeInMillis() );
                                    }
                                }
                            } catch ( Exception ex ) {
                                ex.printStackTrace();
                            }
                        } catch ( Exception e1 ) {
                            //Valor no interpretable: se muestra la fecha actual
                        }
                    }
                    ( ( DatePickerDialog ) dialog ).updateDate( c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DATE ) );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

            case Utils.TIME_DIALOG_ID:
                try {
                    c = Calendar.getInstance();
                    try {
                        if ( getViewSelected() != null ) {
                            // Reads the time from the selected view's text, as onCreateDialog
                            // does, so reopening the picker shows the last chosen time.
                            StringBuilder sTime = new StringBuilder( ( ( TextView ) getViewSelected() ).getText() );
                            if ( sTime.length() > 0 ) {
                                String stmp = sTime.toString();
                                int nHour = Utils.getTimePartFromString( stmp, Utils.HOUR );
                                int nMinute = Utils.getTimePartFromString( stmp, Utils.MINUTE );
                                if ( nHour >= 0 && nMinute >= 0 ) {
                                    c.set( Calendar.HOUR_OF_DAY, nHour );
                                    c.set( Calendar.MINUTE, nMinute );
                                }
                            }
                        }
                    } catch ( Exception e1 ) {
                        //Se muestra la hora actual
                    }
                    ( ( TimePickerDialog ) dialog ).updateTime( c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ) );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

            case Utils.SLIDEVIEW_DIALOG_ID:
                try {
                    // A new slide control, built for _objItem and _propSelected, replaces the
                    // content on every show.
                    LinearLayout slide = new XoneSlideControl( this, ( xoneApp ) getApplication(), _objItem, _propSelected, true );
                    String title = _objItem.PropertyTitle( _propSelected );
                    dialog.setTitle( title );
                    dialog.setContentView( slide, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

            case Utils.SHOW_INFO_DIALOG:
                try {
                    // Repeats the rules used at creation, because the cached dialog would
                    // otherwise keep the previous message.
                    if ( _codeMessage == 0 ) {
                        ( ( AlertDialog ) dialog ).setIcon( android.R.drawable.ic_dialog_info );
                    } else {
                        ( ( AlertDialog ) dialog ).setIcon( android.R.drawable.ic_dialog_alert );
                    }
                    if ( !StringUtils.IsEmptyString( _titleMessage ) ) {
                        ( ( AlertDialog ) dialog ).setTitle( _titleMessage );
                    }
                    ( ( AlertDialog ) dialog ).setMessage( _textMessage );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

            case Utils.WAIT_PROGRESS_DIALOG_ID:
                try {
                    _isWaitDialog = true;
                    theProgressDialog = ( ScriptProgressDialog ) dialog;
                    theProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                    // Restores the last progress recorded by updateWaitDialog and clears the
                    // message and title, so text left from a previous run is not shown.
                    theProgressDialog.setProgress( _currentProgress );
                    theProgressDialog.setMessage( "" );
                    theProgressDialog.setTitle( null );
                    theProgressDialog.setCancelable( false );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

            case Utils.SHOW_MESSAGEBOX_DIALOG:
                try {
                    ( ( MessageBoxDialog ) dialog ).refresh( _options, _input, _msgSound, _msgVibrate, _msgRepeat, _titleMessage, _textMessage );
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
    }


    // -1 means no maximum and becomes 100. showProgressDialog resets the maximum to 0, so the real
    // maximum is set after that call.
    private void setMaxWaitDialog( int max ) {
        if ( max == -1 ) {
            max = 100;
        }
        _currentMax = max;
        showProgressDialog();
        if ( theProgressDialog != null ) {
            theProgressDialog.setMax( max );
        }
    }


    // The value is remembered even when no dialog is showing, and it is restored when dialog
    // WAIT_PROGRESS_DIALOG_ID is shown again. Only a value exactly equal to the maximum dismisses
    // and drops the dialog.
    // Example: max 100 with value 100 closes it; value 99 keeps it open.
    private void updateWaitDialog( String title, String message, int value ) {
        _currentProgress = value;
        if ( theProgressDialog != null ) {
            theProgressDialog.setTitle( title );
            theProgressDialog.setMessage( message );
            theProgressDialog.setProgress( value );

            // A maximum that was never set is taken as 100 and stored.
            if ( _currentMax == -1 ) {
                theProgressDialog.setMax( 100 );
                _currentMax = 100;
            } else {
                theProgressDialog.setMax( _currentMax );
            }
            if ( value == _currentMax ) {
                theProgressDialog.dismiss();
                theProgressDialog = null;
            }
        }
    }


    // Counts the rows in master_replica_queue and returns true only when the count is above 0. On
    // any error it logs, closes the result set if one is open, and returns false.
    public static boolean CheckIfMasterReplicaqueue() {
        boolean bFound = false;
        ResultSet rs = null;
        try {
            XoneConnectionData conn = xoneApp.getAndroidFrameworkApplication().appData().GetConnection();
            rs = conn.CreateRecordset( "select count(*) AS N from master_replica_queue" );
            if ( rs != null ) {
                if ( rs.next() ) {
                    if ( rs.getInt( "N" ) > 0 ) {
                        bFound = true;
                    } else {
                        bFound = false;
                    }
                }
                rs.close();
            }
        } catch ( Exception ex ) {

            ex.printStackTrace();
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( Exception ex1 ) {

                    ex1.printStackTrace();
                }
            }

            bFound = false;
        }
        return bFound;
    }


    // Runs on a new thread. With bForce the replicator always starts. Otherwise it starts only
    // when CheckIfMasterReplicaqueue finds queued rows. Errors are logged.
    @Override
    public void startReplicator( final boolean bForce ) {
        new Thread( new Runnable() {

            @Override
            public void run() {
                try {
                    if ( bForce ) {
                        xoneApp.getAndroidFrameworkApplication().getMainEntry().startReplicator();
                    } else {
                        if ( CheckIfMasterReplicaqueue() ) {
                            xoneApp.getAndroidFrameworkApplication().getMainEntry().startReplicator();
                        }
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }


    public void StartScanner( String tipo, String[] codes, String sTarget ) {
        // A null codes array scans by type alone. Otherwise XoneBarcodeWrapper.getCodesFromString
        // converts the codes first.
        XoneBarcodeWrapper wrapper = new XoneBarcodeWrapper( this );
        if ( codes == null ) {
            wrapper.Scan( tipo );
        } else {
            wrapper.Scan( tipo, XoneBarcodeWrapper.getCodesFromString( codes ) );
        }

        sCurrentBarcodeTarget = sTarget;
    }


    @SuppressWarnings("unchecked")
    public void doExecuteNodeFromMessage( Message msg ) {
        Bundle data = msg.getData();

        // Nothing runs unless the bundle has a nodename key.
        if ( data == null || !data.containsKey( "nodename" ) )
            return;

        String nodeName = data.getString( "nodename" );

        ArrayList<Object> lst = new ArrayList<Object>();

        // Arguments are passed only when the bundle holds more than the node name. A params string
        // array fixes their order by naming the keys: params a,b passes the values of a and b.
        // Without it, the value of every other key is passed in the order keySet returns.
        if ( data.keySet().size() > 1 ) {

            if ( data.containsKey( "params" ) ) {

                String[] keys = data.getStringArray( "params" );

                for ( int i = 0; i < keys.length; i++ ) {
                    String key = keys[i];
                    if ( !key.equals( "nodename" ) ) {
                        lst.add( data.get( key ) );
                    }
                }

            } else {
                for ( String key : data.keySet() ) {
                    if ( !key.equals( "nodename" ) ) {
                        lst.add( data.get( key ) );
                    }
                }
            }
        }
        // The node runs on a new thread against _objItem, with this activity and its handler.
        Thread th = new Thread( new EditViewExecuteNode( ( xoneApp ) getApplication(), this, _objItem, handler, nodeName, lst.toArray( new Object[lst.size()] ) ) );
        th.start();
    }


    /*---Google Play Payment Integration---*/
    private XonePurchaseObserver _PurchaseObserver;
    private BillingService _BillingService;


    // Creates the purchase observer and the billing service on first use, registers the observer
    // and checks whether subscriptions are supported. Errors are logged, and the method returns
    // true in every case.
    private boolean startPaymentIfNeeded() {
        if ( _PurchaseObserver == null || _BillingService == null ) {
            try {
                _PurchaseObserver = new XonePurchaseObserver( this, handler );
                _BillingService = new BillingService();
                _BillingService.setContext( this );

                ResponseHandler.register( _PurchaseObserver );

                _BillingService.checkBillingSupported( "subs" );
            } catch ( Exception e ) {

                e.printStackTrace();
            }
        }

        return true;
    }


    // The purchase type is subs for SUBSCRIPTION, compared ignoring case, and inapp otherwise. The
    // callback node is set before the request. The return value is the opposite of what
    // requestPurchase returns, and false when the billing objects could not be created.
    @Override
    public boolean doGooglePlayPayment( String ItemId, String PaymentType, String ExtraData, String CallbackNode ) {
        startPaymentIfNeeded();

        if ( _BillingService != null && _PurchaseObserver != null ) {
            String type = "inapp";
            if ( !( TextUtils.isEmpty( PaymentType ) ) ) {
                if ( PaymentType.equalsIgnoreCase( "SUBSCRIPTION" ) ) {
                    type = "subs";
                }
            }

            _PurchaseObserver.setCallbackNode( CallbackNode );

            if ( !_BillingService.requestPurchase( ItemId, type, ExtraData ) ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    public Handler getHandler() {
        return handler;
    }


    // Creates the progress dialog if there is none, resets the maximum and the progress to 0, and
    // shows it. Callers set the real maximum afterwards.
    public synchronized void showProgressDialog() {
        if ( theProgressDialog == null ) {
            theProgressDialog = ScriptProgressDialog.getNew( this );
        }
        if ( theProgressDialog != null ) {
            theProgressDialog.setMax( 0 );
            theProgressDialog.setProgress( 0 );
            theProgressDialog.show();
        }
    }


    /**
     * Builds and returns the intent filter for our intent broadcast receiver.
     *
     * @return The intent filter for our intent broadcast receiver.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction( FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION );

        return filter;
    }


    protected void registerBaseActivityReceiver() {
        // Uses the shared filter, so only the finish-all action reaches this receiver.
        registerReceiver( baseActivityReceiver, INTENT_FILTER );
        baseActivityReceiver.bIsRegistered = true;
    }


    protected void unRegisterBaseActivityReceiver() {
        if ( baseActivityReceiver.bIsRegistered == true ) {
            unregisterReceiver( baseActivityReceiver );
            baseActivityReceiver.bIsRegistered = false;
        }
    }


    // Created together with the activity, before onCreate, so registration can use it at once.
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();


    // Throws when the count differs. The {0} placeholder is replaced by the function name: bind
    // called with two parameters gives Incorrect number of parameters for 'bind'.
    private void CheckIncorrectParamCount( String FunctionName, Object[] FunctionParams, int ExpectedCount ) throws XoneGenericException {
        if ( FunctionParams.length != ExpectedCount ) {
            StringBuilder sb = new StringBuilder( "Runtime Error. Incorrect number of parameters for '{0}'" );
            String sError = sb.toString().replace( "{0}", FunctionName );
            throw new XoneGenericException( -92119, sError );
        }
    }


    // Throws when the parameter array itself is null, with the function name in the message.
    private void CheckNullParameters( String FunctionName, Object[] FunctionParams ) throws XoneGenericException {
        if ( FunctionParams == null ) {
            String sb = "Runtime Error. Expected parameters for '{0}'".replace( "{0}", FunctionName );
            throw new XoneGenericException( -92113, sb );
        }
    }


    /**
     * Registers a script node as vbscript callback for an event.
     * Parameters: object name, event name, node name.
     */
    protected Object WrapBindFunction( Object[] FunctionParams ) throws Exception {
        // Expects exactly three strings: object name, event name and node name. The event name is
        // lowercased before Utils.generateEventKey builds the key, so Click and click share one
        // list. Each call appends, so binding the same node twice stores it twice. Returns true.
        CheckNullParameters( "bind", FunctionParams );
        CheckIncorrectParamCount( "bind", FunctionParams, 3 );

        if ( _eventsVbscript == null ) {
            _eventsVbscript = new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>();
        }

        String key = Utils.generateEventKey( (( String ) FunctionParams[1]).toLowerCase(), ( String ) FunctionParams[0] );
        CopyOnWriteArrayList<String> callBacks;
        if ( _eventsVbscript.containsKey( key ) ) {
            callBacks = _eventsVbscript.get( key );
        } else {
            callBacks = new CopyOnWriteArrayList<String>();
            _eventsVbscript.put( key, callBacks );
        }
        callBacks.add( ( String ) FunctionParams[2] );

        return true;
    }


    /**
     * Registers a javascript callback for an event <br>
     * Example from javascript: <br>
     * this.bind("mywidget", "click", function(lnode, lparam){ alert("callback from local node" + lnode + " by click " + lparams ); });<br>
     */
    @ScriptAllowed
    public void bind( Object... FunctionParams ) throws Exception {


        // No parameter checks are made here, and the first two parameters must be strings. With a
        // fourth parameter the stored pair is (fourth, third), otherwise (third, null). Example:
        // bind(grid, click, fn) stores (fn, null). The event name is lowercased as in
        // WrapBindFunction, and callbacks accumulate.
        if ( _eventsJavascript == null ) {
            _eventsJavascript = new ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Object, Object>>>();
        }

        String key = Utils.generateEventKey( (( String ) FunctionParams[1]).toLowerCase(), ( String ) FunctionParams[0] );
        CopyOnWriteArrayList callBacks;
        if ( _eventsJavascript.containsKey( key ) ) {
            callBacks = _eventsJavascript.get( key );
        } else {
            callBacks = new CopyOnWriteArrayList<Pair<Object, Object>>();
            _eventsJavascript.put( key, callBacks );
        }
        if ( FunctionParams.length > 3 ) {
            callBacks.add( new Pair<Object, Object>( FunctionParams[3], FunctionParams[2] ) );
        } else {
            callBacks.add( new Pair<Object, Object>( FunctionParams[2], null ) );
        }


    }


    // Puts the javascript callbacks first and the vbscript callbacks second, under those keys, for
    // a key built the same way as in bind. Returns null when neither language has callbacks for
    // the key.
    @Override
    public LinkedHashMap<String, CopyOnWriteArrayList> getEventCallback( String key ) {
        LinkedHashMap<String, CopyOnWriteArrayList> map = new LinkedHashMap<String, CopyOnWriteArrayList>();

        if ( _eventsJavascript != null ) {
            if ( _eventsJavascript.containsKey( key ) ) {
                map.put( "javascript", _eventsJavascript.get( key ) );
            }
        }

        if ( _eventsVbscript != null ) {
            if ( _eventsVbscript.containsKey( key ) ) {
                map.put( "vbscript", _eventsVbscript.get( key ) );
            }
        }

        if ( map.size() <= 0 ) {
            map = null;
        }
        return map;
    }


    /**
     * Da el foco al control de la propiedad indicada si su contenedor no es enfocable.
     *
     * @param sControlName nombre de la propiedad
     * @return true si se ha pedido el foco
     */

    public boolean setControlFocus( String sControlName ) {
        // The property's container carries the tag ##ITEM## followed by the name, and its editable
        // child carries the bare name. Focus is requested on the child, through a posted call,
        // only when the container itself cannot take focus. A focusable or missing container
        // returns false.
        boolean bVisible = false;

        String sTag = "##ITEM##" + sControlName;
        final View vView = findViewById( android.R.id.content ).findViewWithTag( sTag );
        if ( vView != null ) {
            if ( !vView.isFocusable() ) {
                final View vEditText = vView.findViewWithTag( sControlName );
                vEditText.post( new Runnable() {
                    @Override
                    public void run() {
                        vEditText.requestFocusFromTouch();
                    }
                } );
                bVisible = true;
            }
        }
        return bVisible;
    }


    // Takes exactly one parameter, the property name, and returns the result of setControlFocus.
    @ScriptAllowed
    public Boolean setFocus( Object... FunctionParams ) throws Exception {
        CheckIncorrectParamCount( "setFocus", FunctionParams, 1 );
        CheckNullParameters( "setFocus", FunctionParams );

        String sPropName = StringUtils.SafeToString( FunctionParams[0] );

        return setControlFocus( sPropName );
    }


    // Parameters are an optional target object, the property name, the extensions and a
    // picture-only flag given as Boolean or string. Without an object, _objItem is the target.
    // Example: pickFile("PHOTO", "jpg", true). Returns 0 at once, and the result comes back under
    // request code ACTIVITY_PICK_FILE_MANUALLY.
    @Override
    @ScriptAllowed
    public int pickFile( Object... FunctionParams ) throws Exception {
        if ( FunctionParams == null || FunctionParams.length == 0 ) {
            throw new XoneGenericException( -92119, "pickFile Error: Need parameters" );
        }
        int nVal = 0;

        synchronized ( _pickSync ) {
            // nVal indexes the next parameter. In pickFile(obj, PHOTO, jpg, true) the object moves
            // the other parameters one place along. With pickFile(PHOTO) the extensions are empty
            // and pictureOnly is false.
            if ( FunctionParams[nVal] instanceof IXoneObject ) {
                _pickFileDestination = ( IXoneObject ) FunctionParams[nVal];
                nVal++;
            } else {
                _pickFileDestination = _objItem;
            }

            if ( FunctionParams.length > nVal ) {
                _pickFilePropName = ( String ) FunctionParams[nVal];
            } else {
                _pickFilePropName = "";
            }

            // The index moves on even when no property name was given, so the later positions stay
            // fixed.
            nVal++;

            String extensions;
            if ( FunctionParams.length > nVal ) {
                extensions = ( String ) FunctionParams[nVal];
            } else {
                extensions = "";
            }

            nVal++;
            boolean pictureOnly;
            // A Boolean is used directly. Any other value is parsed as a string, with false as the
            // default.
            if ( FunctionParams.length > nVal && FunctionParams[nVal] instanceof Boolean ) {
                pictureOnly = ( ( Boolean ) FunctionParams[nVal] ).booleanValue();
            } else {
                if ( FunctionParams.length > nVal ) {
                    pictureOnly = StringUtils.ParseBoolValue( ( String ) FunctionParams[nVal], false );
                } else {
                    pictureOnly = false;
                }
            }

            Intent intent = new Intent();
            intent.setClass( xoneApp.getAndroidFrameworkApplicationContext(), XoneFileBrowser.class );
            intent.setAction( "android.intent.action.MAIN" );
            intent.putExtra( "extensions", extensions );
            intent.putExtra( "pictureonly", pictureOnly );
            // Started for a result. The destination and property recorded above stay set until the
            // next pickFile call replaces them.
            startActivityForResult( intent, Utils.ACTIVITY_PICK_FILE_MANUALLY );
        }
        return 0;
    }


    // Takes a web view property name and a script text, and both are required. The view is found
    // by the tag ##ITEM## followed by the name, and the script runs on the UI thread as a
    // javascript: URL, so alert(1) loads javascript:alert(1). Returns 0.
    @ScriptAllowed
    public int injectJavascript( Object... FunctionParams ) throws Exception {
        final String FunctionName = "InjectJavascript";
        Utils.CheckNullParameters( FunctionName, FunctionParams );
        Utils.CheckIncorrectParamCount( FunctionName, FunctionParams, 2 );

        String sWebViewPropName = StringUtils.SafeToString( FunctionParams[0] );
        final String sScriptText = StringUtils.SafeToString( FunctionParams[1] );

        if ( TextUtils.isEmpty( sWebViewPropName ) ) {
            throw new Exception( FunctionName + "(): Error, sWebViewPropName == null" );
        }

        if ( TextUtils.isEmpty( sScriptText ) ) {
            throw new Exception( FunctionName + "(): Error, sScriptText == null" );
        }

        String sTag = "##ITEM##" + sWebViewPropName;
        final XOneWebView mWebView = ( XOneWebView ) findViewById( android.R.id.content ).findViewWithTag( sTag );

        if ( mWebView == null ) {
            throw new Exception( FunctionName + "(): Error, mWebView == null" );
        }

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl( "javascript:" + sScriptText );
            }
        } );

        return 0;
    }


    // Accepts five to seven parameters: map property, destination latitude and longitude, source
    // latitude and longitude, then an optional travel mode and stroke colour. Destination values
    // that do not convert are rejected as missing, and so are values equal to -1.
    @ScriptAllowed
    public int drawMapRoute( Object... FunctionParams ) throws Exception {
        final String FunctionName = "DrawMapRoute";

        Utils.CheckNullParameters( FunctionName, FunctionParams );
        if ( FunctionParams.length != 5 && FunctionParams.length != 6 && FunctionParams.length != 7 ) {
            StringBuilder sb = new StringBuilder( "Error de ejecucion. Numero incorrecto de parametros para '" );
            sb.append( FunctionName ).append( "'" );
            throw new XoneGenericException( -92119, sb.toString() );
        }

        String sMapPropName = StringUtils.SafeToString( FunctionParams[0] );
        final double nDestinationLatitude = NumberUtils.SafeToDouble( FunctionParams[1], -1 );
        final double nDestinationLongitude = NumberUtils.SafeToDouble( FunctionParams[2], -1 );
        final String sSourceLatitude = StringUtils.SafeToString( FunctionParams[3] );
        final String sSourceLongitude = StringUtils.SafeToString( FunctionParams[4] );

        if ( TextUtils.isEmpty( sMapPropName ) ) {
            throw new Exception( FunctionName + "(): Error, sMapPropName == null" );
        }
        if ( nDestinationLatitude == -1 ) {
            throw new Exception( FunctionName + "(): Error, nDestinationLatitude == null" );
        }
        if ( nDestinationLongitude == -1 ) {
            throw new Exception( FunctionName + "(): Error, nDestinationLongitude == null" );
        }

        String sTag = "##ITEM##" + sMapPropName;
        Utils.inspectViewHierarchyTagsOnChildren( findViewById( android.R.id.content ), true );

        final XoneMapsViewEmbed mMaps = ( XoneMapsViewEmbed ) findViewById( android.R.id.content ).findViewWithTag( sTag );

        if ( mMaps == null ) {
            throw new Exception( FunctionName + "(): Error, mMaps == null" );
        }

        // An empty source latitude or longitude leaves the source null for the route task.
        final LatLng mDestination = new LatLng( nDestinationLatitude, nDestinationLongitude );
        final LatLng mSource;
        if ( !TextUtils.isEmpty( sSourceLatitude ) && !TextUtils.isEmpty( sSourceLongitude ) ) {
            mSource = new LatLng( NumberUtils.SafeToDouble( sSourceLatitude ), NumberUtils.SafeToDouble( sSourceLongitude ) );
        } else {
            mSource = null;
        }

        String sMode = null;
        int nStrokeColor = Color.BLUE;
        if ( FunctionParams.length >= 6 ) {
            sMode = StringUtils.SafeToString( FunctionParams[5] );
        }
        if ( FunctionParams.length >= 7 ) {
            // The colour string is parsed by Color.parseColor, for example #FF0000. Without this
            // parameter the stroke is blue.
            nStrokeColor = Color.parseColor( StringUtils.SafeToString( FunctionParams[6] ) );
        }

        final LatLng finalSource = mSource;
        final String finalMode = sMode;
        final int finalStrokeColor = nStrokeColor;

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The previous route is cleared before the new route task starts, and both happen
                // on the UI thread.
                mMaps.clearLastRoute();
                DrawRouteAsyncTask mDrawTask = new DrawRouteAsyncTask( mMaps, finalSource, mDestination, finalMode, finalStrokeColor );
                mDrawTask.execute();
            }
        } );
        return 0;
    }


}
