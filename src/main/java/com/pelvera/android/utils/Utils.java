/*
 * Holds shared constants and static helpers for an Android app runtime: message and request codes,
 * attribute-name keys, path resolution for app files and resources, dimension parsing, date
 * formatting, view-tree searches, downloads, zip handling, shortcuts and resource closing. Most
 * path helpers end in the five-argument getAbsolutePath, which expands app macros and legacy
 * prefixes and then picks a base directory by resource kind. The dimension and margin parsers read
 * unit suffixes and scale through getRelativeDimension and convertFromDIPtoPixel. Only two static
 * fields change at run time: the class and method cache that getApplicationContext fills on first
 * use. The runOnUiThread overloads and isUiThread decide whether work runs inline or is posted to
 * the main looper.
 */
package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import xone.utils.ByteArrayBuffer;
import xone.utils.IniFileHandler;
import xone.utils.LiveUtils;
import xone.utils.StringUtils;

@SuppressLint("NewApi")
public class Utils {

    /**
     * Log tag strings passed as the first argument to DebugLog; within this class TAG_FRAMEWORK
     * tags the download, zip, shortcut and inspection lines, and TAG_PRINT_SERVER tags the
     * saveConf and readConf failures.
     */
    public final static String TAG_JAVASCRIPT = "XoneJavaScript";
    public final static String TAG_SCRIPT = "XoneScript";
    public final static String TAG_DATABASE_LOG = "XoneDatabase.log";
    public final static String TAG_DEBUG_LOG = "XoneDebug.log";
    public final static String TAG_UI_LOG = "XoneUI.log";
    public final static String TAG_TWITTER = "XoneTwitter";
    public final static String TAG_FACEBOOK = "XoneFacebook";
    public final static String TAG_VOIP = "XoneVoIP";
    public final static String TAG_PRINT_SERVER = "XonePrintServer";
    public final static String TAG_SUMUP = "XoneSumUp";
    public final static String TAG_PERFORMANCE_TESTS = "PerformanceTests";
    public final static String TAG_CHARTGRAPHICS = "XoneCharts";
    public final static String TAG_PDF = "XonePDF";
    public final static String TAG_REPLICATOR = "XOneReplicator";
    public final static String TAG_XONE_ACTIVITY = "Xone Activity";
    public final static String TAG_GOOGLEPLUS = "XoneGooglePlus";
    public final static String TAG_FRAMEWORK = "XoneAndroidFramework";
    public final static String TAG_PRINTERMODULE = "XOnePrinterModule";

    public final static String PLATFORM_NAME = "platform";
    public final static int REFRESH_LISTVIEW = 100;
    public final static int SORT_LISTVIEW = 101;
    public final static int INIT_TIMER = 102;
    public final static int FINISH_ACTIVITY = 1000;
    public final static int LOAD_TABITEMS_FINISH = 1001;
    public final static int FINISH_ACTIVITY_ERROR = 1002;
    public final static int CONTINUE_LOAD_TABITEMS_FINISH = 1003;
    public final static int CONTINUE_AFTER_CONFIGURATION_CHANGE = 1004;
    public final static int START_REPLICATOR = 1005;
    public final static int CONTINUE_AFTER_CONFIGURATION_CHANGE_STEP2 = 1017;
    public final static int TABS_ASYNC = 1006;
    public final static int SHOW_TABCONTENT = 1007;
    public final static int SHOW_TABBYID = 1008;
    public final static int ENSURE_VISIBLE_PROP = 1009;
    public final static int RELAYOUT_ALL = 1016;
    public final static int SET_MAX_WAIT_DIALOG = 1015;
    public final static int UPDATE_WAIT_DIALOG = 1014;
    public final static int UPDATE_PHOTOINTENT = 1013;
    public final static int PAGE_SELECTED = 1012;
    public final static int ANIMATION_START = 1010;
    public final static int ANIMATION_END = 1011;
    public final static int REFRESH_VIEW = 2008;
    public final static int WAIT_DIALOG_ID = 2007;
    public final static int STOP_EXECUTE_SCRIPT = 2006;
    public final static int ERROR_HANDLING_MODE_EXCEPTION = 1;
    public final static int ERROR_HANDLING_MODE_RETURN_VALUE = 2;

    public final static int START_EXECUTE_SCRIPT = 2005;
    public final static int MESSAGEBOX_DIALOG_ID = 2004;
    public final static int BACK_ACTION_DIALOG_ID = 2003;
    public final static int EDITINLINE_DIALOG_ID = 2002;
    public final static int TIME_DIALOG_ID = 2001;
    public final static int DATE_DIALOG_ID = 2000;
    public final static int LOAD_MAINTENANCE = 2010;
    public final static int NOAPPINSTALLED = 2011;
    /**
     * Among the integer codes, this class itself reads only this one, as the notification id that
     * hideNotification cancels.
     */
    public final static int APP_XONEUI_ID = 155555;
    public final static int APP_REPLICATOR_ID = 155566;

    public final static int REFRESH_PANEL = 2012;
    public final static int LONGPRESS_DIALOG_ID = 2009;
    public final static int SLIDEVIEW_DIALOG_ID = 2014;
    public final static int SHOW_INFO_DIALOG = 2017;

    public final static int REFRESH_VIEW_VALUE = 2028;
    public final static int REFRESH_VIEW_CUSTOM = 2015;

    public final static int SHOW_LOGIN_DIALOG = 2016;
    public final static int START_BARCODE_SCANNER = 2018;
    public final static int START_GPS_CONFIG = 2019;
    public final static int PURCHASE_RESPONSE = 2020;
    public final static int PURCHASE_EXECUTE_NODE = 2021;
    public final static int GENERIC_EXECUTE_NODE = 2022;
    public final static int WAIT_PROGRESS_DIALOG_ID = 2023;
    public final static int ASSET_PROGRESS_DIALOG = 2024;
    public final static int CONTINUE_ON_CREATE = 2025;
    public final static int UPDATE_ASSET_DIALOG = 2026;

    public final static int SHOW_MESSAGEBOX_DIALOG = 2027;

    /**
     * Tag prefixes meant to be joined to a name with getTagFormat and stripped again with
     * getValueFromTagFormat, e.g. "##ITEM##" plus "price" gives "##ITEM##price".
     */
    public final static String GROUPPAGER_TAG_PREFIX = "##GROUPPAGER##";
    public final static String EDIT_FRAME_TAG_PREFIX = "##FRAME##";
    public final static String EDIT_PROPITEM_TAG_PREFIX = "##ITEM##";
    public final static String GROUP_TAG_PREFIX = "##GROUP##";
    public final static String MAINFRAME_TAG = "##MAINFRAME##";

    public final static int ITEM_CLICK = 300;
    public final static int XONE_GRIDVIEW_ACTION_UP = 301;
    public final static int XONE_GRIDVIEW_MOVE_PREV = 302;
    public final static int XONE_GRIDVIEW_MOVE_NEXT = 303;
    public final static int ADD_GRIDVIEW_ITEM = 304;
    public final static int LOAD_APPWIZARD = 305;
    public final static int INCREMENT_PROGRESS = 306;
    public final static int END_PROGRESS_ACTIVITY = 307;
    public final static int SHOW_ERROR = 308;
    public final static int SHOW_INFO_MESSAGE = 700;
    public final static int HANDLE_ERRORS = 701;
    public final static int GET_MORE_RECORDS = 702;
    public final static int FINISH_APPLICATION = 703;
    public final static int QUITAPP = 704;
    public final static int SHOW_MESSAGEBOX = 705;

    // Editview messages
    public final static int EDITVIEW_REFRESH_TABSHEADER = 400;
    public final static int EDITVIEW_REFRESH_TABSVIEW = 401;
    public final static int EDITVIEW_DOBEFOREEDIT = 402;
    public final static int EDITVIEW_STARTOBJECT = 403;
    public final static int DATALIST_ADAPTER_NOTIFY_CHANGE = 404;
    public final static int DATALIST_FINISH_POPULATE_DATA = 405;
    public final static int DATALIST_UPDATE_FOOTER = 405;
    public final static int DOEXTEXECUTE_FINISH = 406;
    public final static int DOEXTEXECUTE_START = 407;
    public final static int FRAMEWORK_STATUS_NOT_RUNNING = 0;
    public final static int FRAMEWORK_STATUS_NOT_LOGGED_IN_YET = 1;
    public final static int FRAMEWORK_STATUS_RUNNING = 2;
    public final static int EDITVIEW_MAX_TABHEADER_ELEMENTS = 3;

    public final static String START_REPLICA_COMMAND = "com.pelvera.replica.command.start";
    public final static String REPLICA_EXTERNAL_PACKAGE = "com.pelvera.replicator";
    public final static String REPLICA_OK = "com.pelvera.replicator.replicaok";
    public final static String REPLICATOR_STOP = "com.pelvera.android.framework.replica.stop";
    public final static String PACKAGE_NAME_XONELIVESERVICES = "com.pelvera.live.services";
    public final static String MODULES_ISALIVE = "com.pelvera.modules.isalive";

    public final static String EMPTY_STRING_WITH_SPACE = " ";
    public final static String EMPTY_STRING = "";
    public final static String NEGATIVE_VAL = "-1";
    public final static String POSITIVE_VAL = "1";
    public final static String ZERO_VAL = "0";
    public final static String TRUE_VALUE = "true";
    public final static String FALSE_VALUE = "false";
    public final static String XONE_MAINENTRY = "mainEntry";

    /**
     * Short property type codes. getStringFromDateValue compares its type argument with
     * PROP_TYPE_DATETIME using equals, so a lower-case "dt" would format the date without the time
     * part.
     */
    public final static String PROP_TYPE_NUMERIC = "N";
    public final static String PROP_TYPE_BUTTON = "B";
    public final static String PROP_TYPE_THTML = "THTML";
    public final static String PROP_TYPE_TEXT = "T";
    public final static String PROP_TYPE_DATE = "D";
    public final static String PROP_TYPE_DATETIME = "DT";
    public final static String PROP_TYPE_DRAW = "DR";
    public final static String PROP_TYPE_IMAGEN = "IMG";
    public final static String PROP_TYPE_VIDEO = "VD";
    public final static String PROP_TYPE_PASSWORD = "X";
    public final static String PROP_TYPE_CHECKBOX = "NC";
    public final static String PROP_TYPE_CLOCK = "TT";
    public final static String PROP_TYPE_LABEL = "TL";
    public final static String PROP_TYPE_PHOTO = "PH";
    public final static String PROP_TYPE_ATTACHMENT = "AT";
    public final static String PROP_TYPE_CONTENT = "Z";
    public final static String PROP_TYPE_WEB = "WEB";
    public final static String PROP_ATTR_SCROLL = "scroll";
    public final static String PROP_ATTR_SOUND = "sound";

    public final static String PROP_ATTR_LOCKED = "locked";

    public final static String ENSUREVISIBLE_SELECTED_ITEM = "ensure-visible-selected-item";
    public final static String SAVED_INSTANCE_INDEX = "index";
    public final static String SAVED_INSTANCE_COLLNAME = "collname";
    public final static String SAVED_INSTANCE_PHOTOPATH = "photopath";
    public final static String SAVED_INSTANCE_PROPSELECTED = "propselected";
    public final static String SAVED_INSTANCE_GROUP = "group";
    public final static String SAVED_INSTANCE_ACTION = "savedaction";
    public final static String MAIN_MENU_PARENT_ITEM = "##MAINENTRYPOINT##";
    public final static String BARCODE_TYPE_LABEL = "barcode_type";
    public final static String BARCODE_CODES_LABEL = "barcode_tcodes";
    public final static String BARCODE_TARGET = "barcode_target";
    public final static String USE_ANALYTICS = "use-analytics";
    public final static String USE_BARACODA = "baracoda-connect";
    public final static String ANALYTICS_TYPE = "analytics-type";
    public final static String ANALYTICS_UID = "analytics-uid";
    public final static String ANALYTICS_XONE_UID = "UA-00000000-0";

    /**
     * Reflection cache for getApplicationContext: cXoneApp keeps the class found by name and
     * mGetApplicationContext its static getContext method, so the lookups happen only until they
     * first succeed.
     */
    private static Method mGetApplicationContext = null;
    private static Class<?> cXoneApp = null;

    public final static String SERVER_FIELD_NAME = "ServerADDR";
    public final static String HOSTNAME = "HostName";
    public final static String HOSTNAME2 = "HostName2";
    public final static String OPREC_FIELD_NAME = "OPERREC";
    public final static String OPSEND_FIELD_NAME = "OPERSEND";
    public final static String LICENSE_FIELD_NAME = "License";
    public final static String LAST_EXECUTED_USER_FIELD_NAME = "user";

    public final static String DATE_SEPARATOR = "/";
    public final static String HOUR_SEPARATOR = ":";

    public final static String ACTIONBAR = "actionbar";
    public final static String NAVIGATIONDRAWER = "navigationdrawer";

    public final static String ATTR_THEME = "theme";

    public final static String SELECTED_ITEM = "selecteditem";
    public final static String SHOW_SELECTED_ITEM = "show-selected-item";
    public final static String SELECTED_ITEM_START_INDEX = "selected-item-start-index";
    public final static String HIDE_SCROLLBAR = "hide-scrollbar";
    public final static String FRAME_ATTR_MODAL = "modal";
    public final static String FRAME_ATTR_IGNORE_TOUCH_ON_TRANSPARENT_AREA = "ignore-touch-on-transparent-area";
    public final static String PROP_ATTR_FRAME = "frame";
    public final static String PROP_ATTR_GROUP = "group";
    public final static String PROP_ATTR_SUBGROUP = "subgroup";
    public final static String PROP_ATTR_FRAMELBOX = "framebox";
    public final static String PROP_ATTR_FLDNAME = "fldname";// CSS
    public final static String PROP_ATTR_FLOATING = "floating";
    public final static String PROP_ATTR_WIDTH = "width";// CSS
    public final static String PROP_ATTR_HEIGHT = "height";// CSS
    public final static String PROP_ATTR_INDEX = "index";
    public final static String PROP_ATTR_LEFT = "left";// CSS
    public final static String PROP_ATTR_TOP = "top";// CSS
    public final static String PROP_ATTR_RIGHT = "right";// CSS
    public final static String PROP_ATTR_BOTTOM = "bottom";// CSS
    public final static String PROP_ATTR_ZORDER = "zorder";
    public final static String PROP_ATTR_ATTALLOW = "attach-allowed";
    public final static String PROP_ATTR_NUMERIC = "numeric";
    public final static String PROP_ATTR_SIZE = "size";
    public final static String PROP_ATTR_VALUE = "value";
    public final static String PROP_ATTR_NAME = "name";
    public final static String PROP_ATTR_TYPE = "type";
    public final static String PROP_ATTR_MESSAGE = "message";
    public final static String PROP_ATTR_TITLE = "title";
    public final static String PROP_ATTR_OPER = "oper";
    public final static String PROP_ATTR_CAPTION = "caption";
    public final static String PROP_ATTR_METHOD = "method";
    public final static String PROP_ATTR_DROPCOLL = "dropcoll";
    public final static String PROP_ATTR_MAPCOL = "mapcol";
    public final static String PROP_ATTR_MAPCOLVALUES = "mapcol-values";
    public final static String PROP_ATTR_MAPFLD = "mapfld";
    public final static String PROP_ATTR_MAX_DURATION = "max-duration";

    // Atributos de permisos.
    public final static String PROP_ATTR_DISABLEREFRESH = "disablerefresh";
    public final static String PROP_ATTR_DISABLEEDIT = "disableedit";
    public final static String PROP_ATTR_DISABLEVISIBLE = "disablevisible";

    // Atributos utilizados para los mensajes ONxxxx de las propiedades.
    public final static String PROP_ATTR_ONFOCUS = "onfocus";
    public final static String PROP_ATTR_ONCHANGE = "onchange";
    public final static String PROP_ATTR_ONLOSTFOCUS = "onlostfocus";
    public final static String PROP_ATTR_POSTONCHANGE = "postonchange";

    // Atributos para properties con el valor dentro el atributo.
    public final static String PROP_ATTR_LINKEDFIELD = "linkedfield";
    public final static String PROP_ATTR_FIXEDTEXT = "fixed-text";
    public final static String PROP_ATTR_DIVIDER_BACKGROUND = "divider-background";
    public final static String PROP_ATTR_DIVIDER_COLOR = "divider-color";
    public final static String PROP_ATTR_DIVIDER_HEIGHT = "divider-height";
    public final static String PROP_ATTR_CELL_BORDER_COLOR = "cell-border-color";
    public final static String PROP_ATTR_CELL_OTHER_MONTH_BGCOLOR = "cell-other-month-bgcolor";
    public final static String PROP_ATTR_EXECUTE_ASYNC = "execute-async";
    public final static String PROP_ATTR_LOAD_ASYNC = "load-async";
    // FIN Atributos para properties con el valor dentro el atributo.

    // Atributos para el COLL
    public final static String COLL_COLL = "coll";
    public final static String COLL_COLLPROPS = "collprops";
    public final static String COLL_MODE = "mode";
    public final static String COLL_LOAD_WAIT = "load-wait";
    public final static String APP = "app";
    public final static String APP_DATA = "appData";
    public final static String APP_NAME = "appname";
    public final static String COLL_EDITMASK = "editmask";
    public final static String COLL_MASK = "mask";
    public final static String COLL_LOAD_IMGBK = "load-imgbk";
    public final static String COLL_LOGIN_COLL = "login-coll";
    public final static String COLL_LOGOF_COLL = "logoff-coll";
    public final static String COLL_RESOLUTION_WIDTH = "resolution-width";
    public final static String COLL_RESOLUTION_HEIGHT = "resolution-height";
    public final static String COLL_TAB_ORIENTATION = "tab-orientation";
    public final static String COLL_FIXED_GROUP = "fixed-group";
    public final static String COLL_TAB_HEIGHT = "tab-height";
    public final static String COLL_SCREEN_ORIENTATION = "screen-orientation";
    public final static String COLL_REMOTE_MAPCOLL = "remote-mapcoll";
    public final static String COLL_SHOW_TOOLBAR = "show-toolbar";

