package com.pelvera.android.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import com.pelvera.android.framework.dialogs.MaxPriorityPopup;
import com.pelvera.android.speechrecognizer.XOneSpeechRecognition;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

// Script-callable device UI helpers such as opening files and URLs, sharing, toasts,
// notifications, speech, email and SMS.
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject, IDisposable {
    private int nTextToSpeechEngineStatus;
    private TextToSpeech tts;

    private int nNotificationLedOnMilliseconds;
    private int nNotificationLedOffMilliseconds;
    private int nNotificationLedColor;

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int uninstallApplication(Object... FunctionParams) throws Exception {
        final String FunctionName = "UninstallApplication";
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            throw new Exception(FunctionName + "() is not available on Android versions below Ice Cream Sandwich");

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        final String sPackageName = StringUtils.SafeToString(FunctionParams[0]);

        Uri mPackageUri = Uri.parse("package:" + sPackageName);
        Intent mUninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, mPackageUri);
        // Starting an activity from the application context rather than an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. The method returns 0 once the uninstall screen is requested, not
        // after removal.
        mUninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.getContext().startActivity(mUninstallIntent);
        return 0;
    }

    @ScriptAllowed
    public static int openFile(Object... FunctionParams) throws Exception {
        final String FunctionName = "OpenFile";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        long nCacheTimeout = -1;
        if (FunctionParams.length != 1 &&
        		FunctionParams.length != 2 &&
        		FunctionParams.length != 3)
        	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String 	sPath 			= StringUtils.SafeToString(FunctionParams[0]);
        boolean bUseCache 		= true;
        
        try {
        	if (FunctionParams.length >= 2)
        		bUseCache = StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[1]), true);
        } 
        catch(Exception e) {
        	bUseCache = false;
        }

        if (TextUtils.isEmpty(sPath))
            return -1;
        
        if (FunctionParams.length >= 3)
        	nCacheTimeout = NumberUtils.SafeToLong(FunctionParams[2], -1);

        
    	try {
    		if (URLUtil.isValidUrl(sPath)) {
	    		URL mUrl = new URL(sPath);
	    		
	    		if (mUrl.getProtocol().startsWith("http")) {
		    		File file = new File(xoneApp.get().getFilesPath(Utils.getWellFormedFilePath("cache/" + mUrl.getFile())));
		    		File cacheFolder = new File(xoneApp.get().getFilesPath(Utils.getWellFormedFilePath("cache/")));
		    		// A URL path with ".." could point outside the cache folder, so such a URL is
		    		// refused before anything is deleted or downloaded.
		    		if (!isInsideFolder(cacheFolder, file))
		    			return -1;
		    		
		    		// No utilizar caché, borrar el archivo
		    		if (file.exists() && !bUseCache) {
		    			file.delete();
		        		Utils.DebugLog("XoneAndroidFramework", "ui.OpenFile, file not cached.\n");
		    		}
		    		if (!file.exists() ||
		    			(nCacheTimeout >= 0 && file.lastModified() < Calendar.getInstance().getTimeInMillis() - (60 * nCacheTimeout * 1000))) {
			    		if (!Utils.downloadFileSync(sPath, file.getAbsolutePath()))
			    			return -1;
		    		}					
		    		sPath = file.getAbsolutePath();
	    		}
	    	}
    	} 
    	catch (Exception ex) { 
    		ex.printStackTrace(); 
    	}
    	
        File file = new File(xoneApp.get().getFilesPath(sPath));

        if (!file.exists()) {
	        return -1;
        }
        
        String sExtension   = Utils.getFileExtension(file.getAbsolutePath());
        // sMime is null when the extension is unknown to MimeTypeMap. The view intent is then sent
        // without a type.
        String sMime        = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);

        // Si es un APK en Blackberry Protect, abrir directamente el instalador de paquetes
        if (!TextUtils.isEmpty(sMime) &&
        	xoneApp.isBlackberryBesWrappedAPK() &&
            sMime.compareTo("application/vnd.android.package-archive") == 0) {
            // On BlackBerry-wrapped builds, APKs go straight to the platform package installer
            // component instead of through a chooser.
            Intent mInstallIntent = new Intent();
            mInstallIntent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
            mInstallIntent.setData(Uri.fromFile(file));
            xoneApp.get().getMainEntry().startActivity(mInstallIntent);
        }
        else {
	        Intent mIntent = new Intent();
	        mIntent.setAction(android.content.Intent.ACTION_VIEW);
	        mIntent.setDataAndType(Uri.fromFile(file), sMime);
	        xoneApp.get().getMainEntry().startActivity(mIntent);
        }

        return 0;
    }


    /**
     * Compares canonical paths, which resolves ".." and symbolic links first. The separator is
     * appended so that a sibling such as cache2/x is not taken as inside cache.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String sFolder = folder.getCanonicalPath();
        String sFile = file.getCanonicalPath();
        String sPrefix = sFolder.endsWith(File.separator) ? sFolder : sFolder + File.separator;
        return sFile.startsWith(sPrefix);
    }

    public static int openUrl(Object... FunctionParams) throws Exception {
        final String FunctionName = "OpenUrl";
        Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 1, 2);

        String sPath = StringUtils.SafeToString(FunctionParams[0]);

        if (TextUtils.isEmpty(sPath))
            return -1;

        Uri mUri = null;
        sPath = sPath.trim();

        if (StringUtils.StartsWithIgnoreCase(sPath, "https"))
        	sPath = StringUtils.ReplaceFirstIgnoreCase(sPath, "https", "https");
        else if (StringUtils.StartsWithIgnoreCase(sPath, "http"))
        	sPath = StringUtils.ReplaceFirstIgnoreCase(sPath, "http", "http");

        mUri = Uri.parse(sPath);

        Intent mIntent = new Intent();
        mIntent.setAction(android.content.Intent.ACTION_VIEW);
        mIntent.setData(mUri);
        xoneApp.get().getMainEntry().startActivity(mIntent);
        return 0;
    }

    @ScriptAllowed
    public static int shareData(Object... FunctionParams) throws Exception {
        final String FunctionName = "ShareData";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String sSubject = StringUtils.SafeToString(FunctionParams[0]);
        String sText = StringUtils.SafeToString(FunctionParams[1]);
        String sImage = StringUtils.SafeToString(FunctionParams[2]);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        intent.putExtra(Intent.EXTRA_TEXT, sText);

        if (!TextUtils.isEmpty(sImage) && sImage.trim().length() > 0) {
            intent.setType("image/*");
            File fAttachment = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sImage, false, 1));
            if (fAttachment.exists()) {
                Uri newURI = Uri.fromFile(fAttachment);
                intent.putExtra(Intent.EXTRA_STREAM, newURI);
            }
        } else {
            intent.setType("text/plain");
        }

        // The chooser is launched from the most specific context available: the current activity,
        // then the last edit view, then the main entry.
        if (xoneApp.get().getCurrentActivity() != null)
            xoneApp.get().getCurrentActivity().startActivity(Intent.createChooser(intent, xoneApp.get().getMainEntry().getResources().getString(R.string.sharedchooser)));
        else if (xoneApp.get().getLastEditView() != null)
            xoneApp.get().getLastEditView().startActivity(Intent.createChooser(intent, xoneApp.get().getMainEntry().getResources().getString(R.string.sharedchooser)));
        else
            xoneApp.get().getMainEntry().startActivity(Intent.createChooser(intent, xoneApp.get().getMainEntry().getResources().getString(R.string.sharedchooser)));

        return -1;
    }


    @ScriptAllowed
    public static int showToast(Object... FunctionParams) throws Exception {
        final String FunctionName = "ShowToast";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String sMessage = StringUtils.SafeToString(FunctionParams[0]);

        // The toast prefers the last edit view as its context and falls back to the application
        // context.
        Context mContext = xoneApp.get().getLastEditView();
        if (mContext == null)
            mContext = xoneApp.getContext();

        Utils.showToast(mContext, sMessage);

        return 0;
    }

    @ScriptAllowed
    public static int showMaxPriorityPopup(Object... FunctionParams) throws Exception {
        final String FunctionName    = "ShowMaxPriorityPopup";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 10);

        // The popup is built on the calling thread and shown on the UI thread. This method returns
        // before it appears.
        final MaxPriorityPopup mPopup = new MaxPriorityPopup(FunctionParams);

//      Operador anónimo para ejecutar en el UI Thread
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopup.show();
            }
        });

        return 0;
    }

    @ScriptAllowed
    public int setNotificationLed(Object... FunctionParams) throws Exception {
    	final String FunctionName = "SetNotificationLed";
    	Utils.CheckNullParameters(FunctionName, FunctionParams);
    	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

    	// parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name, and throws on
    	// anything else. The fields are assigned before the duration checks, so a rejected call
    	// still leaves the new values stored.
    	nNotificationLedColor = Color.parseColor(StringUtils.SafeToString(FunctionParams[0]));
    	nNotificationLedOnMilliseconds = NumberUtils.SafeToInt(FunctionParams[1]);
    	nNotificationLedOffMilliseconds = NumberUtils.SafeToInt(FunctionParams[2]);
    	
    	if (nNotificationLedOnMilliseconds <= 0)
    		throw new Exception("SetNotificationLed(): nNotificationLedOnMilliseconds <= 0");
    	
    	if (nNotificationLedOffMilliseconds <= 0)
    		throw new Exception("SetNotificationLed(): nNotificationLedOffMilliseconds <= 0");
    	
    	return 0;
    }
    
    @ScriptAllowed
    public int showNotification(Object... FunctionParams) throws Exception {
        final String FunctionName = "ShowNotification";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 3, 6);

        int nID = NumberUtils.SafeToInt(FunctionParams[0]);
        String sTitle = StringUtils.SafeToString(FunctionParams[1]);
        String sText = StringUtils.SafeToString(FunctionParams[2]);
        String sTickerText = null;

        // Accepted layouts are (id, title, text) and (id, title, text, ticker). The object forms
        // are (id, title, text, object, node) and (id, title, text, ticker, object, node).
        if (FunctionParams.length == 3 || FunctionParams.length == 4) {
            if (FunctionParams.length == 4)
                sTickerText = StringUtils.SafeToString(FunctionParams[3]);

            doShowNotification(xoneApp.getContext(), sTitle, sText, sTickerText, nID);
        }

        else if (FunctionParams.length == 5 || FunctionParams.length == 6) {
            String sNodeName;
            XoneDataObject mObject;
            if (FunctionParams.length == 5) {
                // A value that is not an XoneDataObject makes this cast throw ClassCastException.
                mObject = (XoneDataObject) FunctionParams[3];
                sNodeName = StringUtils.SafeToString(FunctionParams[4]);
            }
            else {
                sTickerText = StringUtils.SafeToString(FunctionParams[3]);
                mObject = (XoneDataObject) FunctionParams[4];
                sNodeName = StringUtils.SafeToString(FunctionParams[5]);
            }

            doShowNotification(xoneApp.getContext(), sTitle, sText, sTickerText, mObject, sNodeName, nID);
        }

        return 0;
    }

    @ScriptAllowed
    public int recognizeSpeech(Object... FunctionParams) throws Exception {
        final String FunctionName = "RecognizeSpeech";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        XoneDataObject mDataObject =  (XoneDataObject) FunctionParams[0];
        String mTargetProperty = StringUtils.SafeToString(FunctionParams[1]);
        Activity mActivity = xoneApp.get().getLastEditView();
        XOneSpeechRecognition.recognize(mActivity, mDataObject, mTargetProperty);
        return 0;
    }

    @ScriptAllowed
    public int speak(Object... FunctionParams) throws Exception {
        final String FunctionName = "Speak";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        final String sLanguage = StringUtils.SafeToString(FunctionParams[0]);
        String sText = StringUtils.SafeToString(FunctionParams[1]);

        // The engine is created once and reused by later calls. onInit arrives asynchronously and
        // records the engine status.
        if (tts == null) {
            tts = new TextToSpeech(xoneApp.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    nTextToSpeechEngineStatus = status;
                    if (nTextToSpeechEngineStatus == TextToSpeech.ERROR)
                        Utils.DebugLog("XoneAndroidFramework", "Error initializing speech synthesis engine");
                }
            });
        }

        // Wait up to 5 seconds while the engine is still initializing
        for (int i = 0; nTextToSpeechEngineStatus == -666 && i < 5; i++)
            Thread.sleep(1000);

        tts.setLanguage(new Locale(sLanguage));
        HashMap<String, String> params = new HashMap<String, String>();

        // "networkTts" is the key for requesting network synthesis, which the platform supports
        // from API 15 (Ice Cream Sandwich MR1).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            params.put("networkTts", "true");

        // QUEUE_ADD appends to speech already queued instead of interrupting it. The return value
        // is the engine's own result code.
        return tts.speak(sText, TextToSpeech.QUEUE_ADD, params);
    }

    @ScriptAllowed
    public static int dismissNotification(Object... FunctionParams) throws Exception {
        final String FunctionName = "DismissNotification";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        int nID = NumberUtils.SafeToInt(FunctionParams[0]);
        dismissNotification(Integer.valueOf(nID));
        return 0;
    }

    @ScriptAllowed
    public static int isNetworkAvailable(Object... FunctionParams) throws Exception {
        String FunctionName = "IsNetworkAvailable";

        boolean bCheckInternetConnection;
        bCheckInternetConnection = false;

        // With no arguments only the local connection state is checked.
        if (FunctionParams != null) {
            Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
            bCheckInternetConnection = NumberUtils.SafeToBool(FunctionParams[0]);
        }

        int nResult;
        nResult = -1;

        ConnectivityManager cm = (ConnectivityManager)xoneApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            if (bCheckInternetConnection) {

                // This does a DNS lookup and a reachability probe with a 5000 ms timeout, blocking
                // the calling thread for that long. Android forbids network access like this on
                // the main thread.
                InetAddress address = InetAddress.getByName("www.google.com");
                if (address.isReachable(5000))
                    nResult = 0;
            }

            else
                nResult = 0;
        }

        // Returns 0 when a network is available, and -1 otherwise.
        return nResult;
    }

    @ScriptAllowed
    public static int sendMail(Object... FunctionParams) throws Exception {
        String FunctionName = "SendMail";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);

        String sTo = StringUtils.SafeToString(FunctionParams[0]);
        String sCC = StringUtils.SafeToString(FunctionParams[1]);
        String sSubject = StringUtils.SafeToString(FunctionParams[2]);
        String sText = StringUtils.SafeToString(FunctionParams[3]);
        String sAttachments = StringUtils.SafeToString(FunctionParams[4]);
        
        if (TextUtils.isEmpty(sTo) || TextUtils.isEmpty(sSubject))
        	return -1;
        
        // Addresses are separated by ';'. split drops trailing empty strings, so "a@x;" gives just
        // one address.
        String[] tos   = sTo.split(";");
        String[] ccs   = TextUtils.isEmpty(sCC) ? new String[0] : sCC.split(";");
        Intent intent  = new Intent(Intent.ACTION_SEND);

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);

        if (ccs.length > 0)
            intent.putExtra(android.content.Intent.EXTRA_CC, ccs);

        intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        intent.putExtra(Intent.EXTRA_TEXT, sText);
        intent.setType("message/rfc822");

        if (!TextUtils.isEmpty(sAttachments)) {
            String[] att = sAttachments.split(";");
            // A single attachment stays on ACTION_SEND with one EXTRA_STREAM. Several switch the
            // intent to ACTION_SEND_MULTIPLE with a list of URIs.
            if (att.length == 1) {
                File fAttachment = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), att[0], false, 1));
                // Any missing attachment aborts the whole send before the chooser opens.
                if (!fAttachment.exists())
                    throw new FileNotFoundException("El archivo a adjuntar " + att[0] + " no existe");

                Uri newURI = Uri.fromFile(fAttachment);
                intent.putExtra(Intent.EXTRA_STREAM, newURI);
            }

            else if (att.length > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Parcelable> URIs = new ArrayList<Parcelable>();
                for (String anAtt : att) {
                    File fAttachment = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), anAtt, false, 1));
                    if (!fAttachment.exists())
                        throw new FileNotFoundException("El archivo a adjuntar " + anAtt + " no existe");

                    Uri newURI = Uri.fromFile(fAttachment);
                    URIs.add(newURI);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, URIs);
            }
        }

        // The type is set again after the action may have been changed to ACTION_SEND_MULTIPLE.
        intent.setType("message/rfc822");
        xoneApp.get().getMainEntry().startActivity(Intent.createChooser(intent,xoneApp.get().getMainEntry().getResources().getString(R.string.emailchooser)));

        return 0;
    }

    @ScriptAllowed
    public static int sendSms(Object... FunctionParams) throws Exception {
        String FunctionName = "SendSMS";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String sPhone = StringUtils.SafeToString(FunctionParams[0]);
        String sText = StringUtils.SafeToString(FunctionParams[1]);
        boolean showSelector = false;

        if (FunctionParams.length == 3)
            showSelector = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[2]));

        // An empty number, or an explicit request for the selector, opens the messaging app with
        // the text prefilled instead of sending silently.
        if (TextUtils.isEmpty(sPhone) || showSelector) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("sms_body", sText);

            if (!TextUtils.isEmpty(sPhone))
                sendIntent.putExtra("address", sPhone);

            sendIntent.setType("vnd.android-dir/mms-sms");

            // Returns 0 when launched from the current activity and 1 from the fallback contexts.
            if (xoneApp.get().getCurrentActivity() != null) {
                xoneApp.get().getCurrentActivity().startActivity(sendIntent);
                return 0;
            }

            else {
                if (xoneApp.get().getLastEditView() != null)
                    xoneApp.get().getLastEditView().startActivity(sendIntent);
                else
                    xoneApp.get().getMainEntry().startActivity(sendIntent);
            }

            return 1;
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            // Text of up to 160 characters is sent as one message and returns 1. Longer text is
            // split by the platform, and the number of parts is returned.
            if (sText.length() <= 160) {
                smsManager.sendTextMessage(sPhone, null, sText, null, null);
                return 1;
            }

            ArrayList<String> messages = smsManager.divideMessage(sText);
            int messageCount = messages.size();
            Utils.DebugLog("XoneAndroidFramework", "Enviando SMS largo en " + messageCount + " partes");
            smsManager.sendMultipartTextMessage(sPhone, null, messages, null, null);
            return messageCount;
        }

        catch (Throwable ex) {
            ex.printStackTrace();
            Utils.DebugLog("XoneAndroidFramework", "Error al enviar SMS!");
            return 0;
        }
    }
}