    public final static String PROP_ATTR_CACHETIMEOUT = "cache-timeout";

    public final static String COLL_ORIENTATION_LANDSCAPE = "landscape";
    public final static String COLL_ORIENTATION_PORTRAIT = "portrait";
    public final static String COLL_ORIENTATION_SENSOR = "sensor";

    public final static String COLL_GRID_HEADER_BGCOLOR = "grid-header-color";
    public final static String COLL_GRID_HEADER_FORECOLOR = "grid-header-forecolor";

    public final static String COLL_GRID_TOOLBAR_BGCOLOR = "toolbar-bgcolor";
    public final static String COLL_GRID_TOOLBAR_FORECOLOR = "toolbar-forecolor";

    public final static String COLL_CELL_FORECOLOR = "cell-forecolor";
    public final static String COLL_CELL_BGCOLOR = "cell-bgcolor";
    public final static String COLL_CELL_FORECOLOR_OUT = "cell-forecolor_out";
    public final static String COLL_CELL_BGCOLOR_OUT = "cell-bgcolor_out";

    public final static String COLL_CELL_ODD_COLOR = "cell-odd-color";
    public final static String COLL_CELL_EVEN_COLOR = "cell-even-color";

    public final static String COLL_CELL_BORDER_WIDTH = "cell-border-width";
    public final static String COLL_CELL_BORDER_COLOR = "cell-border-color";

    public final static String COLL_CELL_HEIGHT = "cell-height";
    public final static String COLL_CELL_SELECTED_FORECOLOR = "cell-selected-forecolor";
    public final static String COLL_CELL_SELECTED_BGCOLOR = "cell-selected-bgcolor";
    public final static String COLL_CELL_SELECTED_BORDER_WIDTH = "cell-selected-border-width";
    public final static String COLL_CELL_SELECTED_BORDER_COLOR = "cell-selected-border-color";
    public final static String COLL_EDITINLINE_ROWS = "editinline-rows";
    public final static String COLL_LOADALL = "loadall";

    public final static String NOTIFY_ICON = "notify_icon";
    public final static String NOTIFY_TITLE = "notify_title";
    public final static String NOTIFY_COLL = "notify_coll";
    public final static String NOTIFY_MODE = "notify_mode";
    public final static String NOTIFY_MASK = "notify_mask";

    public final static String APP_ATTR_PHONECOLL = "phone-coll";
    // FIN Atributos para el COLL

    // Atributos para el FRAME
    public final static String GROUP_ATTR_ID = "id";
    public final static String GROUP_ATTR_FIXED = "fixed";
    public final static String GROUP_ATTR_DRAWER_ORIENTATION = "drawer-orientation";
    public final static String GROUP_TAB_WIDTH = "tab-width";

    // Atributos para el INI
    public final static String INI_ATTR_LICENSE = "license";

    // Atributos para el ITEM
    public final static String ORIENTATION_LEFT = "left";
    public final static String ORIENTATION_TOP = "top";
    public final static String ORIENTATION_RIGHT = "right";
    public final static String ORIENTATION_BOTTOM = "bottom";
    public final static String ALIGN_LEFT = "left";
    public final static String ALIGN_TOP = "top";
    public final static String ALIGN_RIGHT = "right";
    public final static String ALIGN_BOTTOM = "bottom";
    public final static String ALIGN_CENTER = "center";
    public final static String PROP_ATTR_ALIGN = "align";// CSS
    public final static String PROP_ATTR_PARENT_ALIGN = "parent-align";
    public final static String PROP_ATTR_FORCEONCHANGE = "forceonchange";
    public final static String PROP_ATTR_AUTOSCROLL = "autoscroll";
    public final static String PROP_ATTR_FILTER = "filter";
    public final static String PROP_ATTR_ALLOW_INPUT_FILTER = "allow-input-filter";
    public final static String PROP_ATTR_LINKFILTER = "linkfilter";
    public final static String PROP_ATTR_LINKEDTO = "linkedto";
    public final static String PROP_ATTR_FIXEDBOTTOM = "fixedbottom";
    public final static String PROP_ATTR_NEWLINE = "newline";
    public final static String PROP_ATTR_ALLOW_SWIPE = "allow-swipe";
    public final static String PROP_ATTR_PAGING_ENABLED = "paging-enabled";
    public final static String PROP_ATTR_PULL_TO_REFRESH = "pull-to-refresh";
    public final static String PROP_ATTR_DRAGGABLE_SCROLLBAR = "draggable-scrollbar";
    public final static String PROP_ATTR_GRID_HEADER = "grid-header";
    public final static String PROP_ATTR_VIEWMODE = "viewmode";
    public final static String PROP_ATTR_SCALES_TO_FIT = "scales-to-fit";
    public final static String PROP_ATTR_PHONE = "phone";
    public final static String PROP_ATTR_FILE_MAXWIDTH = "file-maxwidth";
    public final static String PROP_ATTR_FILE_MAXHEIGHT = "file-maxheight";

    public final static String PROP_ATTR_TAB_BGCOLOR = "tab-bgcolor";
    public final static String PROP_ATTR_TAB_BGCOLOR_DISABLED = "tab-bgcolor-disabled";
    public final static String PROP_ATTR_TAB_FORECOLOR = "tab-forecolor";
    public final static String PROP_ATTR_TAB_FORECOLOR_DISABLED = "tab-forecolor-disabled";
    public final static String PROP_ATTR_IMAGENBK = "imgbk";

    // CSS ITEM
    public final static String PROP_ATTR_FONTNAME = "fontname";// CSS
    public final static String PROP_ATTR_FONTSIZE = "fontsize";// css
    public final static String PROP_ATTR_FONTBOLD = "fontbold"; // css
    public final static String PROP_ATTR_FONTITALIC = "fontitalic";
    public final static String PROP_ATTR_FONTUNDER = "fontunderline";
    public final static String PROP_ATTR_BORDER_TOP = "border-top";
    public final static String PROP_ATTR_BORDER_BOTTOM = "border-bottom";
    public final static String PROP_ATTR_BORDER_LEFT = "border-left";
    public final static String PROP_ATTR_BORDER_RIGHT = "border-right";
    public final static String PROP_ATTR_CORNER_RADIUS = "border-corner-radius";
    public final static String PROP_ATTR_BORDER = "border"; // css
    public final static String PROP_ATTR_BORDER_WIDTH = "border-width"; // css
    public final static String PROP_ATTR_BORDER_WIDTH_SELECTED = "bordr-width-selected"; // css
    public final static String PROP_ATTR_BORDER_COLOR = "border-color"; // css;
    public final static String PROP_ATTR_BGCOLOR_DISABLED = "bgcolor-disabled"; // css;

    public final static String PROP_ATTR_FORECOLOR = "forecolor"; // css
    public final static String PROP_ATTR_FORECOLOR_DISABLED = "forecolor-disabled"; // css
    public final static String PROP_ATTR_BGCOLOR = "bgcolor"; // css

    public final static String PROP_ATTR_BMARGIN = "bmargin";
    public final static String PROP_ATTR_TMARGIN = "tmargin";
    public final static String PROP_ATTR_LMARGIN = "lmargin";
    public final static String PROP_ATTR_RMARGIN = "rmargin";
    public final static String PROP_ATTR_BMARGIN_INSIDE = "bpadding";
    public final static String PROP_ATTR_TMARGIN_INSIDE = "tpadding";
    public final static String PROP_ATTR_LMARGIN_INSIDE = "lpadding";
    public final static String PROP_ATTR_RMARGIN_INSIDE = "rpadding";

    public final static String PROP_ATTR_LISTVIEW_FONTSIZE = "listview-fontsize";
    public final static String PROP_ATTR_LISTVIEW_FONTBOLD = "listview-fontbold";

    public final static String PROP_ATTR_LISTVIEW_VISIBLE = "listview-visible";
    public final static String PROP_ATTR_LISTVIEW_POSITION = "listview-position";
    public final static String PROP_ATTR_LISTVIEW_TITLE = "listview-title";
    public final static String PROP_ATTR_LISTVIEW_FIELDSIZE = "listview-fieldsize";
    public final static String PROP_ATTR_LISTVIEW_LINE = "listview-line";
    public final static String PROP_ATTR_FIXED_LINES = "fixed-lines";

    public final static String PROP_ATTR_LISTVIEW_BACKCOLOR = "listview-bgcolor";
    public final static String PROP_ATTR_LISTVIEW_FORECOLOR = "listview-forecolor";

    public final static String PROP_ATTR_TEXT_FORECOLOR = "text-forecolor";
    public final static String PROP_ATTR_TEXT_FORECOLOR_DISABLED = "text-forecolor-disabled";
    public final static String PROP_ATTR_TEXT_FORECOLOR_FOCUS = "text-forecolor-focus";
    public final static String PROP_ATTR_TEXT_BGCOLOR = "text-bgcolor";
    public final static String PROP_ATTR_TEXT_BGCOLOR_DISABLED = "text-bgcolor-disabled";
    public final static String PROP_ATTR_TEXT_BGCOLOR_FOCUS = "text-bgcolor-focus";

    public final static String PROP_ATTR_AUTO_FONTSIZE = "auto-fontsize";
    public final static String PROP_ATTR_LABELBOX = "labelbox";
    public final static String PROP_ATTR_LABELSHADOW = "labelshadow";
    public final static String PROP_ATTR_LABEL_ALIGN = "label-align";
    public final static String PROP_ATTR_LABEL_WRAP = "label-wrap";
    public final static String PROP_ATTR_TEXT_ALIGN = "text-align";

    public final static String PROP_ATTR_MASK = "mask";
    public final static String PROP_ATTR_UPPERCASE = "upper";
    public final static String PROP_ATTR_LOWERCASE = "lower";
    public final static String PROP_ATTR_APPLY_CSS = "apply-css";
    public final static String PROP_ATTR_CONTENT_ALLOW_VIEW = "allow-view";

    public final static String PROP_ATTR_ICON = "icon";
    public final static String PROP_ATTR_IMG = "img"; // css
    public final static String PROP_ATTR_IMG_HEIGHT = "img-height"; // css
    public final static String PROP_ATTR_IMG_WIDTH = "img-width"; // css
    public final static String PROP_ATTR_ICON_ORIENTATION = "icon-orientation"; // css
    public final static String PROP_ATTR_IMG_CAMERA = "img-camera";
    public final static String PROP_ATTR_IMG_TIME = "img-time";
    public final static String PROP_ATTR_IMG_TIME_HEIGHT = "img-time-height";
    public final static String PROP_ATTR_IMG_TIME_WIDTH = "img-time-width";
    public final static String PROP_ATTR_IMG_DATE = "img-date";
    public final static String PROP_ATTR_IMG_DATE_HEIGHT = "img-date-height";
    public final static String PROP_ATTR_IMG_DATE_WIDTH = "img-date-width";
    public final static String PROP_ATTR_IMG_SIGN = "img-sign";
    public final static String PROP_ATTR_IMG_PHONE = "img-phone";
    public final static String PROP_ATTR_IMG_PHONE_HEIGHT = "img-phone-height";
    public final static String PROP_ATTR_IMG_PHONE_WIDTH = "img-phone-width";
    public final static String PROP_ATTR_IMG_ATT = "img-att";
    public final static String PROP_ATTR_IMG_ATT_HEIGHT = "img-att-height";
    public final static String PROP_ATTR_IMG_ATT_WIDTH = "img-att-width";
    public final static String PROP_ATTR_IMG_UNDO = "img-undo";
    public final static String PROP_ATTR_IMG_DELETE = "img-delete";
    public final static String PROP_ATTR_IMG_DELETE_HEIGHT = "img-delete-height";
    public final static String PROP_ATTR_IMG_DELETE_WIDTH = "img-delete-width";
    public final static String PROP_ATTR_IMG_DISABLED = "img-disabled";
    public final static String PROP_ATTR_IMG_SEL = "img-sel"; // css
    public final static String PROP_ATTR_IMG_SEL_DEPRECATED = "imgsel";
    public final static String PROP_ATTR_IMG_SEARCH = "img-search"; // css
    public final static String PROP_ATTR_IMG_SPINNER = "img-spinner"; // css
    public final static String PROP_ATTR_WIDTH_TO_TEXT = "width-to-text";

    public final static String PROP_ATTR_READONLY = "readonly"; // css
    public final static String PROP_ATTR_SCALE = "scale";
    public final static String PROP_ATTR_SOFTWARE_INPUT = "software-input";
    public final static String PROP_ATTR_AUTO_SOFTINPUT = "show-softinput";
    public final static String PROP_ATTR_ZOOM = "zoom";
    public final static String PROP_ATTR_CLASSID = "classid";
    public final static String PROP_ATTR_CONTENTSRC = "src";
    public final static String PROP_ATTR_CONTENTNAME = "contents";

    public final static String PROP_ATTRVALUE_ROUNDED_SLIDER = "rounded-slider";
    public final static String PROP_ATTRVALUE_SLIDER = "slider";

    public final static String PROP_ATTR_CALENDAR_VIEWMODE = "calendar-viewmode";
    public final static String PROP_ATTR_WEEKDAYS_LONGNAME = "weekdays-longname";
    public final static String PROP_ATTR_WEEKDAYS_FONTSIZE = "weekdays-fontsize";
    public final static String PROP_ATTR_WEEKDAYS_ALIGN = "weekdays-align";
    public final static String PROP_ATTR_WEEKDAYS_BGCOLOR = "weekdays-bgcolor";
    public final static String PROP_ATTR_WEEKDAYS_FORECOLOR = "weekdays-forecolor";
    public final static String PROP_ATTR_CELL_ALIGN = "cell-align";
    public final static String PROP_ATTR_FIELDSIZE = "fieldsize";

    public final static String PROP_ATTR_ORIENTATION = "orientation";
    public final static String PROP_ATTR_PATH = "path";
    public final static String PROP_ATTR_BARCODE = "barcode";
    public final static String PROP_ATTR_TOOLTIP = "tooltip";
    public final static String PROP_ATTR_TOOLTIP_FORECOLOR = "tooltip-forecolor";

    public final static String PROP_ATTR_ANIMATIONIN = "animation-in"; // css
    public final static String PROP_ATTR_ANIMATIONIN_DELAY = "animation-in-delay"; // css
    public final static String PROP_ATTR_ANIMATIONOUT = "animation-out"; // css
    public final static String PROP_ATTR_ANIMATIONOUT_DELAY = "animation-out-delay"; // css

    /**
     * getRefreshFields searches a lowercased value for this word, and its length decides where the
     * field list begins.
     */
    public final static String PROP_ATTR_REFRESH = "refresh";

    public final static String PROP_ATTR_REFRESH_PROP = "refresh-prop";

    public final static String PROP_ATTR_REFRESH_OWNER = "refresh-owner";

    public final static String PROP_ATTR_LINES = "lines"; // css

    public final static String PROP_ATTR_LABELWIDTH = "labelwidth";
    public final static String PROP_ATTR_LABELFONTSIZE = "labelfontsize";
    public final static String PROP_ATTR_LABELFONT_BOLD = "labelfont-bold";
    public final static String PROP_ATTR_LABELFONT_ITALIC = "labelfont-italic";
    public final static String PROP_ATTR_LABELFONT_UNDERLINE = "labelfont-underline";
    public final static String PROP_ATTR_LABELFONT_NAME = "labelfont-name";
    public final static String PROP_ATTR_TEXTFONT_NAME = "textfont-name";
    public final static String PROP_ATTR_TEXT_FONTSIZE = "textfont-size";
    public final static String PROP_ATTR_TEXT_FONT_BOLD = "textfont-bold";
    public final static String PROP_ATTR_TEXT_FONT_ITALIC = "textfont-italic";
    public final static String PROP_ATTR_TEXT_FONT_UNDERLINE = "textfont-underline";
    public final static String PROP_ATTR_TEXT_FIELDSIZE = "text-fieldsize";

    public final static int PROP_DEFAULT_LABELWIDTH = 10;
    public final static int PROP_DEFAULT_FIELDSIZE = 14;

    public final static String PROP_ATTR_TEXT_BORDER = "text-border";
    public final static String PROP_ATTR_TEXT_BORDER_TOP = "text-border-top";
    public final static String PROP_ATTR_TEXT_BORDER_BOTTOM = "text-border-bottom";
    public final static String PROP_ATTR_TEXT_BORDER_LEFT = "text-border-left";
    public final static String PROP_ATTR_TEXT_BORDER_RIGHT = "text-border-right";

    public final static String PROP_ATTR_EDITINROW = "edit-inrow";
    public final static String PROP_ATTR_SHOWINLINE = "showinline";
    public final static String PROP_ATTR_SELECT_ALL_TEXT_ON_FOCUS = "select-all-text-on-focus";
    public final static String PROP_ATTR_LOCKING = "locking";

    // FIN CSS ITEM

    public final static String MENU_MODE_PREF_NAME = "menu_mode";
    /**
     * Menu display modes stored under MENU_MODE_PREF_NAME; 1 is list and 2 is grid.
     */
    public final static int MENU_MODE_LIST = 1;
    public final static int MENU_MODE_GRID = 2;

    /**
     * Menu flags are distinct powers of two, so they combine with | and are tested with checkMask,
     * e.g. checkMask(MENU_MASK_ADD | MENU_MASK_SAVE, MENU_MASK_SAVE) is true.
     */
    public final static int MENU_MASK_ADD = 1;
    public final static int MENU_MASK_EDIT = 2;
    public final static int MENU_MASK_DELETE = 4;
    public final static int MENU_MASK_EXIT = 8;
    public final static int MENU_MASK_FILTRAR = 16;
    public final static int MENU_MASK_INLINE = 32;
    public final static int MENU_MASK_SAVE = 64;
    public final static int MENU_MASK_SORT = 128;
    public final static int MENU_MASK_REFRESH = 256;
    public final static int MENU_MASK_VIEW = 512;

    public final static int MENU_MASK_FULLMASK = 16777215;
    /**
     * Combines ADD, EDIT, DELETE, EXIT, FILTRAR and SAVE, which is 1+2+4+8+16+64 = 95; INLINE,
     * SORT, REFRESH and VIEW are left out.
     */
    public final static int MENU_MASK_HASCOLLMENU = MENU_MASK_ADD | MENU_MASK_EDIT | MENU_MASK_DELETE | MENU_MASK_EXIT | MENU_MASK_FILTRAR | MENU_MASK_SAVE;
    /**
     * ADD, DELETE, EXIT and SAVE: 1+4+8+64 = 77, so checkMask(MENU_MASK_HASEDITMENU,
     * MENU_MASK_EDIT) is false.
     */
    public final static int MENU_MASK_HASEDITMENU = MENU_MASK_ADD | MENU_MASK_DELETE | MENU_MASK_EXIT | MENU_MASK_SAVE;

    /**
     * Visibility bits that can be combined, e.g. edit and list visible together is 3.
     */
    public final static int MASK_EDIT_VISIBLE = 1;
    public final static int MASK_LIST_VISIBLE = 2;
    public final static int MASK_CONTENT_VISIBLE = 4;
    public final static int MASK_DROPDOWN_VISIBLE = 8;

    public final static int ALLOW_EDIT = 1;
    public final static int ALLOW_VIEW = 2;

    /**
     * Activity result codes and the request codes that follow are plain ints compared for
     * equality; the request codes sit in their own 500 range apart from the result codes.
     */
    public static final int ACTIVITY_RESULT_CODE_NOACTION = 11;

    public static final int ACTIVITY_RESULT_CODE_ERROR = 12;
    public static final int ACTIVITY_RESULT_CODE_DIRTY = 10;
    public static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;
    public static final int ACTIVITY_LOADAPP = 500;
    public static final int ACTIVITY_UPDATE = 501;
    public static final int ACTIVITY_CUSTOM_LOGIN = 502;
    public static final int ACTIVITY_EDIT_ITEM = 503;
    public static final int ACTIVITY_VIDEO_CAMERA = 504;
    public static final int ACTIVITY_SIGN = 505;
    public static final int ACTIVITY_MAPCOLL = 506;
    public static final int ACTIVITY_MEDIAPLAYER = 507;
    public static final int ACTIVITY_PHOTO_CAMERA = 508;
    public static final int ACTIVITY_CUSTOM_LOGOF = 509;
    public static final int ACTIVITY_MAINCOLL_ITEM = 510;
    public static final int ACTIVITY_ENTRY_POINT = 511;
    public static final int ACTIVITY_PICK_FILE = 512;
    public static final int ACTIVITY_SCAN_BLUETOOTH = 514;
    public static final int ACTIVITY_SCAN_BARCODE = 515;
    public static final int ACTIVITY_LAUNCH_APP = 516;
    public static final int ACTIVITY_PICK_FILE_MANUALLY = 517;

    public static final String SEMICOLON_STRING = ";";

    public final static String PROP_NAME = "prop";

    public final static String MEASURE_XONE_PERCENT = "%";
    /**
     * The dimension parsers look for "dp" before "p", because any "dp" value also contains "p";
     * "%" is checked after both.
     */
    public final static String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
    public final static String MEASURE_XONE_PIXELS = "p";
    public final static String CIEN_PORCIENTO = "100%";
    public final static String MAX = "max";
    public final static String MIN = "min";

    // Tipos de resoluciones.
    public final static String DEVICE_RESOLUTION_LOW = "ldpi";
    public final static String DEVICE_RESOLUTION_MEDIUM = "mdpi";
    public final static String DEVICE_RESOLUTION_HIGH = "hdpi";

    public final static String DEFAULT_FILES_PATH = "files/";
    /**
     * Resource kinds accepted by getAbsolutePath: relative names under RESOURCES_PATH, FONTS_PATH
     * and BD_PATH get the matching directory name below (icons, fonts, bd) under the execution
     * path, while FILES_PATH and any other value go to FileUtils.getFilesPath.
     */
    public final static int FILES_PATH = 1;
    public final static int RESOURCES_PATH = 2;
    public final static int FONTS_PATH = 3;
    public final static int BD_PATH = 4;

    public final static String FILES_PATH_NAME = "files";
    public final static String RESOURCES_PATH_NAME = "icons";
    public final static String FONTS_PATH_NAME = "fonts";
    public final static String BD_PATH_NAME = "bd";

    public final static int PRINTER_SCRIPT_SPECIFIED = 99;
    public final static int PRINTER_SCRIPT_GENERIC = 999;

    public final static int PRINTER_ZEBRA = 1;
    public final static int PRINTER_DATECS = 2;
    public final static int PRINTER_BROTHER = 3;
    public final static int DEFAULT_ANIMATION_DURATION = 600;
    public final static int DEFAULT_BUTTON_HEIGHT = 60;
    public final static String HIGHPHONE_DEVICE = "hiphone";
    public final static String PHONE_DEVICE = "phone";
    public final static String MINI_DEVICE = "mini";
    public final static String TABLET_DEVICE = "tablet";
    public final static String DEVICE_ORIENTATION_VERTICAL = "vertical";
    public final static String DEVICE_ORIENTATION_HORIZONTAL = "horizontal";
    /**
     * Semicolon-separated wildcard patterns, one per allowed extension.
     */
    public final static String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";
    public final static String VIDEO_EXTENSIONS = "*.3gp;*.mp4";

    // Partes de una hora para getTimePartFromString
    public final static int HOUR = 0;
    public final static int MINUTE = 1;
    public final static int SECOND = 2;
    public final static int MILI = 3;

    public final static String MESSAGE_NODENAME = "nodename";
    public final static String MESSAGE_PARAMS = "params";
    public final static String COLL_NODE_SELECTEDITEM = "selecteditem";
    public final static String COLL_NODE_ONDISMISS = "ondismiss";
    public final static String COLL_NODE_ONTOUCH = "ontouch";

    public static final String METHOD_EXECUTENODE = "executenode";
    public static final String METHOD_FIREEVENT = "fireevent";
    public static final String METHOD_START_NAVIGATOR = "startnavigator";

    /**
     * Plain holder for a text value together with an input type and a gravity, all set by the
     * constructor and read as public fields.
     */
    public static class TextViewFormatValues {
        public int inputType = 0;
        public String value = null;
        public int gravity = 0;

        public TextViewFormatValues(String val, int it, int grav) {
            this.value = val;
            this.inputType = it;
            this.gravity = grav;
        }
    }

    ;

    public static final String BUNDLE_KEY_WHO = "who";

    // Colors
    public static final String COLOR_WHITE_NOTRANSPARENT = "#FFFFFFFF";
    public static final String COLOR_WHITE = "#FFFFFF";
    public static final String COLOR_BLACK = "#000000";
    public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
    public static final String COLOR_TRANSPARENT = "#00000000";
    public static final String COLOR_BLUE = "#FF0000FF";

    public static final String JAVASCRIPT_LANGUAGE = "javascript";
    public static final String VBSCRIPT_LANGUAGE = "vbscript";

    public static final String INTRANSITION_DURATION = "intransition_duration";
    public static final String OUTTRANSITION_DURATION = "outtransition_duration";
    public static final String INTRANSITION = "intransition";
    public static final String OUTTRANSITION = "outtransition";

    public final static String CACHE_DIRECTORY = "cache";
    /**
     * Evaluates to "cache/media", a relative path below the cache directory name.
     */
    public final static String CACHE_MEDIA_DIRECTORY = CACHE_DIRECTORY + "/media";

    /**
     * File name that getDataFilePath places directly inside the app's private files directory.
     */
    public final static String REPLICA_EXCHANGE_FILE = "repexchange";
    public final static String LAST_EXECUTED_APP_FILE_NAME = "lastexecuted.ini";
    public final static String LAST_EXECUTED_APP_FIELD_NAME = "appname";
    public final static String LAST_EXECUTED_APP_DEFAULT_NAME = "try";
    public final static String GOOGLEMAPS_APIKEY_NAME = "googlemap_key";

    public final static String MACRO_TAG = "##";
    /**
     * Evaluates to "##DEFAULT##", the default marker wrapped in MACRO_TAG on both sides.
     */
    public final static String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;

    /**
     * Plays a file once without blocking the caller: the player prepares asynchronously, starts in
     * onPrepared, and resets and releases itself in onCompletion. No reference is kept, so the
     * caller cannot stop playback; a null, missing or non-file argument does nothing, and setup
     * exceptions are only printed.
     */
    public static void playSoundSimple(File fSound) {
        try {
            if (fSound != null && fSound.exists() && fSound.isFile()) {
                final MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(fSound.getAbsolutePath());
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.prepareAsync();
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ".nomedia" has no slash and does not start with "./", so getAbsolutePath treats it as
     * relative: under FILES_PATH it goes through FileUtils.getFilesPath, and under RESOURCES_PATH
     * it becomes "icons/.nomedia" below the execution path.
     */
    public static void createNoMediaFile(String sAppName, String sExecutionPath) {
        try {
            String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, FILES_PATH);
            if (!TextUtils.isEmpty(sPath)) {
                File fNoMediaFile = new File(sPath);
                if (!fNoMediaFile.exists() && !fNoMediaFile.createNewFile()) {
                    DebugLog(TAG_FRAMEWORK, "Cannot create .nomedia on " + sPath);
                }
            }
            // The files-directory marker is attempted regardless, while this resources marker is
            // made only when its directory already exists; any exception ends both steps.
            sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, RESOURCES_PATH);
            if (!TextUtils.isEmpty(sPath)) {
                File fNoMediaFile = new File(sPath);
                //No se crea si no existe ese directorio
                if (!fNoMediaFile.exists() && fNoMediaFile.getParentFile().exists() && !fNoMediaFile.createNewFile()) {
                    DebugLog(TAG_FRAMEWORK, "Cannot create .nomedia on " + sPath);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the package manager of the application context for the GPS location feature rather than
     * checking whether GPS is enabled.
     */
    @TargetApi(8)
    public static boolean isGpsHardwarePresent(Context mContext) {
        return mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Logs the throwable's message, or its simple class name when the message is null or empty, so
     * a bare new IllegalStateException() still leaves a readable line such as
     * "IllegalStateException".
     */
    public static void DebugLog(CharSequence sTag, Throwable throwable) {
        String sMessage = throwable.getMessage();
        if (TextUtils.isEmpty(sMessage)) {
            sMessage = throwable.getClass().getSimpleName();
        }
        CustomLog.v(sTag, sMessage);
    }

    /**
     * This and the following overloads forward unchanged to CustomLog, v for ordinary lines and e
     * for DebugLogError; String arguments resolve to the String overloads as the more specific
     * match.
     */
    public static void DebugLog(CharSequence sTag, ByteArrayBuffer mBabMessage) {
        CustomLog.v(sTag, mBabMessage);
    }

    public static void DebugLog(CharSequence sTag, CharSequence sMessage) {
        CustomLog.v(sTag, sMessage);
    }

    public static void DebugLogError(CharSequence sTag, CharSequence sMessage) {
        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(CharSequence sTag, CharSequence sMessage, boolean bToSystemOut) {
        CustomLog.v(sTag, sMessage, bToSystemOut);
    }

    public static void DebugLog(String sTag, ByteArrayBuffer mBabMessage) {
        CustomLog.v(sTag, mBabMessage);
    }

    public static void DebugLog(String sTag, String sMessage) {
        CustomLog.v(sTag, sMessage);
    }

    public static void DebugLogError(String sTag, String sMessage) {
        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(String sTag, String sMessage, boolean bToSystemOut) {
        CustomLog.v(sTag, sMessage, bToSystemOut);
    }

    /**
     * True when any bit of mask is also set in value: value 95 with MENU_MASK_SAVE (64) gives
     * true, with MENU_MASK_SORT (128) false. Because the test is "greater than zero", a result
     * with only the sign bit set, as checkMask(-1, Integer.MIN_VALUE), gives false.
     */
    public static Boolean checkMask(int value, int mask) {
        try {
            return (value & mask) > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Web URLs pass through; a value containing a slash or starting with a dot is resolved by
     * getAbsolutePath under RESOURCES_PATH with lowercasing off; a bare name such as "logo.png"
     * becomes the relative text "icons/logo.png" with no base directory added.
     */
    public static String getResourcesPath(String appName, String executionPath, String value) {
        try {
            if (!TextUtils.isEmpty(value) && (value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://"))) {
                return value;
            }
            if (value.contains("/") || value.startsWith(".")) {
                value = getAbsolutePath(appName, executionPath, value, false, RESOURCES_PATH);
                return value;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        value = RESOURCES_PATH_NAME + "/" + value;
        return value;
    }

    /**
     * Probes the files, fonts and bd locations in that order and returns the first absolute path
     * that exists; when none exists it returns the resources path without checking it. http and
     * https URLs, and empty values, come back unchanged.
     */
    public static String getPathFromAllResources(String appName, String executionPath, String value) {
        try {
            if (TextUtils.isEmpty(value) || (!value.toLowerCase().startsWith("http://") && !value.toLowerCase().startsWith("https://"))) {

                String tmp = getAbsolutePath(appName, executionPath, value, false, FILES_PATH);
                File file = new File(tmp);
                if (file.exists()) {
                    value = file.getAbsolutePath();
                } else {
                    tmp = getAbsolutePath(appName, executionPath, value, false, Utils.FONTS_PATH);
                    File file1 = new File(tmp);
                    if (file1.exists()) {
                        value = file1.getAbsolutePath();
                    } else {
                        tmp = getAbsolutePath(appName, executionPath, value, false, BD_PATH);
                        File file2 = new File(tmp);
                        if (file2.exists()) {
                            value = file2.getAbsolutePath();
                        } else {
                            value = getAbsolutePath(appName, executionPath, value, false, RESOURCES_PATH);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Turns every backslash into a slash and optionally lowercases, so "Dir\Sub\A.PNG" with
     * bToLower true gives "dir/sub/a.png". The recursion runs at most once more because the
     * replaced string has no backslash left; a null bToLower throws on unboxing.
     */
    public static String fixPath(String sPath, Boolean bToLower) {
        if (sPath == null) {
            return null;
        }
        if (sPath.contains("\\")) {
            return fixPath(sPath.replace("\\", "/"), bToLower);
        } else {
            return (bToLower) ? sPath.toLowerCase() : sPath;
        }
    }

    /**
     * The overloads below default lowercasing to true and the resource kind to FILES_PATH where
     * not given; the Context variant ignores its context.
     */
    public static String getAbsolutePath(String appName, String executionPath, String sValue) throws Exception {
        return getAbsolutePath(appName, executionPath, sValue, true, FILES_PATH);
    }

    public static String getAbsolutePath(String appName, String executionPath, String sValue, int resource) throws Exception {
        return getAbsolutePath(appName, executionPath, sValue, true, resource);
    }

    public static String getAbsolutePath(String appName, String executionPath, String sValue, Boolean bLower) throws Exception {
        return getAbsolutePath(appName, executionPath, sValue, bLower, FILES_PATH);
    }

    public static String getAbsolutePath(Context context, String appName, String executionPath, String sValue, Boolean bLower, int resource) throws Exception {
        return getAbsolutePath(appName, executionPath, sValue, bLower, resource);
    }

    /**
     * Resolves a script-style path to a file system path. Empty input gives null and http or https
     * URLs in any case pass through. Otherwise backslashes become slashes, a slash before the app
     * macro is dropped, legacy /rw/xone prefixes are rewritten to the app macro, and the result is
     * anchored to the execution path, to the app's files path, or by resource kind when it is
     * relative.
     */
    public static String getAbsolutePath(String appName, String executionPath, String sValue, Boolean bLower, int resource) throws Exception {
        String sPath = null;

        if (TextUtils.isEmpty(sValue)) {
            return null;
        }
        if (sValue.toLowerCase().startsWith("http://") || sValue.toLowerCase().startsWith("https://")) {
            return sValue;
        }

        String s = fixPath(sValue, bLower);
        // With bLower the value is lowercased before matching, so only the lowercase macros can
        // match; without it only the upper-case forms do, and a lowercase "##app##" then falls
        // through to the relative branches.
        String appMacro = bLower ? "##app##" : "##APP##";
        String appFilesPath = bLower ? "##filespath##" : "##FILESPATH##";
        if (s.startsWith("/" + appMacro)) {
            s = s.replace("/" + appMacro, appMacro);
        }

        // The longer /rw/xone/iconos prefix is tested first because it also starts with /rw/xone:
        // "/rw/xone/iconos/a.png" becomes "##app##/icons/a.png", while "/rw/xone/data/b.txt"
        // becomes "##app##/data/b.txt". String.replace acts on every occurrence, not only the
        // prefix.
        if (s.startsWith("/rw/xone/iconos")) {
            s = s.replace("/rw/xone/iconos", appMacro + "/" + RESOURCES_PATH_NAME);
        } else if (s.startsWith("/rw/xone")) {
            s = s.replace("/rw/xone", appMacro);
        }

        // The macro is replaced by ".", so "##app##/icons/a.png" reaches
        // FileUtils.getFormatPathFile as "./icons/a.png" against executionPath; the files-path
        // macro does the same against FileUtils.getFilesPath for appName.
        if (s.startsWith(appMacro)) {
            sPath = FileUtils.getFormatPathFile(executionPath, s.replace(appMacro, "."));
        } else if (s.startsWith(appFilesPath)) {
            sPath = FileUtils.getFilesPath(appName, s.replace(appFilesPath, "."));
        } else if (s.startsWith("./") || s.startsWith("/") || s.startsWith("../")) {
            sPath = FileUtils.getFormatPathFile(executionPath, s);
        } else {
            //Rutas relativas: se resuelven segun el tipo de recurso
            if (resource == RESOURCES_PATH) {
                // A value that already starts with "icons/" is not prefixed twice, so
                // "icons/a.png" and "a.png" resolve to the same file.
                String addpath = RESOURCES_PATH_NAME + "/";
                if (s.startsWith(addpath)) {
                    sPath = FileUtils.getFormatPathFile(executionPath, s);

                } else {
                    sPath = FileUtils.getFormatPathFile(executionPath, addpath + s);
                }
            } else if (resource == FILES_PATH) {
                sPath = FileUtils.getFilesPath(appName, s);
            } else if (resource == FONTS_PATH) {
                sPath = FileUtils.getFormatPathFile(executionPath, FONTS_PATH_NAME + "/" + s);
            } else if (resource == BD_PATH) {
                sPath = FileUtils.getFormatPathFile(executionPath, BD_PATH_NAME + "/" + s);
            } else {
                sPath = FileUtils.getFilesPath(appName, s);
            }
        }
        return sPath;
    }

    // Margenes
    public static float getTextFontSpacing(Paint.Align align, float size, Typeface typeface) {
        try {
            TextPaint tpaint = new TextPaint();
            tpaint.setARGB(255, 255, 255, 255);
            tpaint.setTextAlign(align);
            tpaint.setTextSize(size);
            tpaint.setTypeface(typeface);
            return tpaint.getFontSpacing();
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Measures the tight bounds of the glyphs of value; Paint.getTextBounds reports them relative
     * to the baseline, so top is usually negative. A null value throws inside and yields a fixed
     * 12 by 12 rectangle.
     */
    public static Rect getTextSize(String value, Paint.Align align, float size, Typeface typeface) {
        try {
            TextPaint tpaint = new TextPaint();
            tpaint.setARGB(255, 255, 255, 255);
            tpaint.setTextAlign(align);
            tpaint.setTextSize(size);
            tpaint.setTypeface(typeface);
            Rect rect = new Rect();
            tpaint.getTextBounds(value, 0, value.length(), rect);
            return rect;
        } catch (Exception ex) {
        }
        return new Rect(0, 0, 12, 12);
    }

    /**
     * Converts dp to pixels with the display density and truncates: 10 dp at density 1.5 is 15 px,
     * and 3 dp at 1.5 is 4.5, which becomes 4.
     */
    public static int convertFromDIPtoPixel(Context mContext, float nDip) {
        return convertFromDIPtoPixel(mContext.getResources(), nDip);
    }

    public static int convertFromDIPtoPixel(Resources mResources, float nDip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDip, mResources.getDisplayMetrics());
    }

    /**
     * Returns 0 below API 11, when the activity has no action bar or it is hidden, or when the
     * theme does not resolve actionBarSize; otherwise the theme's size in pixels. The version test
     * comes first so getActionBar is not reached on platforms without it.
     */
    @SuppressLint("NewApi")
    public static int getActionBarHeightIfPresent(Activity currentActivity) {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && currentActivity.getActionBar() != null && currentActivity.getActionBar().isShowing()
                && currentActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, currentActivity.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Takes the top of the window's visible frame; a top of 0 is treated as unknown and replaced
     * by the platform "status_bar_height" dimension looked up by name in the android package.
     */
    public static int getStatusBarHeight(Window window, Resources res) {
        Rect rve = new Rect();

        window.getDecorView().getWindowVisibleDisplayFrame(rve);
        return (rve.top == 0) ? getStatusBarHeight(res) : rve.top;
    }

    private static int getStatusBarHeight(Resources res) {
        int statusBarHeight = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the platform does not define that dimension, so 0 is returned.
        if (resourceId <= 0) return statusBarHeight;
        statusBarHeight = res.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    /**
     * Unlike the two-argument form there is no fallback, so the result can be 0.
     */
    public static int getStatusBarHeight(Window window) {
        Rect rve = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rve);
        return rve.top;
    }

    public static int getContentDefaultLineHeight() {
        return 20;
    }

    /**
     * Case-insensitive equality that returns false, not an error, when either side is null; "ABC"
     * and "abc" compare equal.
     */
    public static Boolean compareStrings(String s1, String s2) {
        Boolean ret = false;
        try {
            ret = ((s1 != null) && (s2 != null) && s1.compareToIgnoreCase(s2) == 0);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * Integer.decode accepts sign and radix prefixes: "0x1F" and "#1F" both give 31, and a leading
     * zero means octal, so "010" gives 8. Null, empty or malformed text returns vDefault.
     */
    public static Integer getIntegerValue(String sNumber, int vDefault) {
        try {
            return Integer.decode(sNumber);
        } catch (Exception ex) {
            return vDefault;
        }
    }

    /**
     * Null or empty text returns vDefault without parsing; Double.valueOf also accepts forms such
     * as "1e3", giving 1000.0.
     */
    public static Double getDoubleValue(String sNumber, double vDefault) {
        try {
            if (TextUtils.isEmpty(sNumber)) {
                return vDefault;
            }
            return Double.valueOf(sNumber);
        } catch (Exception ex) {
            return vDefault;
        }
    }

    /**
     * Derives a SimpleDateFormat pattern from the shape of a value, always year, month, day first.
     * A slash after the first character picks "/" as separator, otherwise "-". A time part is
     * added only when there is a space after the first character and a colon: one colon gives "
     * HH:mm", two give " HH:mm:ss". A value shaped like "YYYY/MM/DD hh:mm" therefore yields
     * "yyyy/MM/dd HH:mm".
     */
    public static String getCorrectFormatFromStringDate(String value) {
        String tmp = value.trim();
        String separator = "-";
        StringBuilder sOut = new StringBuilder();
        if (value.indexOf("/") > 0)
            separator = "/";
        sOut.append("yyyy");
        sOut.append(separator);
        sOut.append("MM");
        sOut.append(separator);
        sOut.append("dd");
        int n = -1;
        // The space is searched in the trimmed copy, so trailing blanks alone never add a time
        // part; the slash test above uses the untrimmed value.
        if ((n = tmp.indexOf(" ")) > 0) {
            // n is reused: the second search starts after the first colon to tell hours and
            // minutes apart from hours, minutes and seconds.
            if ((n = tmp.indexOf(":")) >= 0) {
                if ((n = tmp.indexOf(":", n + 1)) >= 0)
                    sOut.append(" HH:mm:ss");
                else
                    sOut.append(" HH:mm");
            }
        }
        return sOut.toString();
    }

    /**
     * Formats only the date, with the user's locale date format from
     * android.text.format.DateFormat; the Calendar overload goes through getTime.
     */
    public static String getDateFormatLocale(Context context, Date dt) {
        java.text.DateFormat formatter = DateFormat.getDateFormat(context);
        return formatter.format(dt);
    }

    public static String getDateFormatLocale(Context context, Calendar dt) {
        return getDateFormatLocale(context, dt.getTime());
    }

    /**
     * Date and time are joined by one space, each taken from the locale formats, so the time part
     * follows the device's 12- or 24-hour setting.
     */
    public static String getDateTimeFormatLocale(Context context, Date dt) {
        String s = getDateFormatLocale(context, dt);
        s += " " + DateFormat.getTimeFormat(context).format(dt);
        return s;
    }

    public static String getDateTimeFormatLocale(Context context, Calendar dt) {
        return getDateTimeFormatLocale(context, dt.getTime());
    }

    /**
     * Parses text with the locale date pattern. When a colon appears after the first character, "
     * HH:mm:ss" is appended to that pattern, so the text is then expected to carry hours, minutes
     * and seconds. Parse failures propagate to the caller.
     */
    public static Calendar getCalendarFromLocale(Context context, String value) throws Exception {
        // The cast relies on the locale formatter being a SimpleDateFormat so that its pattern can
        // be read back with toPattern.
        java.text.SimpleDateFormat dt = (java.text.SimpleDateFormat) DateFormat.getDateFormat(context);
        String pattern = dt.toPattern();
        Calendar cal = Calendar.getInstance();
        String s = value.trim();
        if (s.indexOf(":") > 0) {
            dt = new java.text.SimpleDateFormat(pattern + " HH:mm:ss");
        }
        cal.setTime(dt.parse(s));
        return cal;
    }

    /**
     * Accepts a Date, a GregorianCalendar or a String and returns locale date text, with the
     * locale time appended only when sType is exactly "DT". Strings are first parsed with the
     * pattern from getCorrectFormatFromStringDate. A null value returns null.
     */
    public static String getStringFromDateValue(Context context, Object value, String sType) {
        StringBuilder sDate = null;

        try {

            if (value != null) {
                if (value instanceof Date) {
                    if (sType.equals(PROP_TYPE_DATETIME)) {
                        sDate = new StringBuilder(getDateFormatLocale(context, (Date) value));
                        StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format((Date) value));
                        sDate.append(" ");
                        sDate.append(sTime);
                    } else {
                        sDate = new StringBuilder(getDateFormatLocale(context, (Date) value));
                    }
                } else if (value instanceof GregorianCalendar) {
                    if (sType.equals(PROP_TYPE_DATETIME)) {
                        sDate = new StringBuilder(getDateFormatLocale(context, (GregorianCalendar) value));
                        StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format(((GregorianCalendar) value).getTime()));
                        sDate.append(" ");
                        sDate.append(sTime);
                    } else {
                        sDate = new StringBuilder(getDateFormatLocale(context, (GregorianCalendar) value));
                    }
                } else {
                    java.text.SimpleDateFormat sdfSource;
                    Date dt;

                    String sTmp = (String) value;
                    // An empty string skips parsing and leaves sDate null, which the return below
                    // turns into "".
                    if (sTmp.length() > 0) {
                        sdfSource = new java.text.SimpleDateFormat(getCorrectFormatFromStringDate(sTmp));
                        dt = sdfSource.parse(sTmp);
                        if (sType.equals(PROP_TYPE_DATETIME)) {
                            sDate = new StringBuilder(getDateFormatLocale(context, dt));
                            sDate.append(" ");
                            sDate.append(DateFormat.getTimeFormat(context).format(dt));
                        } else {
                            sDate = new StringBuilder(getDateFormatLocale(context, dt));
                        }
                    }
                }
                return (sDate != null) ? sDate.toString() : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (String) value;
    }

    /**
     * Extracts the field list from a refresh expression. With checkRefreshWord the word refresh is
     * found case-insensitively and the text after it is read; without it the whole value is read
     * from index 0. "refresh" alone or followed by a comma gives {"255"}, "refresh(a,b)" and
     * "refresh a,b" give {"a","b"}; items are not trimmed, so "(a, b)" keeps " b". No word, empty
     * input or an exception gives null.
     */
    public static String[] getRefreshFields(String value, boolean checkRefreshWord) {
        String[] ss = null;
        if (!TextUtils.isEmpty(value)) {
            int n = 0;
            int nRefreshLen = 0;
            try {
                if (checkRefreshWord) {
                    n = value.toLowerCase().indexOf(PROP_ATTR_REFRESH);
                    nRefreshLen = PROP_ATTR_REFRESH.length();
                }
                if (n >= 0) {
                    // The word at the very end of the value is the bare form.
                    if (n + nRefreshLen == value.length()) {
                        ss = new String[]{"255"};
                    } else {
                        String sRest = value.substring(n + nRefreshLen).trim();
                        if (sRest.startsWith("(")) {
                            // A missing closing parenthesis reads to the end, so "refresh(a,b"
                            // still gives {"a","b"}.
                            int nLast = sRest.indexOf(")");
                            if (nLast < 0) {
                                nLast = sRest.length();
                            }
                            ss = sRest.substring(1, nLast).split(",");
                        } else if (sRest.startsWith(",")) {
                            ss = new String[]{"255"};
                        } else {
                            ss = sRest.split(",");
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return ss;
    }

    /**
     * Drops at most one leading and one trailing quote, single or double, each on its own: "'abc'"
     * and "'abc" both give "abc", and a lone "'" becomes "" after the first cut.
     */
    public static String cleanStringValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            if (value.startsWith("'") || value.startsWith("\"")) {
                value = value.substring(1);
            }
            if (value.endsWith("'") || value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Prepares a value for a SQL filter. DatabaseUtils.sqlEscapeString doubles single quotes and
     * wraps the text in quotes, and cleanStringValue then strips that wrapper, so it's becomes
     * it''s. A format containing ##F reads the value as a locale date and returns it quoted in
     * year-month-day form; other formats return the escaped value as is. Exceptions, such as an
     * unparsable date, return null.
     */
    public static String getFilterStringFormatValue(Context context, String value, String sFormat) {
        try {
            String s = null;
            if (!TextUtils.isEmpty(value)) {
                value = Utils.cleanStringValue(DatabaseUtils.sqlEscapeString(value));
            }
            // ##FFVAL## pins the date to the start of the day and ##FTVAL## to 23:59:59; adding
            // the time text to value makes getCorrectFormatFromStringDate choose a pattern with
            // seconds, and replacing slashes first forces "-", giving a 'yyyy-MM-dd HH:mm:ss'
            // shaped result. Other ##F formats get "yyyy-MM-dd" alone.
            if (sFormat.indexOf("##F") >= 0) {
                Calendar dt = Calendar.getInstance();
                dt.setTime(DateFormat.getDateFormat(context).parse(value));
                // Setting AM_PM to AM together with HOUR 0 gives midnight on the 12-hour fields;
                // the end-of-day branch sets HOUR_OF_DAY directly instead.
                if (sFormat.equals("##FFVAL##")) {
                    dt.set(Calendar.AM_PM, Calendar.AM);
                    value = value + " 00:00:00";
                    dt.set(Calendar.HOUR, 00);
                    dt.set(Calendar.MINUTE, 00);
                    dt.set(Calendar.SECOND, 00);
                } else if (sFormat.equals("##FTVAL##")) {
                    value = value + " 23:59:59";
                    dt.set(Calendar.AM_PM, Calendar.PM);
                    dt.set(Calendar.HOUR_OF_DAY, 23);
                    dt.set(Calendar.MINUTE, 59);
                    dt.set(Calendar.SECOND, 59);
                }
                java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(getCorrectFormatFromStringDate(value.replace("/", "-")));
                s = "'" + df.format(dt.getTime()) + "'";
            } else {
                s = value;
            }
            return s;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Large and xlarge size classes count as tablets, since the size bits are compared numerically
     * against NORMAL; any exception gives false.
     */
    public static boolean isTablet(Context context) {
        try {
            int sly = context.getResources().getConfiguration().screenLayout;
            return (sly & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Estimates the physical diagonal in inches from pixel counts and the reported x and y dpi;
     * under 3.4 counts as mini. For example 480 by 800 pixels at 240 dpi gives 2 by 3.33 inches
     * and a diagonal near 3.89, which is not mini. When the first test fails, the small size bit
     * decides.
     */
    public static boolean isMini(Context context) {
        try {
            int sly = context.getResources().getConfiguration().screenLayout;
            if ((sly & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                float screenWidth = dm.widthPixels / dm.xdpi;
                float screenHeight = dm.heightPixels / dm.ydpi;
                double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

                return size < 3.4;
            }

            return (sly & Configuration.SCREENLAYOUT_SIZE_SMALL) > 0;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Counts a phone as high resolution when the short side exceeds 700 and the long side 1200
     * pixels, read according to orientation: 720 by 1280 in portrait and 1280 by 720 in landscape
     * qualify, but 720 by 1200 does not because the test is strict.
     */
    public static boolean isHighPhone(Context context) {
        try {
            int sly = context.getResources().getConfiguration().screenLayout;
            if ((sly & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();

                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (dm.widthPixels > 700 && dm.heightPixels > 1200)
                        return true;
                } else {
                    if (dm.widthPixels > 1200 && dm.heightPixels > 700)
                        return true;
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Searches v and its subtree, then repeats from each ancestor in turn, so the match closest
     * upward wins; an ancestor's findViewById also covers siblings and cousins of v. A null v
     * gives null.
     */
    public static View getViewFirstID(View v, int id) {
        if (v == null)
            return null;
        if (v.getId() == id) {
            return v;
        } else if (v instanceof ViewGroup) {
            View vfind = ((ViewGroup) v).findViewById(id);
            if (vfind != null)
                return vfind;
        }
        return getViewFirstID((View) v.getParent(), id);
    }

    /**
     * Walks up from v itself comparing the exact runtime class name, so a subclass of the named
     * class does not match.
     */
    public static View getViewFirstInstanceOfParent(View v, String ClassName) {
        if (v == null)
            return null;
        if (v.getClass().getName().equals(ClassName)) {
            return v;
        }
        return getViewFirstInstanceOfParent((View) v.getParent(), ClassName);
    }

    /**
     * Returns the first view whose String tag equals sTag, checking vView, then its subtree with
     * findViewWithTag, then repeating on each ancestor. The climb ends with null when the parent
     * is not a View, as at the window root. The result is cast unchecked to the caller's type T.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewFirstTag(View vView, String sTag) {
        if (vView == null) {
            return null;
        } else {
            Object mObjectTag = vView.getTag();
            if (!(mObjectTag instanceof String) || !StringUtils.StringsAreEqual((String) mObjectTag, sTag)) {
                if (vView instanceof ViewGroup) {
                    View vFound = vView.findViewWithTag(sTag);
                    if (vFound != null) {
                        return (T) vFound;
                    }
                }
                ViewParent vParent = vView.getParent();
                if (vParent instanceof View) {
                    return getViewFirstTag((View) vParent, sTag);
                } else {
                    return null;
                }
            } else {
                return (T) vView;
            }
        }
    }

    /**
     * EditText is tested before TextView, which it extends; any other view type, or an exception,
     * yields null.
     */
    public static String getValueFromView(View v) {
        try {
            if ((v instanceof EditText) && ((EditText) v).getText() != null) {
                return ((EditText) v).getText().toString();
            } else if (v instanceof TextView) {
                return ((TextView) v).getText().toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Plain concatenation, so "##FRAME##" and "main" give "##FRAME##main"; getValueFromTagFormat
     * reverses it.
     */
    public static String getTagFormat(String sPref, String sValue) {
        return sPref + sValue;
    }

    /**
     * Returns the text after the first occurrence of sPref anywhere in sValue, "" when sPref sits
     * at the very end, and sValue unchanged when sPref is empty or absent: "x##ITEM##price" with
     * "##ITEM##" gives "price".
     */
    public static String getValueFromTagFormat(String sPref, String sValue) {
        if (!TextUtils.isEmpty(sPref)) {
            int n = sValue.indexOf(sPref);
            if (n >= 0 && n + sPref.length() < sValue.length()) {
                sValue = sValue.substring(n + sPref.length(), sValue.length());
            } else if (n >= 0) {
                sValue = "";
            }
        }
        return sValue;
    }

    /**
     * Scales a positive value by a percentage and truncates: 200 at zoom 150 gives 300 and 7 at 50
     * gives 3. Zero and negative values pass through unchanged, so markers such as -1 or -2
     * survive.
     */
    public static int getZoom(int value, int Zoom) {
        if (value > 0) {
            return (int) (value * ((float) Zoom / 100));
        } else {
            return value;
        }
    }

    /**
     * Scales value from a base size to maxSize with integer division, which truncates. 100 with
     * base 320 and max 640 gives 200, and 5 with base 3 and max 4 gives 6. A base of 0 or less
     * returns value unchanged.
     */
    public static int getRelativeDimension(int value, int base, int maxSize) {
        if (base > 0) {
            return Integer.valueOf(value * maxSize / base);
        } else {
            return value;
        }
    }

    /**
     * This overload rounds instead of truncating: 100.4 with base 320 and max 640 gives 200.8,
     * rounded to 201. A negative base returns the rounded value without scaling.
     */
    public static int getRelativeDimension(double value, int base, int maxSize) {
        if (base < 0) {
            return (int) Math.round(value);
        } else {
            return (int) Math.round((maxSize * value) / base);
        }
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo sin tener en cuenta los dpi.
     *
     * @param sValue:   Valor que necesita parsearse.
     * @param nMaxSize: Valor para comparar la dimension.
     * @return
     */
    public static int getDimensionFromString(String sValue, int nMaxSize) {
        // Pixel-only parsing with no density: the text before the first "p" is read as an integer,
        // so "12p" gives 12, "25%" of nMaxSize 400 gives 100, and a bare "30" gives 30. Because
        // "p" is searched first, "10dp" does not parse and returns -1, as does empty or malformed
        // input.
        int i = -1;
        try {
            if (!TextUtils.isEmpty(sValue)) {
                int n = -1;
                if ((n = sValue.indexOf("p")) >= 0) {
                    i = Integer.valueOf(sValue.substring(0, n));
                } else if ((n = sValue.indexOf("%")) >= 0) {
                    i = (Integer.valueOf(sValue.substring(0, n)) * nMaxSize) / 100;
                } else {
                    i = Integer.valueOf(sValue);
                }
            }
        } catch (Exception ex) {
        }
        return i;
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     *
     * @param mContext:      Contexto de la aplicacion para obtener la resolucion de pantalla(dip).
     * @param sValue:        Valor que necesita parsearse.
     * @param nRelativeSize: Valor para comparar la dimension.
     * @return
     */
    public static int getDimensionFromString(Context mContext, String sValue, int nRelativeSize) {
        // Passes base -1 and nRelativeSize as both relative and maximum size, so dp and pixel
        // values are not rescaled and percentages apply to nRelativeSize.
        return getDimensionFromString(mContext.getResources(), sValue, -1, nRelativeSize, nRelativeSize);
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     *
     * @param mContext:     Contexto de la aplicacion para obtener la resolucion de pantalla(dip).
     * @param sValue:       Valor que necesita parsearse.
     * @param nBaseSize:    Valor para comparar la dimension.
     * @param nRelativeSize:Tamaio del radio relativo, para en caso de que exista un codigo en % para calcular a partir de este valor.
     * @param nMaxSize:     Tamaio del radio para ajustarse en caso de exceder.
     */
    public static int getDimensionFromString(Context mContext, String sValue, int nBaseSize, int nRelativeSize, int nMaxSize) {
        return getDimensionFromString(mContext.getResources(), sValue, nBaseSize, nRelativeSize, nMaxSize);
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     *
     * @param mContext:     Contexto de la aplicacion para obtener la resolucion de pantalla(dip).
     * @param sValue:       Valor que necesita parsearse.
     * @param nBaseSize:    Valor para comparar la dimension.
     * @param nRelativeSize:Tamaio del radio relativo, para en caso de que exista un codigo en % para calcular a partir de este valor.
     * @param nMaxSize:     Tamaio del radio para ajustarse en caso de exceder.
     * @param nDefault:     Tamaio a retornar por predeterminado, en caso de que no haya tamaio.
     */
    public static int getDimensionFromString(Context mContext, String sValue, int nBaseSize, int nRelativeSize, int nMaxSize, int nDefault) {
        return getDimensionFromString(mContext.getResources(), sValue, nBaseSize, nRelativeSize, nMaxSize, nDefault);
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     *
     * @param mResources:    Contexto de la aplicacion para obtener la resolucion de pantalla(dip).
     * @param sValue:        Valor que necesita parsearse.
     * @param nRelativeSize: Valor para comparar la dimension.
     * @return
     */
    public static int getDimensionFromString(Resources mResources, String sValue, int nRelativeSize) {
        return getDimensionFromString(mResources, sValue, -1, nRelativeSize, nRelativeSize);
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     *
     * @param mResources:   Contexto de la aplicacion para obtener la resolucion de pantalla(dip).
     * @param sValue:       Valor que necesita parsearse.
     * @param nBaseSize:    Valor para comparar la dimension.
     * @param nRelativeSize:Tamaio del radio relativo, para en caso de que exista un codigo en % para calcular a partir de este valor.
     * @param nMaxSize:     Tamaio del radio para ajustarse en caso de exceder.
     * @return
     */
    public static int getDimensionFromString(Resources mResources, String sValue, int nBaseSize, int nRelativeSize, int nMaxSize) {
        // The default of -1 is what comes back for empty or unparsable text.
        return getDimensionFromString(mResources, sValue, nBaseSize, nRelativeSize, nMaxSize, -1);
    }

    /**
     * Retorna una dimension apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     *
     * @param mResources:   Contexto de la aplicacion para obtener la resolucion de pantalla(dip).
     * @param sValue:       Valor que necesita parsearse.
     * @param nBaseSize:    Valor para comparar la dimension.
     * @param nRelativeSize:Tamaio del radio relativo, para en caso de que exista un codigo en % para calcular a partir de este valor.
     * @param nMaxSize:     Tamaio del radio para ajustarse en caso de exceder.
     * @param nDefault:     Tamaio a retornar por predeterminado, en caso de que no haya tamaio.
     */
    public static int getDimensionFromString(Resources mResources, String sValue, int nBaseSize, int nRelativeSize, int nMaxSize, int nDefault) {
        // Parses a dimension string into pixels. "dp" and "p" both scale the number from nBaseSize
        // to nMaxSize, and dp is then converted with the display density. Percentages take
        // nRelativeSize, or nMaxSize when nRelativeSize is negative, and a negative nMaxSize turns
        // any percentage into -2. A bare number is scaled and, without a positive base, treated as
        // dp; negative bare numbers pass through. Parse errors leave nDefault.
        try {
            if (!TextUtils.isEmpty(sValue)) {
                int n = -1;
                if ((n = sValue.indexOf(MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS)) >= 0) {
                    // The Integer argument resolves to the int overload of getRelativeDimension,
                    // which truncates. With base 320, max 640 and density 2, "50dp" scales to 100
                    // and converts to 200 px, while "50p" gives 100 px.
                    nDefault = convertFromDIPtoPixel(mResources, getRelativeDimension(Integer.valueOf(sValue.substring(0, n)), nBaseSize, nMaxSize));
                } else if ((n = sValue.indexOf(MEASURE_XONE_PIXELS)) >= 0) {
                    nDefault = getRelativeDimension(Integer.valueOf(sValue.substring(0, n)), nBaseSize, nMaxSize);
                } else if ((n = sValue.indexOf(MEASURE_XONE_PERCENT)) >= 0) {
                    if (nMaxSize >= 0) {
                        if (nRelativeSize < 0) {
                            // Dividing by 100f keeps the fraction until the final cast, so 33% of
                            // 250 is 82.5 and becomes 82.
                            nDefault = (int) (nMaxSize * (Integer.valueOf(sValue.substring(0, n)) / 100f));
                        } else {
                            nDefault = (int) (nRelativeSize * (Integer.valueOf(sValue.substring(0, n)) / 100f));
                        }
                    } else {
                        nDefault = -2;
                    }
                } else {
                    int val = Integer.valueOf(sValue);
                    // With a positive base the bare number is base-relative pixels; otherwise it
                    // is dp, so "40" with base -1 at density 1.5 gives 60 px.
                    if (val >= 0) {
                        if (nBaseSize > 0) {
                            nDefault = getRelativeDimension(val, nBaseSize, nMaxSize);
                        } else {
                            nDefault = convertFromDIPtoPixel(mResources, getRelativeDimension(val, nBaseSize, nMaxSize));
                        }
                    } else {
                        nDefault = val;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return nDefault;
    }

    /**
     * Retorna el valor de un margen apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     */
    public static int getMarginFromString(Context mContext, String sValue, int nBaseSize, int nRelativeSize, int nMaxSize) {
        return getMarginFromString(mContext.getResources(), sValue, nBaseSize, nRelativeSize, nMaxSize);
    }

    /**
     * Retorna el valor de un margen apartir de un valor relativo a un valor comparativo tomando en cuenta los dpi del dispositivo.
     */
    public static int getMarginFromString(Resources mResources, String sValue, int nBaseSize, int nRelativeSize, int nMaxSize) {
        // Margins share the unit rules of getDimensionFromString, but a bare number counts in
        // character widths of 10. It is scaled only when the result is non-negative. Any exception
        // yields -1.
        int i = 0;
        try {
            if (!TextUtils.isEmpty(sValue)) {
                int nCharWidth = 10;
                int n = -1;
                if ((n = sValue.indexOf(MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS)) >= 0) {
                    i = convertFromDIPtoPixel(mResources, getRelativeDimension(Integer.valueOf(sValue.substring(0, n)), nBaseSize, nMaxSize));
                } else if ((n = sValue.indexOf(MEASURE_XONE_PIXELS)) >= 0) {
                    i = getRelativeDimension(Integer.valueOf(sValue.substring(0, n)), nBaseSize, nMaxSize);
                } else if ((n = sValue.indexOf(MEASURE_XONE_PERCENT)) >= 0) {
                    if (nMaxSize >= 0) {
                        // Here the percentage always applies to nRelativeSize, even when it is
                        // negative; nMaxSize only decides whether -2 is returned. 10% of 300 gives
                        // 30.
                        i = (int) ((float) nRelativeSize * Integer.valueOf(sValue.substring(0, n)) / 100f);
                    } else {
                        i = -2;
                    }
                } else {
                    // Double parsing allows fractional character counts: "1.5" gives 15 before any
                    // scaling or dp conversion.
                    i = (int) (Double.valueOf(sValue) * nCharWidth);
                    if (i >= 0) {
                        if (nBaseSize > 0) {
                            i = getRelativeDimension(i, nBaseSize, nMaxSize);
                        } else {
                            i = convertFromDIPtoPixel(mResources, getRelativeDimension(i, nBaseSize, nMaxSize));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            i = -1;
        }
        return i;
    }

    public static int getMarginFromString(Context mContext, String sValue, int nMaxSize) {
        return getMarginFromString(mContext.getResources(), sValue, nMaxSize);
    }

    /**
     * Simpler form with no base scaling: "8dp" is converted by density, "8p" is taken as pixels,
     * "50%" of nMaxSize 120 is 60 by integer division, and a bare "2" gives 20. Empty input gives
     * 0 and parse errors -1.
     */
    public static int getMarginFromString(Resources mResources, String sValue, int nMaxSize) {
        int i = 0;
        try {
            if (!TextUtils.isEmpty(sValue)) {
                int nCharWidth = 10;
                int nIndex = sValue.indexOf(MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS);
                if (nIndex >= 0) {
                    i = convertFromDIPtoPixel(mResources, Integer.valueOf(sValue.substring(0, nIndex)));
                } else if ((nIndex = sValue.indexOf(MEASURE_XONE_PIXELS)) >= 0) {
                    i = Integer.valueOf(sValue.substring(0, nIndex));
                } else if ((nIndex = sValue.indexOf(MEASURE_XONE_PERCENT)) >= 0) {
                    if (nMaxSize >= 0) {
                        i = (Integer.valueOf(sValue.substring(0, nIndex)) * nMaxSize) / 100;
                    } else {
                        i = -2;
                    }
                } else {
                    i = (int) (Double.valueOf(sValue) * nCharWidth);
                }
            }
        } catch (Exception ex) {
            i = -1;
        }
        return i;
    }

    /**
     * Copies the whole file through FileChannel.transferFrom after creating missing parent
     * folders, overwriting any existing destination. An empty source skips the transfer and leaves
     * an empty destination. The source is opened before the try, so a missing source throws
     * FileNotFoundException with nothing opened yet.
     */
    public static void copyFile(File sSource, File sDest) throws IOException {
        if (!sDest.getParentFile().exists()) {
            sDest.getParentFile().mkdirs();
        }

        FileInputStream input = new FileInputStream(sSource);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(sDest);

            FileChannel src = input.getChannel();
            FileChannel dst = output.getChannel();

            if (src.size() > 0) {
                dst.transferFrom(src, 0, src.size());
            }
            src.close();
            dst.close();
        } finally {
            closeSafely(input, output);
        }
    }

    /**
     * Copies from a stream the caller already opened and closes its channel; closing a channel
     * obtained from a FileInputStream also closes that stream.
     */
    public static void copyMediaFile(FileInputStream fSource, File sDest) throws IOException {
        FileChannel src = fSource.getChannel();
        FileOutputStream output = new FileOutputStream(sDest);
        FileChannel dst = output.getChannel();

        if (!sDest.getParentFile().exists()) {
            sDest.getParentFile().mkdirs();
        }

        if (src.size() > 0) {
            dst.transferFrom(src, 0, src.size());
        }
        src.close();
        dst.close();
        output.close();
    }

    /**
     * Right-aligns value to width n with Formatter and turns every space into "0", including
     * spaces inside the text: "42" with 5 gives "00042" and "a b" with 5 gives "00a0b". Values of
     * length n or more come back unchanged, and a width of 0 throws inside and returns value as
     * given.
     */
    public static String ceroLeftPaddingString(String value, int n) {
        try {
            StringBuilder bld = new StringBuilder();
            Formatter frt = new Formatter(bld);
            frt.format("%" + n + "s", value);
            frt.close();
            value = bld.toString().replace(" ", "0");
        } catch (Exception ze) {
        }
        return value;
    }

    /**
     * Parses mask as a decimal integer and tests n as a bit mask against it: "6" with 2 gives
     * true, "6" with 1 gives false. Empty or non-numeric text gives false.
     */
    public static Boolean checkBit(String mask, int n) {
        try {
            if (StringUtils.IsEmptyString(mask)) {
                return false;
            } else {
                Integer i = Integer.valueOf(mask);
                return ((i & n) > 0);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A zero margin uses nDefault dp; otherwise the margin counts in units of 10 dp, so 1.5
     * becomes 15 dp before density conversion. A null margin throws on unboxing and ends in the
     * default.
     */
    public static Integer getMarginFixed(Context context, Double margin, Integer nDefault) {
        try {
            if (margin == 0) {
                return convertFromDIPtoPixel(context, nDefault);
            } else {
                return convertFromDIPtoPixel(context, (float) (10 * margin));
            }
        } catch (Exception ex) {
        }
        return convertFromDIPtoPixel(context, nDefault);
    }

    // Numero de lineas por defecto de un content
    public final static int PROP_DEFAULT_CONTENTLINES = 10;

    /**
     * Obtiene el ANDROID_ID del dispositivo
     */
    public static String gertAndroidID(Context context) {
        String android_id = null;
        try {
            // Returns null when the settings lookup throws.
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return android_id;
    }

    /**
     * Returns the MAC from the current Wi-Fi connection info, or null when the service or info is
     * missing or the call throws.
     */
    public static String getWifiMac(Context mContext) {
        try {
            WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null) {
                WifiInfo mInfo = mWifiManager.getConnectionInfo();
                if (mInfo != null) {
                    return mInfo.getMacAddress();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Makes the id usable in a file name by turning colons and both slash kinds into underscores,
     * so "ab:cd/ef" gives "ab_cd_ef".
     */
    public static String getDeviceIDForPath(Context context) {
        return getDeviceID(context).replace(":", "_").replace("/", "_").replace("\\", "_");
    }

    /**
     * Tries identifiers in order: the telephony device id, then the Wi-Fi MAC, then ANDROID_ID,
     * moving on whenever the current one is empty or equals the fixed string compared below. An id
     * still empty in a debuggable build becomes a fixed literal, otherwise "". An exception from
     * any lookup ends the chain and returns "".
     */
    public static String getDeviceID(Context context) {
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                deviceId = getWifiMac(context);
            }

            if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                deviceId = gertAndroidID(context);
            }

            // Sin identificador: valor fijo solo en compilaciones depurables
            if (TextUtils.isEmpty(deviceId)) {
                if ((TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    deviceId = "1234567890";
                } else {
                    deviceId = "";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Returns whatever line number telephony reports, which may be null or empty; an exception
     * leaves "".
     */
    public static String getPhoneNumber(Context context) {
        String phoneId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneId = tm.getLine1Number();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return phoneId;
    }

    /**
     * Cancels the notification posted in this package under the id constant for the UI app.
     */
    public static void hideNotification(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(Utils.APP_XONEUI_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits on colons and returns the requested part as an int: "12:34:56.789" gives 12 for HOUR,
     * 34 for MINUTE and 56 for SECOND, whose fraction after the dot is dropped. MILI reads a
     * fourth colon-separated part when present, as 4 in "1:2:3:4". Missing parts, empty input,
     * unknown part codes and non-numeric text give -1.
     */
    public static int getTimePartFromString(String value, int nType) {
        if (!TextUtils.isEmpty(value)) {
            String[] parts = value.split(":");

            try {
                switch (nType) {
                    case Utils.HOUR:
                        if (parts.length > 0) {
                            return Integer.valueOf(parts[0]);
                        }
                        break;
                    case Utils.MINUTE:
                        if (parts.length > 1) {
                            return Integer.valueOf(parts[1]);
                        }
                        break;
                    case Utils.SECOND:
                        if (parts.length > 2) {
                            String[] slast = parts[2].split("\\.");
                            if (slast.length == 1) {
                                return Integer.valueOf(parts[2]);
                            } else {
                                return Integer.valueOf(slast[0]);
                            }
                        }
                        break;
                    case Utils.MILI:
                        if (parts.length > 3) {
                            return Integer.valueOf(parts[3]);
                        } else if (parts.length > 2) {
                            String[] slast = parts[2].split("\\.");
                            if (slast.length >= 1) {
                                return Integer.valueOf(slast[1]);
                            }
                        }
                        break;
                }
            } catch (Exception ze) {
            }
        }
        return -1;
    }

    /**
     * Points at the exchange file directly inside the app's private files directory; the file is
     * not created here.
     */
    public static File getDataFilePath(Context context) {
        StringBuilder bld = new StringBuilder(context.getFilesDir().getAbsolutePath());
        bld.append("/");
        bld.append(Utils.REPLICA_EXCHANGE_FILE);
        return new File(bld.toString());
    }

    /**
     * Each replace runs over the whole string in turn and treats its text literally: "a b?x=1&y"
     * becomes "a_b$x$$1$_y". The "$" added for "?" is not touched by the later steps.
     */
    public static String getWellFormedFilePath(String value) {
        return value.replace(" ", "_").replace("?", "$").replace("=", "$$").replace("&", "$_");
    }

    /**
     * Deletes depth-first: files are removed, subfolders recursed into, and the folder itself
     * deleted last, since a directory must be empty to go. Missing paths and plain files are
     * ignored, and individual delete failures are not reported.
     */
    public static void deleteFolder(String toFolder) {
        try {
            File fcTarget = new File(toFolder);

            if ((!fcTarget.exists()) || (!fcTarget.isDirectory()))
                return;

            for (File f : fcTarget.listFiles()) {
                if (f.isDirectory()) {
                    deleteFolder(f.getAbsolutePath());
                } else {
                    f.delete();
                }
            }
            fcTarget.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sums getLeft up the parent chain until the view whose parent is the root view, giving a
     * position in the root view's coordinates; scrolling inside ancestors is not subtracted.
     */
    public static int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft, summing getTop.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static int getRelativeBottom(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();
        else
            return myView.getBottom() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Lowercased text after the last dot, with no check for path separators: "Photo.JPG" gives
     * "jpg", a name without a dot gives "", and "dir.v2/readme" gives "v2/readme".
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        } else {
            try {
                int n = path.lastIndexOf(".");
                if (n >= 0) {
                    return path.substring(n + 1).toLowerCase();
                }
            } catch (Exception e) {

            }
            return "";
        }
    }

    /**
     * Returns null, not an empty string, when the extra is absent.
     */
    public static String getSafeStringIntentExtra(Intent intent, String name) {
        return (intent.hasExtra(name)) ? intent.getStringExtra(name) : null;
    }

    /**
     * Both overloads are synchronized on the Utils class, so INI reads through them never overlap;
     * this form joins folder and file name with a slash.
     */
    public synchronized static String getFieldFromFile(String sPath, String sFile, String sField) {
        return getFieldFromFile(new File(sPath + "/" + sFile), sField);
    }

    /**
     * IniFileHandler loads the file and looks up sField; any exception, including a missing file,
     * is printed and gives null.
     */
    public synchronized static String getFieldFromFile(File file, String sField) {
        IniFileHandler ifh = new IniFileHandler();
        try {
            ifh.LoadFile(file);
            return ifh.getValue(sField);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //Comprueba si el Servicio de XOneReplicator esta en ejecucion
    public static boolean isReplicatorServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name only, so a service with that class name counts
        // whichever package declares it.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.pelvera.replicator.ReplicatorIntentService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws only when the array itself is null; an empty array passes.
     */
    public static void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception {
        if (FunctionParams == null) {
            throw new Exception("Error de ejecucion. Faltan parametros para '" + FunctionName + "'");
        }
    }

    /**
     * Requires an exact count; a null array throws NullPointerException instead of this message.
     */
    public static void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception {
        if (FunctionParams.length != ExpectedCount) {
            throw new Exception("Error de ejecucion. Numero incorrecto de parametros para '" + FunctionName + "'");
        }
    }

    /**
     * Throws when called on the main thread, as detected by isUiThread.
     */
    public static void CheckIfUserInterfaceThread(String FunctionName) throws Exception {
        if (isUiThread()) {
            throw new Exception(FunctionName + " cannot be called from the UI thread");
        }
    }

    /**
     * A minimum of 0 lets a null or empty array pass unchecked; otherwise the length must lie in
     * the inclusive range, so minimum 1 and maximum 3 accept 1 to 3 parameters and reject 4. With
     * a minimum above 0 a null array throws NullPointerException.
     */
    public static void CheckIncorrectParamRange(String FunctionName, Object[] FunctionParams, int MinimumParameterCount,
                                                int MaximumParameterCount) throws Exception {
        if ((MinimumParameterCount == 0 && (FunctionParams == null || FunctionParams.length == 0))) {
            // no se comprueban parametros
        } else if (FunctionParams.length < MinimumParameterCount || FunctionParams.length > MaximumParameterCount) {
            throw new Exception("Error de ejecucion. Numero incorrecto de parametros para '" + FunctionName + "'");
        }
    }

    /**
     * Same rule as CheckIncorrectParamRange but with no upper limit.
     */
    public static void CheckMinimumParamCount(String FunctionName, Object[] FunctionParams, int MinimumParameterCount)
            throws Exception {
        if ((MinimumParameterCount == 0 && (FunctionParams == null || FunctionParams.length == 0))) {
            // no se comprueban parametros
        }
        else if (FunctionParams.length < MinimumParameterCount) {
            throw new Exception("Error de ejecucion. Se necesita un m\u00c3\u00adnimo de "
                    + MinimumParameterCount + " parametros para '" + FunctionName
                    + "'");
        }
    }

    public static void TrackMemory(String process) {
    }

    /**
     * Stores one string in a private SharedPreferences file named storage and writes it
     * synchronously with commit; the commit result is not checked, so true means only that no
     * exception occurred.
     */
    public static boolean saveConf(Context context, String storage, String key, String newValue) {
        try {
            SharedPreferences conf = context.getSharedPreferences(storage, Context.MODE_PRIVATE);
            if (conf != null) {
                SharedPreferences.Editor editor = conf.edit();
                editor.putString(key, newValue);
                editor.commit();
                return true;
            }
        } catch (Exception ex) {
            DebugLog(TAG_PRINT_SERVER, ex.getMessage() + "saveConf()");
        }
        return false;
    }

    /**
     * Returns null when the key is absent or the lookup throws.
     */
    public static String readConf(Context context, String storage, String key) {
        String s = null;
        try {
            SharedPreferences conf = context.getSharedPreferences(storage, Context.MODE_PRIVATE);
            if (conf != null) {
                s = conf.getString(key, null);
            }
        } catch (Exception ex) {
            DebugLog(TAG_PRINT_SERVER, ex.getMessage() + "readConf()");
        }
        return s;
    }

    /**
     * Writes the view's current drawing cache as PNG without enabling the cache first, so it
     * depends on the caller having built it; a null cache fails inside the try and is only
     * printed.
     */
    public static void takeScreenshotFromView(View screen, String destinationPathPNG) {
        Bitmap bitmap = screen.getDrawingCache();
        File file = new File(destinationPathPNG);
        try {
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables a high-quality drawing cache, scales the capture to nWidth by nHeight when its size
     * differs, and writes it in format at quality 100. True only after a successful write; a null
     * cache or a write failure gives false.
     */
    public static boolean takeScreenshotFromView(View view, Bitmap.CompressFormat format, int nWidth, int nHeight, String dstPath) {
        Bitmap bitmap;

        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);

        bitmap = view.getDrawingCache();

        if (bitmap != null) {
            if (bitmap.getWidth() != nWidth || bitmap.getHeight() != nHeight) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, false);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = scaledBitmap;
            }

            File file = new File(dstPath);
            try {
                FileOutputStream ostream = new FileOutputStream(file);
                bitmap.compress(format, 100, ostream);
                ostream.close();

                view.setDrawingCacheEnabled(false);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Takes a copy of the drawing cache with Bitmap.createBitmap, restores the cache setting the
     * view had before, then hands the cache bitmap to PicturesUtils.recycleBitmapsSafely and
     * returns the copy.
     */
    public static Bitmap takeScreenshotFromView(View view) {
        final boolean bPreviousStatus = view.isDrawingCacheEnabled();
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);

        Bitmap bitmap = view.getDrawingCache();
        Bitmap newBitmap = Bitmap.createBitmap(bitmap);

        view.setDrawingCacheEnabled(bPreviousStatus);

        PicturesUtils.recycleBitmapsSafely(bitmap);

        return newBitmap;
    }

    //Ice Cream Sandwich and above
    public static void takeScreenshotIceCreamSandwich(String destinationPathPNG) {
        executeCommand("/system/bin/screencap -p " + destinationPathPNG, true);
    }

    /**
     * Short forms of the five-argument download: no parent folder, and unzipping and MIME
     * filtering off unless passed.
     */
    public static boolean downloadFileSync(String urlToDownload, String sDestinationFile) {
        return downloadFileSync(urlToDownload, null, sDestinationFile, false, null);
    }

    public static boolean downloadFileSync(String urlToDownload, String sDestinationFile, boolean bUnzip, String sAcceptedMimeType) {
        return downloadFileSync(urlToDownload, null, sDestinationFile, bUnzip, sAcceptedMimeType);
    }

    public static boolean downloadFileSync(String urlToDownload, String sDestinationFile, boolean bUnzip) {
        return downloadFileSync(urlToDownload, null, sDestinationFile, bUnzip, null);
    }

    public static boolean downloadFileSync(String urlToDownload, String sParentFile, String sDestinationFile, boolean bUnzip, String sAcceptedMimeType) {
        HttpURLConnection ucon = null;
        InputStream is = null;
        try {
            if (!urlToDownload.startsWith("http://") && !urlToDownload.startsWith("https://")) {
                return false;
            }

            DebugLog(TAG_FRAMEWORK, "Downloading file " + urlToDownload + " to " + sDestinationFile + "...");

            ucon = (HttpURLConnection) new URL(urlToDownload).openConnection();
            is = ucon.getInputStream();
            int nHttpStatusCode = ucon.getResponseCode();
            if (nHttpStatusCode != HttpURLConnection.HTTP_OK) {
                DebugLog(TAG_FRAMEWORK, "Downloading file failed, http status code: " + nHttpStatusCode);
                return false;
            }

            if (!TextUtils.isEmpty(sAcceptedMimeType)) {
                String sResponseMimeType = ucon.getContentType();
                if (TextUtils.isEmpty(sResponseMimeType)) {
                    DebugLog(TAG_FRAMEWORK, "Downloading file failed, response mime type is null");
                    return false;
                }
                if (sAcceptedMimeType.compareTo(sResponseMimeType) != 0) {
                    DebugLog(TAG_FRAMEWORK, "Downloading file failed, response mime type is not an accepted one");
                    return false;
                }
            }

            // URLUtil.guessFileName combines the URL, the Content-Disposition header and the
            // extension MimeTypeMap finds in the URL.
            if (TextUtils.isEmpty(sDestinationFile)) {
                String sContentDisposition = ucon.getHeaderField("Content-Disposition");
                sDestinationFile = URLUtil.guessFileName(urlToDownload, sContentDisposition, MimeTypeMap.getFileExtensionFromUrl(urlToDownload));
            }

            if (!TextUtils.isEmpty(sParentFile)) {
                sDestinationFile = new File(sParentFile, sDestinationFile).getAbsolutePath();
            }

            // Bytes are collected one at a time in a ByteArrayBuffer, so the whole body is held in
            // memory before the file is written.
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(100);
            int current = 0;

            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            File fDestinationFile = new File(sDestinationFile);
            File parentFile = fDestinationFile.getParentFile();
            // Parent folders are created first; an existing file at the path is overwritten by the
            // FileOutputStream.
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            fDestinationFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(fDestinationFile);
            fos.write(baf.toByteArray());
            fos.close();
        } catch (FileNotFoundException ex) {
            DebugLog(TAG_FRAMEWORK, "Download failed!");
            return false;
        } catch (Exception ex) {
            DebugLog(TAG_FRAMEWORK, "Download failed!");
            ex.printStackTrace();
            return false;
        } finally {
            // The stream and connection are released on every path, including the early returns.
            closeSafely(is);
            disconnectSafely(ucon);
        }
        DebugLog(TAG_FRAMEWORK, "Download OK!");

        // Unpacking runs only for files whose header passes isZippedFile, so a plain download with
        // bUnzip still returns true. Entries go next to the downloaded archive, which is kept; an
        // unzip failure returns false though the download itself stays on disk.
        if (bUnzip) {
            try {
                File fDest = new File(sDestinationFile);
                if (isZippedFile(fDest)) {
                    DebugLog(TAG_FRAMEWORK, "Unzipping file...");
                    if (unzipFile(fDest)) {
                        DebugLog(TAG_FRAMEWORK, "Unzip OK!");
                    } else {
                        DebugLog(TAG_FRAMEWORK, "Unzip failed!");
                        return false;
                    }
                } else {
                    DebugLog(TAG_FRAMEWORK, "Downloaded file is not zipped.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Each async overload starts a new plain thread for downloadFileSync and discards its result,
     * so callers get no completion or failure signal.
     */
    public static void downloadFileAsync(final String urlToDownload, final String sDestinationFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFileSync(urlToDownload, null, sDestinationFile, false, null);
            }
        }).start();
    }

    public static void downloadFileAsync(final String urlToDownload, final String sParentFile, final String sDestinationFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFileSync(urlToDownload, sParentFile, sDestinationFile, false, null);
            }
        }).start();
    }

    public static void downloadFileAsync(final String urlToDownload, final String sDestinationFile, final boolean bUnzip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFileSync(urlToDownload, null, sDestinationFile, bUnzip, null);
            }
        }).start();
    }

    public static void downloadFileAsync(final String urlToDownload, final String sParentFile, final String sDestinationFile, final boolean bUnzip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFileSync(urlToDownload, sParentFile, sDestinationFile, bUnzip, null);
            }
        }).start();
    }

    /**
     * Hands the transfer to the platform DownloadManager, allowing Wi-Fi and mobile networks
     * including roaming, and returns the id it assigns; a null context gives -1. The destination's
     * parent folders are created first so the file Uri points into an existing folder.
     */
    public static long downloadFileAsyncWithAPI(Context context, String sSource, File fDestination) {
        if (context == null) {
            return -1;
        } else {
            Context applicationContext = context.getApplicationContext();
            Uri mRemoteUri = Uri.parse(sSource);
            if (!fDestination.getParentFile().exists()) {
                fDestination.getParentFile().mkdirs();
            }

            Uri mLocalPath = Uri.fromFile(fDestination);
            DownloadManager mDownloadManager = (DownloadManager) applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
            return mDownloadManager.enqueue(new DownloadManager.Request(mRemoteUri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(true)
                    .setTitle("Downloading " + fDestination.getName())
                    .setDestinationUri(mLocalPath));
        }
    }

    /**
     * Starts su or sh, writes the command and an exit line to its standard input, and waits for
     * the shell to end. The exit status is not read, so true means only that no exception
     * occurred; a missing su binary makes exec throw and returns false.
     */
    public static boolean executeCommand(String cmd, boolean superuser) {
        try {
            Process process;

            if (superuser) {
                process = Runtime.getRuntime().exec("su");
            } else {
                process = Runtime.getRuntime().exec("sh");
            }
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            DebugLog(TAG_FRAMEWORK, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Each command goes on its own line of one shell session before exit, so later commands see
     * changes such as a cd made by earlier ones.
     */
    public static boolean executeCommand(String[] cmd, boolean superuser) {
        try {
            Process process;

            if (superuser) {
                process = Runtime.getRuntime().exec("su");
            } else {
                process = Runtime.getRuntime().exec("sh");
            }

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String tmpcmd : cmd) {
                os.writeBytes(tmpcmd + "\n");
            }
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            DebugLog(TAG_FRAMEWORK, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Builds a launcher intent for the activity in the package whose class name ends with
     * "mainEntry", carrying the app name under APP_NAME. An empty package name falls back to the
     * current application's package.
     */
    public static Intent getFrameworkIntent(Context context, String sFrameworkPackageName, String appName) {
        Intent shortcutIntent = new Intent();
        if (TextUtils.isEmpty(sFrameworkPackageName)) {
            sFrameworkPackageName = Utils.getFrameworkPackageName(context);
        }
        shortcutIntent.setComponent(new ComponentName(sFrameworkPackageName, Utils.getFrameworkEntryPointClass(context, sFrameworkPackageName, Utils.XONE_MAINENTRY, PackageManager.GET_ACTIVITIES)));
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(APP_NAME, appName);
        return shortcutIntent;
    }

    /**
     * Decodes the icon and scales it to a launcher size for the display density: 36 px up to low,
     * 48 up to medium, 72 up to high, 96 up to xhigh, and 144 above that. On API 12 and later the
     * decoded original is recycled when the scaled result differs from it in content.
     */
    @SuppressLint("NewApi")
    public static Bitmap getShortcutBitmap(Context context, File fIcon) {
        Bitmap bitmapIcon = BitmapFactory.decodeFile(fIcon.getAbsolutePath());

        WindowManager window = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(dm);
        bitmapIcon.setDensity(dm.densityDpi);

        Bitmap scaledBitmapIcon;
        if (dm.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 36, 36, true);
        } else if (dm.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 48, 48, true);
        } else if (dm.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 72, 72, true);
        } else if (dm.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 96, 96, true);
        } else if (dm.densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 144, 144, true);
        } else {
            scaledBitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 144, 144, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (!scaledBitmapIcon.sameAs(bitmapIcon)) {
                bitmapIcon.recycle();
            }
        }

        return scaledBitmapIcon;
    }

    public static boolean createAppShortcut(Context context, String sFrameworkPackageName, String appName, boolean noRepeat) {
        return createAppShortcut(context, sFrameworkPackageName, appName, noRepeat, false);
    }

    /**
     * Finds the app folder "app_" plus the name: beside this package's files folder when the
     * LiveUtils check on the context is true, else under the framework package's dataDir. Nothing
     * happens without icon.png there. The caption comes from the Caption field of app.ini, else
     * the app name, and the shortcut is requested by broadcasting INSTALL_SHORTCUT. True means the
     * broadcast was sent, not that the launcher added it.
     */
    public static boolean createAppShortcut(Context context, String sFrameworkPackageName, String appName, boolean noRepeat, boolean bShowToast) {
        try {
            String sAppRootDirectory;
            if (LiveUtils.isXOneLiveEmbedded(context)) {
                sAppRootDirectory = context.getFilesDir().getParent() + "/app_" + appName;
            } else {
                sAppRootDirectory = context.getPackageManager().getPackageInfo(sFrameworkPackageName, 0).applicationInfo.dataDir + "/app_" + appName;
            }

            File iconFile = new File(sAppRootDirectory + "/icon.png");
            if (iconFile.exists()) {
                String caption = Utils.getFieldFromFile(sAppRootDirectory, "app.ini", "Caption");
                if (TextUtils.isEmpty(caption)) {
                    caption = appName;
                }

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, getShortcutBitmap(context, iconFile));
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getFrameworkIntent(context, sFrameworkPackageName, appName));
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, caption + "");

                if (noRepeat) {
                    // The duplicate extra set to false asks the launcher not to add a second
                    // shortcut with the same name.
                    intent.putExtra("duplicate", false);
                }
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                if (bShowToast) {
                    Toast.makeText(context.getApplicationContext(), context.getString(Res.getId(context.getPackageName(), "string", "creatingshortcutforapplication")) + " " + appName + "...", Toast.LENGTH_LONG).show();
                }
                context.sendBroadcast(intent);
                return true;
            }
        } catch (Exception ex) {
            if (bShowToast) {
                Toast.makeText(context.getApplicationContext(), context.getString(Res.getId(context.getPackageName(), "string", "errorcreatingshortcutforapplication")) + " " + appName, Toast.LENGTH_LONG).show();
            }
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Like createAppShortcut but always uses this package's data folder and launch intent, lets
     * the caller supply icon and caption, and copies mExtras into the launch intent. A missing or
     * non-file icon falls back to icon.png in the app folder, and an empty caption to the app.ini
     * Caption, then to the app name.
     */
    public static boolean createCustomShortcut(Context mContext, String sAppName, String sCaption, File fIcon, boolean noRepeat, Bundle mExtras) {
        try {
            File fAppRootDirectory = new File(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.dataDir + "/app_" + sAppName);
            if (fIcon == null || !fIcon.exists() || !fIcon.isFile()) {
                fIcon = new File(fAppRootDirectory, "/icon.png");
            }

            if (TextUtils.isEmpty(sCaption)) {
                sCaption = Utils.getFieldFromFile(fAppRootDirectory.getAbsolutePath(), "app.ini", "Caption");
                if (TextUtils.isEmpty(sCaption)) {
                    sCaption = sAppName;
                }
            }

            if (fIcon.exists() && fIcon.isFile()) {
                Bitmap mBitmap = getShortcutBitmap(mContext, fIcon);
                Intent mLaunchIntent = getFrameworkIntent(mContext, mContext.getPackageName(), sAppName);
                mLaunchIntent.putExtras(mExtras);

                Intent mIntent = new Intent();
                mIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mBitmap);
                mIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mLaunchIntent);
                mIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
                if (noRepeat) {
                    mIntent.putExtra("duplicate", false);
                }

                mIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                mContext.sendBroadcast(mIntent);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean createAllAppsShortcut(Context context, String sFrameworkPackageName) {
        return createAllAppsShortcut(context, sFrameworkPackageName, false);
    }

    /**
     * Treats each entry starting with "app_" beside the files folder as an app and strips those
     * four characters, so "app_demo" gives "demo". Individual shortcut failures are ignored, so
     * true means only that the listing succeeded.
     */
    public static boolean createAllAppsShortcut(Context context, String sFrameworkPackageName, boolean bShowToast) {
        try {
            String[] lst = (new File(context.getFilesDir().getParent())).list();
            for (String aux : lst) {
                if (aux.startsWith("app_")) {
                    createAppShortcut(context, sFrameworkPackageName, aux.substring(4), false, bShowToast);
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Scales with a Matrix to exactly newWidth by newHeight; 200 by 100 to 100 by 100 uses factors
     * 0.5 and 1.0. When the size changes the source goes to PicturesUtils.recycleBitmapsSafely, so
     * the caller should not use it afterwards; any exception gives null.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float scaleWidth = (float) newWidth / width;
            float scaleHeight = (float) newHeight / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            if (width != newWidth || height != newHeight) {
                PicturesUtils.recycleBitmapsSafely(bitmap);
            }
            return bitmap1;
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean killProcess(Context context, String process) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lst = am.getRunningAppProcesses();
        for (int i = 0; i < lst.size(); i++) {
            String s = lst.get(i).processName;
            if (!TextUtils.isEmpty(s)) {
                if (s.equals(process)) {
                    android.os.Process.killProcess(lst.get(i).pid);
                }
            }
        }
        return false;
    }

    /**
     * Only NameNotFoundException maps to false; other exceptions reach the caller.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows a long toast with the application context on the main thread: through
     * Activity.runOnUiThread for an activity, otherwise through the static runOnUiThread, which
     * runs it at once on the main thread or posts it to the main looper.
     */
    public static void showToast(final Context mContext, final CharSequence sMessage) {
        Runnable mRunnableToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext.getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
            }
        };

        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(mRunnableToast);
        } else {
            runOnUiThread(mRunnableToast);
        }
    }

    /**
     * Heuristic check that is true when the build tags contain test-keys, when either of two
     * superuser manager packages is installed, or when a superuser APK or su binary exists at one
     * of the fixed paths. The || chain stops at the first hit.
     */
    public static boolean isDeviceRooted(Context context) {
        String buildTags = android.os.Build.TAGS;
        return (buildTags != null && buildTags.contains("test-keys")) ||
                isInstalled(context, "eu.chainfire.supersu") ||
                isInstalled(context, "com.noshufou.android.su") ||
                new File("/system/app/Superuser.apk").exists() ||
                new File("/system/xbin/su").exists() ||
                new File("/system/sbin/su").exists() ||
                new File("/bin/su").exists() ||
                new File("/sbin/su").exists();
    }

    /**
     * True as soon as any package in the fixed list is installed; the || chain checks them in
     * order and stops at the first hit, each check being one package manager lookup.
     */
    public static boolean isTaskKillerInstalled(Context context) {
        return isInstalled(context, "com.rechild.advancedtaskkiller") ||
                isInstalled(context, "com.rechild.advancedtaskkillerpro") ||
                isInstalled(context, "com.mobo.task.killer") ||
                isInstalled(context, "com.netqin.aotkiller") ||
                isInstalled(context, "net.lepeng.batterydoctor") ||
                isInstalled(context, "com.rechild.advancedtaskkillerfroyo") ||
                isInstalled(context, "biz.stachibana.TaskKiller") ||
                isInstalled(context, "com.symantec.monitor") ||
                isInstalled(context, "com.james.SmartTaskManager") ||
                isInstalled(context, "com.mikesandroidworkshop.android.tasklist") ||
                isInstalled(context, "com.rechild.cleaner") ||
                isInstalled(context, "com.task.killer") ||
                isInstalled(context, "jp.co.aplio.simpletaskkiller") ||
                isInstalled(context, "net.androgames.taskkiller.ad") ||
                isInstalled(context, "cn.menue.activity") ||
                isInstalled(context, "com.droiddev.killer") ||
                isInstalled(context, "com.lookout.zapper") ||
                isInstalled(context, "com.james.SmartTaskManagerLite") ||
                isInstalled(context, "com.anjoy.taskkiller2") ||
                isInstalled(context, "cn.com.android.opda.taskman") ||
                isInstalled(context, "com.cool.taskkiller") ||
                isInstalled(context, "org.sharksoft.taskkiller.mini") ||
                isInstalled(context, "com.agilesoftresource") ||
                isInstalled(context, "com.brainpub.killer") ||
                isInstalled(context, "autokiller.task.killer.fk") ||
                isInstalled(context, "com.mx.app.taskmanager") ||
                isInstalled(context, "com.james.SmartTaskManagerPro") ||
                isInstalled(context, "com.mobidia.android.mdm") ||
                isInstalled(context, "org.squalo.taskmanager") ||
                isInstalled(context, "net.whph.android.taskkiller") ||
                isInstalled(context, "luck.of.wise.onetaptaskkiller") ||
                isInstalled(context, "net.androgames.taskkiller") ||
                isInstalled(context, "com.bruce.tk") ||
                isInstalled(context, "com.doodleapps.taskkiller") ||
                isInstalled(context, "com.faststring.fasttaskkiller") ||
                isInstalled(context, "com.guardam.TaskKiller") ||
                isInstalled(context, "biz.stachibana.FroyoTaskKiller") ||
                isInstalled(context, "com.isandroid.istaskmanager") ||
                isInstalled(context, "unknown.EpicTaskKiller.com") ||
                isInstalled(context, "yong.Shake") ||
                isInstalled(context, "com.yxlk.task") ||
                isInstalled(context, "com.omichsoft.taskmanager") ||
                isInstalled(context, "com.ijinshan.taskkiller") ||
                isInstalled(context, "jp.smapho.quicktaskkiller") ||
                isInstalled(context, "com.borgshell.easytaskkiller");
    }

    /**
     * Returns the component string of the default input method from secure settings.
     */
    public static String getCurrentInputMethod(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    public static void showInputMethodPicker(Context context) {
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showInputMethodPicker();
    }

    /**
     * True only in MODE_IN_CALL; ringtone and in-communication modes do not count.
     */
    public static boolean isInCall(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (manager.getMode() == AudioManager.MODE_IN_CALL);
    }

    public static long getInputStreamChecksum(InputStream is) {
        return getInputStreamChecksum(is, "adler32");
    }

    /**
     * Reads the stream to its end through a CheckedInputStream in 128-byte chunks and returns the
     * checksum; "adler32" selects Adler32 and any other name, "crc32" included, CRC32. Closing the
     * wrapper afterwards also closes the given stream, and an IOException gives -1.
     */
    public static long getInputStreamChecksum(InputStream is, String sChecksumType) {
        CheckedInputStream cis = null;
        try {
            Checksum mChecksum;
            if (sChecksumType.compareTo("adler32") == 0) {
                mChecksum = new Adler32();
            } else if (sChecksumType.compareTo("crc32") == 0) {
                mChecksum = new CRC32();
            } else {
                mChecksum = new CRC32();
            }
            cis = new CheckedInputStream(is, mChecksum);

            byte[] tempBuf = new byte[128];
            while (cis.read(tempBuf) >= 0) {
            }
            return cis.getChecksum().getValue();
        } catch (IOException e) {
            return -1;
        } finally {
            Utils.closeSafely(cis);
        }
    }

    /**
     * The file overloads without a type default to Adler32.
     */
    public static long getFileChecksum(String sFilePath) {
        return getFileChecksum(sFilePath, "adler32");
    }

    public static long getFileChecksum(File file) {
        return getFileChecksum(file, "adler32");
    }

    /**
     * Open errors give -1; the stream is closed once more in finally after getInputStreamChecksum
     * has already closed it through its wrapper.
     */
    public static long getFileChecksum(File file, String sChecksumType) {
        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(file);
                return getInputStreamChecksum(fis, sChecksumType);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        } finally {
            Utils.closeSafely(fis);
        }
    }

    public static long getFileChecksum(String fileAbsolutePath, String sChecksumType) {
        return getFileChecksum(new File(fileAbsolutePath), sChecksumType);
    }

    /**
     * Throws an Error, not an Exception, so catch (Exception) blocks in callers do not stop it.
     */
    public static void assertObject(Object obj) {
        if (obj == null) {
            throw new Error("Nulo");
        }
    }

    /**
     * Debug helpers: each extra is logged on one line with its value's class name and string form;
     * a null intent or bundle logs a single notice.
     */
    public static void inspectIntent(Intent mIntent) {
        if (mIntent == null) {
            DebugLog(TAG_FRAMEWORK, "mIntent == null");
        } else {
            inspectBundle(mIntent.getExtras());
        }
    }

    public static void inspectBundle(Bundle mBundle) {
        if (mBundle == null) {
            DebugLog(TAG_FRAMEWORK, "No extras found for this bundle");
        } else {
            Object mValue;
            String sClassName;
            for (String key : mBundle.keySet()) {
                mValue = mBundle.get(key);
                sClassName = (mValue != null) ? mValue.getClass().getName() : "";
                DebugLog(TAG_FRAMEWORK, "Extra " + sClassName + " " + key + " -> " + mValue);
            }
        }
    }

    /**
     * Logs the tag of each parent up to the top through reflection on getTag, since ViewParent
     * itself declares no getTag; the recursion ends with one log line when getParent returns null.
     */
    public static void inspectViewHierarchyTagsOnParents(ViewParent theChildView) {
        if (theChildView == null) {
            DebugLog("inspectViewHierarchyTags", "Cima de la jerarqu\u00ef\u00bf\u00bda de views alcanzada.");
        } else {
            try {
                Method mGetTag = theChildView.getClass().getMethod("getTag");
                Object objectTag = mGetTag.invoke(theChildView);
                if (objectTag == null) {
                    DebugLog("inspectViewHierarchyTags", "Objeto " + theChildView.getClass().getSimpleName() + " Tag: null");
                } else {
                    DebugLog("inspectViewHierarchyTags", "Objeto " + theChildView.getClass().getSimpleName() + " Tag: " + objectTag.toString());
                }
            } catch (NoSuchMethodException ex) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + theChildView.getClass().getSimpleName() + " sin m\u00ef\u00bf\u00bdtodo getTag()");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            inspectViewHierarchyTagsOnParents(theChildView.getParent());
        }
    }

    /**
     * Reads child count, children and tags through WrapReflection lookups of getChildCount,
     * getChildAt and getTag; a null getChildCount lookup leaves the count at 0 and nothing is
     * logged. With bIncludeGrandsons it recurses into every child that has getTag.
     */
    public static void inspectViewHierarchyTagsOnChildren(View vParent, boolean bIncludeGrandsons) {
        if (vParent != null) {
            int nChildCount = 0;
            Method mGetChildCount = WrapReflection.SafeGetMethod(vParent.getClass(), "getChildCount", new Class[0]);
            if (mGetChildCount != null) {
                nChildCount = (Integer) WrapReflection.SafeInvoke(vParent, mGetChildCount);
            }
            if (nChildCount != 0) {
                Object mObjectTag;
                Method mGetChildAt = WrapReflection.SafeGetMethod(vParent.getClass(), "getChildAt", new Class[]{int.class});
                if (mGetChildAt == null) {
                    DebugLog("inspectViewHierarchyTags", "Objeto " + vParent.getClass().getSimpleName() + " sin metodo getChildAt()");
                } else {
                    for (int i = 0; i < nChildCount; i++) {
                        View vChildView = (View) WrapReflection.SafeInvoke(vParent, mGetChildAt, i);
                        Method mGetTag = WrapReflection.SafeGetMethod(vChildView.getClass(), "getTag", new Class[0]);
                        if (mGetTag == null) {
                            DebugLog("inspectViewHierarchyTags", "Objeto " + vChildView.getClass().getSimpleName() + " sin metodo getTag()");
                        } else {
                            mObjectTag = WrapReflection.SafeInvoke(vChildView, mGetTag);
                            if (mObjectTag == null) {
                                DebugLog("inspectViewHierarchyTags", "Objeto " + vChildView.getClass().getSimpleName() + " Tag: null");
                            } else {
                                DebugLog("inspectViewHierarchyTags", "Objeto " + vChildView.getClass().getSimpleName() + " Tag: " + mObjectTag.toString());
                            }
                            if (bIncludeGrandsons) {
                                inspectViewHierarchyTagsOnChildren(vChildView, bIncludeGrandsons);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs every value of every response header, one line per value.
     */
    public static void inspectHeaderFields(URLConnection httpConn) {
        String sHeaderField;
        Map<String, List<String>> map = httpConn.getHeaderFields();
        Set<String> headerfields = map.keySet();
        Iterator<String> headerIter = headerfields.iterator();
        while (headerIter.hasNext()) {
            sHeaderField = headerIter.next();
            List<String> lstValues = map.get(sHeaderField);
            for (String strValue : lstValues) {
                DebugLog(TAG_FRAMEWORK, "Header field: " + sHeaderField + " Value: " + strValue);
            }
        }
    }

    /**
     * Only exactly DENSITY_LOW maps to "ld"; DENSITY_HIGH and above map to "hd". Every other
     * density, such as 200, falls back to "md".
     */
    public static String getStringDisplayResolution(Resources res) {
        int densityDpi = res.getDisplayMetrics().densityDpi;
        String density;
        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            density = "hd";
        } else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            density = "ld";
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            density = "md";
        } else {
            density = "md"; // md (default)
        }
        return density;
    }

    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static Boolean isMobileAvailable(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return ((tel.getNetworkOperator() == null) || (!tel.getNetworkOperator().equals("")));
    }

    public static String getFrameworkPackageName(Context context) {
        String s = null;
        try {
            s = context.getApplicationContext().getPackageName();
        } catch (Exception ze) {
        }
        return s;
    }

    /**
     * Returns the first declared activity whose class name ends with activityName, or null when
     * none matches or the lookup fails. type must include GET_ACTIVITIES, otherwise activities is
     * null and the catch returns null.
     */
    public static String getFrameworkEntryPointClass(Context context, String frameWorkPackageName, String activityName, int type) {
        String s = null;
        try {
            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(frameWorkPackageName, type);

            ActivityInfo[] list = info.activities;
            if (list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].name.endsWith(activityName)) {
                        s = list[i].name;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String getFrameworkDataDir(Context context) {
        String dataDir = null;
        try {
            dataDir = context.getApplicationInfo().dataDir;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataDir;
    }

    public static boolean startReplicator(Context mContext, Class<?> mReplicatorClass) {
        return startReplicator(mContext, mReplicatorClass, null);
    }

    public static boolean startReplicator(Context mContext, Class<?> mReplicatorClass, String sSource) {
        return startReplicator(mContext, mReplicatorClass, sSource, null);
    }

    /**
     * Starts the given service class with the source name, "Framework" when none is given, as an
     * extra, and with the action when one is given. True means startService resolved a component.
     */
    public static boolean startReplicator(Context mContext, Class<?> mReplicatorClass, String sSource, String sAction) {
        Context applicationContext = mContext.getApplicationContext();

        String s = TextUtils.isEmpty(sSource) ? "Framework" : sSource;
        Intent mIntent = new Intent();
        mIntent.setClass(applicationContext, mReplicatorClass);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("com.pelvera.android.replicator.source", s);
        if (!TextUtils.isEmpty(sAction)) {
            mIntent.setAction(sAction);
        }

        return (applicationContext.startService(mIntent) != null);
    }

    @SuppressWarnings("rawtypes")
    public static boolean stopReplicator(Context context, Class replicatorIntentServiceClass) {
        Context applicationContext = context.getApplicationContext();
        Intent svc = new Intent();
        svc.setClass(applicationContext, replicatorIntentServiceClass);
        svc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        svc.putExtra("com.pelvera.android.replicator.source", "Framework");
        svc.setAction(REPLICATOR_STOP);
        return (applicationContext.startService(svc) != null);
    }

    /**
     * Walks the tree depth-first, clearing each background drawable's callback so it no longer
     * refers to its view, then removes the children of each group after its subtree is done.
     * AdapterView throws UnsupportedOperationException on removeAllViews, which is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int nChildCount = viewGroup.getChildCount();
            for (int i = 0; i < nChildCount; i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            try {
                viewGroup.removeAllViews();
            } catch (UnsupportedOperationException ex) {
            }
        }
    }

    /**
     * Combines the first two bytes in little-endian order and compares them with
     * GZIPInputStream.GZIP_MAGIC; the array needs at least two bytes.
     */
    public static boolean isGzipStream(byte[] bytes) {
        int head = (bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
        return GZIPInputStream.GZIP_MAGIC == head;
    }

    /**
     * Reads the first four bytes as a big-endian int and compares them with a fixed signature;
     * directories, unreadable files and files under four bytes are rejected without opening them.
     */
    public static boolean isZippedFile(File file) {
        try {
            if (!file.isDirectory() && file.canRead() && file.length() >= 4) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                int test = in.readInt();
                in.close();

                if (test == 0x504b0304) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Writes source into a new archive at its own path plus ".zip", as one entry named after the
     * file, at best compression. Returns 0 on success and -1 when source is not an existing file
     * or writing fails.
     */
    public static int zipFile(File source) {
        int i = -1;
        if (source != null && source.exists() && source.isFile()) {
            try {
                final int BUFFER = 3145728; // 3 MB

                byte[] buffer = new byte[BUFFER];
                FileOutputStream fos = new FileOutputStream(source.getAbsolutePath() + ".zip");
                ZipOutputStream zos = new ZipOutputStream(fos);
                ZipEntry ze = new ZipEntry(source.getName());
                zos.setLevel(Deflater.BEST_COMPRESSION);
                zos.putNextEntry(ze);

                FileInputStream in = new FileInputStream(source.getAbsolutePath());

                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }

                in.close();
                zos.closeEntry();
                zos.close();

                DebugLog(TAG_FRAMEWORK, "Fichero comprimido correctamente");
                i = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                DebugLog(TAG_FRAMEWORK, "Error al comprimir fichero");
            }
        }
        return i;
    }

    /**
     * Zips a folder tree into outputFileName through addFolder, with entry names relative to the
     * folder; returns 0 on success and -1 on failure.
     */
    public static int zipDirectory(String sourceFolderName, String outputFileName) throws Exception {
        int i = -1;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(outputFileName);
            zos = new ZipOutputStream(fos);
            zos.setLevel(Deflater.BEST_COMPRESSION);
            // The folder is passed twice: once as the starting point and once as the base whose
            // length is cut from every entry name.
            addFolder(zos, sourceFolderName, sourceFolderName);
            zos.close();
            i = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeSafely(zos, fos);
        }
        return i;
    }

    /**
     * Extracts every entry into the archive's own folder. Null, non-file and non-zip inputs return
     * false without reading. Directory entries are created, and file entries are written through a
     * 1 KB buffer, overwriting existing files. An IOException stops extraction and returns false,
     * leaving the entries already written.
     */
    public static boolean unzipFile(File zipFile) {
        boolean z = true;
        if (zipFile == null) {
            z = false;
        } else if (!zipFile.isFile()) {
            z = false;
        } else if (!isZippedFile(zipFile)) {
            z = false;
        } else {
            byte[] buffer = new byte[1024];
            ZipInputStream zis = null;
            FileInputStream fisZipFile = null;
            try {
                File folder = zipFile.getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                fisZipFile = new FileInputStream(zipFile);
                zis = new ZipInputStream(fisZipFile);
                ZipEntry ze = zis.getNextEntry();
                // The trailing separator makes the prefix test exact, so a sibling folder such as
                // /data/app2 does not pass for /data/app.
                String sFolderPath = folder.getCanonicalPath() + File.separator;

                while (ze != null) {
                    String fileName = ze.getName();

                    DebugLog(TAG_FRAMEWORK, "Descomprimiendo: " + fileName);

                    File decompressedFile = new File(folder, fileName);

                    // Se ignoran las entradas que apuntan fuera del directorio de destino
                    if (!decompressedFile.getCanonicalPath().startsWith(sFolderPath)) {
                        ze = zis.getNextEntry();
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!decompressedFile.exists()) {
                            decompressedFile.mkdirs();
                        }
                        ze = zis.getNextEntry();
                        continue;
                    }

                    FileOutputStream fos = new FileOutputStream(decompressedFile);

                    try {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException ex) {
                        throw ex;
                    } finally {
                        Utils.closeSafely(fos);
                    }

                    ze = zis.getNextEntry();
                }
                zis.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
                z = false;
            } finally {
                Utils.closeSafely(zis, fisZipFile);
            }
        }
        return z;
    }

    /**
     * Adds a path to the archive recursively. Entry names drop baseFolderName and the separator
     * after it: with base /a/b, the file /a/b/c/d.txt becomes c/d.txt and the folder /a/b/c
     * becomes c/ with a trailing separator. The base folder itself gets no entry, and missing
     * paths are skipped.
     */
    private static void addFolder(ZipOutputStream zos, String folderName, String baseFolderName) throws Exception {
        File f = new File(folderName);
        if (f.exists()) {
            if (f.isDirectory()) {
                if (!folderName.equalsIgnoreCase(baseFolderName)) {
                    String entryName = folderName.substring(baseFolderName.length() + 1, folderName.length()) + File.separatorChar;
                    ZipEntry ze = new ZipEntry(entryName);
                    zos.putNextEntry(ze);
                }
                File f2[] = f.listFiles();
                for (int i = 0; i < f2.length; i++) {
                    addFolder(zos, f2[i].getAbsolutePath(), baseFolderName);
                }
            } else {
                String entryName = folderName.substring(baseFolderName.length() + 1, folderName.length());
                ZipEntry ze = new ZipEntry(entryName);
                zos.putNextEntry(ze);
                FileInputStream in = new FileInputStream(folderName);

                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                in.close();
                zos.closeEntry();
            }
        }
    }

    /**
     * Keeps a short toast on screen for roughly nMilliseconds, or 9000 when zero or negative, by
     * calling show on the same toast at the start, on each one-second tick and at the finish. The
     * toast is built with the application context on the calling thread, while each show goes
     * through runOnUiThread.
     */
    public static void showToastWithDuration(Context mContext, CharSequence sMessage, long nMilliseconds) {
        final Context applicationContext = mContext.getApplicationContext();
        final long lMilliseconds = (nMilliseconds > 0) ? nMilliseconds : 9000L;
        final Toast tag = Toast.makeText(applicationContext, sMessage, Toast.LENGTH_SHORT);
        final Runnable runnableToast = new Runnable() {
            public void run() {
                tag.show();
            }
        };
        runOnUiThread(runnableToast);
        (new CountDownTimer(lMilliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                runOnUiThread(runnableToast);
            }

            @Override
            public void onFinish() {
                runOnUiThread(runnableToast);
            }
        }).start();
    }

    /**
     * Picks each character from the 36 upper-case letters and digits with a new Random per
     * character; a length of 0 gives "".
     */
    public static String getRandomAlphanumericString(int length) {
        final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(new Random().nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * Same as the alphanumeric form but over the 26 upper-case letters only.
     */
    public static String getRandomAlphabeticString(int length) {
        final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABETIC.charAt(new Random().nextInt(ALPHABETIC.length())));
        }
        return sb.toString();
    }

    /**
     * Closes and prints any exception instead of throwing; null is ignored. All the close helpers
     * are synchronized on the Utils class, so concurrent calls to them run one at a time.
     */
    public static synchronized void closeSafely(Closeable mCloseable) {
        if (mCloseable != null) {
            try {
                mCloseable.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The varargs form also sets each slot of the passed array to null after trying to close it;
     * with a plain argument list that array is a temporary, so the caller's own variables keep
     * their references.
     */
    public static synchronized void closeSafely(Closeable... mCloseable) {
        if (mCloseable != null && mCloseable.length > 0) {
            for (int i = 0; i < mCloseable.length; i++) {
                try {
                    if (mCloseable[i] == null) {
                        continue;
                    }
                    mCloseable[i].close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mCloseable[i] = null;
            }
        }
    }

    /**
     * Cursor counterpart of the close helpers: null is ignored and close failures are printed.
     */
    public static synchronized void closeCursorSafely(Cursor mCursor) {
        if (mCursor != null) {
            try {
                mCursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Varargs form that also clears each slot of the passed array.
     */
    public static synchronized void closeCursorSafely(Cursor... mCursor) {
        if (mCursor != null && mCursor.length > 0) {
            for (int i = 0; i < mCursor.length; i++) {
                try {
                    if (mCursor[i] == null) {
                        continue;
                    }
                    mCursor[i].close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mCursor[i] = null;
            }
        }
    }

    /**
     * Database counterpart: null is ignored and close failures are printed.
     */
    public static synchronized void closeSQLiteDatabaseSafely(SQLiteDatabase mSQLiteDatabase) {
        if (mSQLiteDatabase != null) {
            try {
                mSQLiteDatabase.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static synchronized void closeSQLiteDatabaseSafely(SQLiteDatabase... mSQLiteDatabase) {
        if (mSQLiteDatabase != null && mSQLiteDatabase.length > 0) {
            for (int i = 0; i < mSQLiteDatabase.length; i++) {
                try {
                    if (mSQLiteDatabase[i] == null) {
                        continue;
                    }
                    mSQLiteDatabase[i].close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mSQLiteDatabase[i] = null;
            }
        }
    }

    /**
     * Socket counterpart: null is ignored and close failures are printed.
     */
    public static synchronized void closeSocketSafely(Socket mSocket) {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static synchronized void closeSocketSafely(Socket... mSocket) {
        if (mSocket != null && mSocket.length > 0) {
            for (int i = 0; i < mSocket.length; i++) {
                try {
                    if (mSocket[i] == null) {
                        continue;
                    }
                    mSocket[i].close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mSocket[i] = null;
            }
        }
    }

    /**
     * Recycles each element that is non-null and not yet recycled; a null array itself throws on
     * iteration.
     */
    public static void recycleBitmapSafely(Bitmap... mBitmaps) {
        for (Bitmap mCurrentBitmap : mBitmaps) {
            recycleBitmapSafely(mCurrentBitmap);
        }
    }

    public static void recycleBitmapSafely(Bitmap mBitmap) {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disconnects and prints any exception; the varargs form below also clears each array slot.
     */
    public static synchronized void disconnectSafely(HttpURLConnection mConnection) {
        if (mConnection != null) {
            try {
                mConnection.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static synchronized void disconnectSafely(HttpURLConnection... mConnection) {
        if (mConnection != null && mConnection.length > 0) {
            for (int i = 0; i < mConnection.length; i++) {
                try {
                    if (mConnection[i] == null) {
                        continue;
                    }
                    mConnection[i].disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mConnection[i] = null;
            }
        }
    }

    /**
     * Returns the varargs array itself, so toObjectArray(a, b) builds new Object[]{a, b}, and a
     * single Object[] argument comes back as that same array.
     */
    public static Object[] toObjectArray(Object... FunctionParams) {
        return FunctionParams;
    }

    public static boolean isPluginEmbedded(Context mContext, String sPluginPackageName) {
        try {
            return (mContext.getPackageManager().getPackageInfo(sPluginPackageName, 0) == null);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Threads without a Looper return false, as do background threads that have their own Looper.
     */
    public static boolean isUiThread() {
        Looper mCurrentLooper = Looper.myLooper();
        return ((mCurrentLooper != null) && mCurrentLooper.equals(Looper.getMainLooper()));
    }

    /**
     * Routes through the Activity overload when the context is an activity; any other context uses
     * the main-looper path.
     */
    public static void runOnUiThread(Runnable mRunnable, Context mContext) {
        if (mContext instanceof Activity) {
            runOnUiThread(mRunnable, (Activity) mContext);
        } else {
            runOnUiThread(mRunnable);
        }
    }

    /**
     * Runs inline on the main thread, otherwise posts to the view's message queue; a view that is
     * not attached keeps the runnable until it attaches.
     */
    public static void runOnUiThread(Runnable mRunnable, View vView) {
        if (isUiThread()) {
            mRunnable.run();
        } else {
            vView.post(mRunnable);
        }
    }

    /**
     * Activity.runOnUiThread also runs inline on the main thread and posts otherwise; a null
     * activity falls back to the main-looper path.
     */
    public static void runOnUiThread(Runnable mRunnable, Activity mActivity) {
        if (mActivity != null) {
            mActivity.runOnUiThread(mRunnable);
        } else {
            runOnUiThread(mRunnable);
        }
    }

    /**
     * A new Handler on the main looper is created for each call; posting does not wait, so the
     * runnable runs later in main-thread order.
     */
    public static void runOnUiThread(Runnable mRunnable) {
        if (isUiThread()) {
            mRunnable.run();
        } else {
            Handler mUiHandler = new Handler(Looper.getMainLooper());
            mUiHandler.post(mRunnable);
        }
    }

    /**
     * Invokes the static getContext method of a class found by name, keeping the Class and the
     * Method in static fields after the first lookup so later calls skip it. Returns null, after
     * printing, when the class or method is missing or the invoke throws.
     */
    public static Context getApplicationContext() {
        try {
            if (mGetApplicationContext != null) {
                return (Context) mGetApplicationContext.invoke(null);
            } else {
                if (cXoneApp == null) {
                    cXoneApp = Class.forName("com.pelvera.android.framework.xoneApp");
                }
                mGetApplicationContext = cXoneApp.getDeclaredMethod("getContext");
                return (Context) mGetApplicationContext.invoke(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the values with "_$_": "a", "b", "c" gives "a_$_b_$_c"; null entries append "null",
     * and no arguments give "".
     */
    public static String generateEventKey(String... values) {
        StringBuilder bld = new StringBuilder();
        for (String val : values) {
            if (bld.length() > 0) {
                bld.append("_$_");
            }
            bld.append(val);
        }
        return bld.toString();
    }

    /**
     * Uses ";" as separator, so "x;y" gives "x".
     */
    public static String getOneFromMultipleValues(String properties) {
        return getOneFromMultipleValues(properties, ";");
    }

    /**
     * Returns the part before the first separator, or "" for empty input. The separator is a
     * regular expression for String.split, so "|" or "." must be escaped to split literally; an
     * empty separator falls back to ";". ";y" gives "" because the first part is empty.
     */
    public static String getOneFromMultipleValues(String properties, String splitsep) {
        try {
            if (TextUtils.isEmpty(properties)) {
                return "";
            } else {
                String[] split = properties.split((TextUtils.isEmpty(splitsep) ? ";" : splitsep));
                if (split != null) {
                    if (split.length == 0) {
                        return "";
                    } else {
                        return split[0];
                    }
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
