package com.pelvera.android.framework;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;
import java.lang.reflect.Constructor;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneGenericException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

// Implementacion de interzaz con el usuario para la clase general Xone
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject, IDisposable {
    private IScriptRuntime m_runtime;
    /**
     * Answer code for the PIN prompt in signDataObject. A negative value means no answer yet.
     */
    private int _nResponse;
    /**
     * Text entered in the PIN prompt. It is only read when _nResponse is 1.
     */
    private String _nResponseText;
    /**
     * Boxed flag tested inside the signDataObject wait loop. It is true only while that loop is
     * waiting.
     */
    private Boolean _isExecuting;

    /**
     * Entry point for script calls. It maps a name, matched without regard to case, to the method
     * of the same name and returns that method's result.
     */
    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
        // Funcion de invocacion generica. Verifica si la llamada concuerda con alguna funcion implementada internamente
        String sOriginalName = FunctionName;
        // Lower-casing with Locale.US makes script names match without regard to case, whatever
        // the device locale is. Every name compared below must therefore be written in lower case.
        FunctionName = FunctionName.toLowerCase(Locale.US);
        // Some branches accept two spellings as aliases, for example "playsoundvolumen" and
        // "playsoundvolume".
        if (FunctionName.equals("msgbox") || FunctionName.equals("msgboxex")) {
            return msgBox(FunctionParams);
        } else if (FunctionName.equals("msgboxwithsound")) {
            return msgBoxWithSound(FunctionParams);
        } else if (FunctionName.equals("playsoundandvibrate")) {
            return playSoundAndVibrate(FunctionParams);
        } else if (FunctionName.equals("stopplaysoundandvibrate")) {
            return stopPlaySoundAndVibrate();
        } else if (FunctionName.equals("playsoundvolumen") || FunctionName.equals("playsoundvolume")) {
            return playSoundVolumen(FunctionParams);
        } else if (FunctionName.equals("getsoundvolumen") || FunctionName.equals("getsoundvolume")) {
            return getPlaySoundVolumen();
        } else if (FunctionName.equals("getmaxsoundvolumen") || FunctionName.equals("getmaxsoundvolume")) {
            return getMaxPlaySoundVolumen();
        } else if (FunctionName.equals("vibrate")) {
            return vibrate(FunctionParams);
        } else if (FunctionName.equals("getlastknownlocation")) {
            return getLastKnownLocation();
        } else if (FunctionName.equals("getlastknownlocationlatitude")) {
            return getLastKnownLocationLatitude();
        } else if (FunctionName.equals("getlastknownlocationlongitude")) {
            return getLastKnownLocationLongitude();
        } else if (FunctionName.equals("getlastknownlocationaltitude")) {
            return getLastKnownLocationAltitude();
        } else if (FunctionName.equals("getlastknownlocationaccuracy")) {
            return getLastKnownLocationAccuracy();
        } else if (FunctionName.equals("getlastknownlocationbearing")) {
            return getLastKnownLocationBearing();
        } else if (FunctionName.equals("getlastknownlocationspeed")) {
            return getLastKnownLocationSpeed();
        } else if (FunctionName.equals("getlastknownlocationprovider")) {
            return getLastKnownLocationProvider();
        } else if (FunctionName.equals("getlastknownlocationdatetime")) {
            return getLastKnownLocationDateTime();
        } else if (FunctionName.equals("startgps")) {
            return startGps(FunctionParams);
        } else if (FunctionName.equals("stopgps")) {
            return stopGps();
        } else if (FunctionName.equals("startaudiorecord")) {
            return startAudioRecord(FunctionParams);
        } else if (FunctionName.equals("stopaudiorecord")) {
            return stopAudioRecord();
        } else if (FunctionName.equals("takephoto")) {
            return takePhoto(FunctionParams);
        } else if (FunctionName.equals("showsoftwarekeyboard")) {
            return showSoftwareKeyboard(FunctionParams);
        } else if (FunctionName.equals("hidesoftwarekeyboard")) {
            return hideSoftwareKeyboard();
        } else if (FunctionName.equals("setlanguage")) {
            return setLanguage(FunctionParams);
        } else if (FunctionName.equals("sleep")) {
            return sleep(FunctionParams);
        } else if (FunctionName.equals("startreplica")) {
            return startReplica();
        } else if (FunctionName.equals("stopreplica")) {
            return stopReplica();
        } else if (FunctionName.equals("startwifi")) {
            return startWifi();
        } else if (FunctionName.equals("stopwifi")) {
            return stopWifi();
        } else if (FunctionName.equals("iswifienabled")) {
            return isWifiEnabled();
        } else if (FunctionName.equals("startscanner")) {
            return startScanner(FunctionParams);
        } else if (FunctionName.equals("signdataobject")) {
            return signDataObject(FunctionParams);
        } else if (FunctionName.equals("launchapplication")) {
            return launchApplication(FunctionParams);
        } else if (FunctionName.equals("isapplicationinstalled")) {
            return isApplicationInstalled(FunctionParams);
        } else if (FunctionName.equals("uninstallapplication")) {
            return uninstallApplication(FunctionParams);
        } else if (FunctionName.equals("openmenu")) {
            return openMenu(FunctionParams);
        } else if (FunctionName.equals("openfile")) {
            return openFile(FunctionParams);
        } else if (FunctionName.equals("openurl")) {
            return openUrl(FunctionParams);
        } else if (FunctionName.equals("sendmail")) {
            return sendMail(FunctionParams);
        } else if (FunctionName.equals("sendsms")) {
            return sendSms(FunctionParams);
        } else if (FunctionName.equals("sendsmsretryifnetworkisdown")) {
            return sendSMSRetryIfNetworkIsDown(FunctionParams);
        } else if (FunctionName.equals("makephonecall")) {
            return makePhoneCall(FunctionParams);
        } else if (FunctionName.equals("canmakephonecall")) {
            return canMakePhoneCall();
        } else if (FunctionName.equals("showgroup")) {
            return showGroup(FunctionParams);
        } else if (FunctionName.equals("ensurevisible")) {
            return ensureVisible(FunctionParams);
        } else if (FunctionName.equals("disablekeyguard")) {
            return disableKeyguard();
        } else if (FunctionName.equals("enablekeyguard")) {
            return enableKeyguard();
        } else if (FunctionName.equals("wakescreen")) {
            return wakeScreen();
        } else if (FunctionName.equals("downloadfile")) {
            return downloadFile(FunctionParams);
        } else if (FunctionName.equals("createshortcut")) {
            return createShortcut(FunctionParams);
        } else if (FunctionName.equals("checkgpsstatus")) {
            return checkGPSStatus();
        } else if (FunctionName.equals("askuserforgpspermission")) {
            return askUserForGPSPermission();
        } else if (FunctionName.equals("uselastprinter")) {
            return useLastPrinter(FunctionParams);
        } else if (FunctionName.equals("startprint")) {
            return startPrint(FunctionParams);
        } else if (FunctionName.equals("endprint")) {
            return endPrint(FunctionParams);
        } else if (FunctionName.equals("print")) {
            return print(FunctionParams);
        } else if (FunctionName.equals("printline")) {
            return printLine(FunctionParams);
        } else if (FunctionName.equals("printcommand")) {
            return printCommand(FunctionParams);
        } else if (FunctionName.equals("linefeed")) {
            return lineFeed(FunctionParams);
        } else if (FunctionName.equals("printbarcode")) {
            return printBarcode(FunctionParams);
        } else if (FunctionName.equals("printbidi")) {
            return printBIDI(FunctionParams);
        } else if (FunctionName.equals("printimage")) {
            return printImage(FunctionParams);
        } else if (FunctionName.equals("printpdf")) {
            return printPDF(FunctionParams);
        } else if (FunctionName.equals("setfeedmode")) {
            return setFeedMode(FunctionParams);
        } else if (FunctionName.equals("mergeimageslefttoright")) {
            return mergeImagesLeftToRight(FunctionParams);
        } else if (FunctionName.equals("executeactionafterdelay")) {
            return executeActionAfterDelay(FunctionParams);
        } else if (FunctionName.equals("returntoforeground")) {
            return returnToForeground();
        } else if (FunctionName.equals("setmaxwaitdialog")) {
            return setMaxWaitDialog(FunctionParams);
        } else if (FunctionName.equals("updatewaitdialog")) {
            return updateWaitDialog(FunctionParams);
        } else if (FunctionName.equals("addcalendaritem")) {
            return addCalendarItem(FunctionParams);
        } else if (FunctionName.equals("sharedata") || FunctionName.equals("shareddata")) {
            return shareData(FunctionParams);
        } else if (FunctionName.equals("showtoast")) {
            return showToast(FunctionParams);
        } else if (FunctionName.equals("showmaxprioritypopup")) {
            return showMaxPriorityPopup(FunctionParams);
        } else if (FunctionName.equals("setnotificationled")) {
            return setNotificationLed(FunctionParams);
        } else if (FunctionName.equals("shownotification")) {
            return showNotification(FunctionParams);
        } else if (FunctionName.equals("recognizespeech")) {
            return recognizeSpeech(FunctionParams);
        } else if (FunctionName.equals("speak")) {
            return speak(FunctionParams);
        } else if (FunctionName.equals("dismissnotification")) {
            return dismissNotification(FunctionParams);
        } else if (FunctionName.equals("isnetworkavailable")) {
            return isNetworkAvailable(FunctionParams);
        } else if (FunctionName.equals("relayout")) {
            return relayout();
        } else if (FunctionName.equals("shownavigationdrawer")) {
            return showNavigationDrawer(FunctionParams);
        } else if (FunctionName.equals("hidenavigationdrawer")) {
            return hideNavigationDrawer();
        } else if (FunctionName.equals("savedrawing")) {
            return saveDrawing(FunctionParams);
        } else if (FunctionName.equals("cleardrawing")) {
            return clearDrawing(FunctionParams);
        } else if (FunctionName.equals("startcamera")) {
            return startCamera(FunctionParams);
        } else if (FunctionName.equals("startsignature")) {
            return startSignature(FunctionParams);
        } else if (FunctionName.equals("captureimage")) {
            return captureImage(FunctionParams);
        } else if (FunctionName.equals("refresh")) {
            return refresh(FunctionParams);
        } else if (FunctionName.equals("refreshcontentselectedrow")) {
            return refreshContentSelectedRow(FunctionParams);
        } else if (FunctionName.equals("refreshcontentrow")) {
            return refreshContentRow(FunctionParams);
        } else if (FunctionName.equals("injectjavascript")) {
            return injectJavascript(FunctionParams);
        } else if (FunctionName.equals("drawmaproute")) {
            return drawMapRoute(FunctionParams);
        } else if (FunctionName.equals("returntomainmenu")) {
            return returnToMainMenu();
        } else if (FunctionName.equals("getview")) {
            return getView(FunctionParams);
        } else if (FunctionName.equals("openeditview")) {
            return openEditView(FunctionParams);
        }

        // Reached for any name not matched above. The error message uses the name as the script
        // wrote it, not the lower-cased copy.
        String sMessage = xoneApp.getAppResources().getString(R.string.not_implemented, sOriginalName);
        throw new XoneScriptException(sMessage, -1, m_runtime.getCurrentCodeLine());
    }

    @ScriptAllowed
    public boolean playSoundAndVibrate(Object... FunctionParams) throws Exception {
        String FunctionName = "PlaySoundAndVibrate";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        // Takes sound, vibrate and repeat, plus an optional fourth flag.
        if ((FunctionParams.length != 3) && (FunctionParams.length != 4))
            throw new XoneGenericException(-92119, "Error de ejecucion. Nomero incorrecto de parametros para '" + FunctionName + "'");

        String sound = StringUtils.SafeToString(FunctionParams[0]);
        String vibrate = StringUtils.SafeToString(FunctionParams[1]);
        int repeat = NumberUtils.SafeToInt(FunctionParams[2]);
        if (FunctionParams.length == 4) {
            // Boolean.parseBoolean accepts only "true", in any case, so a fourth argument of
            // "true" or "TRUE" forces repeat to -1. Any other value keeps the third argument as
            // given.
            if (Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[3])))
                repeat = -1;
        }

        return PlaySoundAndVibrate(sound, vibrate, repeat);
    }

    @ScriptAllowed
    public boolean playSoundVolumen(Object... FunctionParams) throws Exception {
        String FunctionName = "WrapPlaySoundVolumen";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        // Exactly one argument, which is converted to an int volume.
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        int value = NumberUtils.SafeToInt(FunctionParams[0]);

        return PlaySoundVolumen(value);
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... FunctionParams) throws Exception {
        String FunctionName = "MessageBoxWithSound";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        // Six arguments in this order: message, caption, options, sound, vibrate, repeat.
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 6);

        String strMsg = StringUtils.SafeToString(FunctionParams[0]);
        String strCaption = StringUtils.SafeToString(FunctionParams[1]);
        int options = NumberUtils.SafeToInt(FunctionParams[2]);
        String sSound = StringUtils.SafeToString(FunctionParams[3]);
        String sVibrate = StringUtils.SafeToString(FunctionParams[4]);
        int repeat = NumberUtils.SafeToInt(FunctionParams[5]);

        return MessageBox(strMsg, strCaption, options, sSound, sVibrate, repeat);
    }

    @ScriptAllowed
    public int msgBox(Object... FunctionParams) throws Exception {
        String FunctionName = "MessageBox";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
        // MessageBox is only allowed on the thread that Utils.CheckIfUserInterfaceThread accepts.
        // The other checks run first, so a wrong argument count is reported before a thread error.
        Utils.CheckIfUserInterfaceThread(FunctionName);

        String strMsg = StringUtils.SafeToString(FunctionParams[0]);
        String strCaption = StringUtils.SafeToString(FunctionParams[1]);
        int options = NumberUtils.SafeToInt(FunctionParams[2]);

        return MessageBox(strMsg, strCaption, options);
    }

    @ScriptAllowed
    public static Object openMenu(Object... FunctionParams) throws Exception {
        String FunctionName = "OpenMenu";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String strCollName = StringUtils.SafeToString(FunctionParams[0]);
        int mask = NumberUtils.SafeToInt(FunctionParams[1]);
        int mode = NumberUtils.SafeToInt(FunctionParams[2]);


        // Opening the menu is posted to the main entry handler as message 300. The receiver reads
        // the keys "collname", "mask" and "mode", so those names must not change.
        Message msg = xoneApp.get().getMainEntryHandler().obtainMessage();
        // Mensaje de apertura de menu para el manejador de la entrada principal
        msg.what = 300;
        Bundle b = new Bundle();
        b.putString("collname", strCollName);
        b.putInt("mask", mask);
        b.putInt("mode", mode);
        msg.setData(b);

        // The send is asynchronous, so this returns null before the menu has opened.
        xoneApp.get().getMainEntryHandler().sendMessage(msg);

        return null;
    }

    @ScriptAllowed
    public static boolean startScanner(Object... FunctionParams) throws Exception {
        String FunctionName = "StartScanner";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        // Takes a type and a code list, plus an optional target that stays null when omitted.
        Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 2, 3);

        String strTipo = StringUtils.SafeToString(FunctionParams[0]);
        String strCodes = StringUtils.SafeToString(FunctionParams[1]);
        String strTarget = null;
        if (FunctionParams.length == 3)
            strTarget = StringUtils.SafeToString(FunctionParams[2]);

        // The codes are comma-separated, so "EAN13,QR" becomes two entries. An empty or missing
        // list passes null rather than an empty array.
        if (!TextUtils.isEmpty(strCodes))
            return xoneApp.get().StartScanner(strTipo, strCodes.split(","), strTarget);
        else
            return xoneApp.get().StartScanner(strTipo, null, strTarget);
    }

    @ScriptAllowed
    public Object signDataObject(Object... FunctionParams) throws Exception {
        String FunctionName = "SignDataObject";
        final String strFunctionName = "SignDataObject";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        int waitCount = 0;
        String strData = StringUtils.SafeToString(FunctionParams[0]);
        int nMask = NumberUtils.SafeToInt(FunctionParams[1]);

        String className = "com.pelvera.android.signer.signer";

        // The signer is loaded by reflection, so builds that lack this class return -1 instead of
        // failing with a missing-class error.
        Class<?> internalClass = WrapReflection.checkIfClassExist(className);
        if (internalClass == null) {
            return -1;
        }

        Constructor<?> constructor = internalClass.getConstructor();
        if (constructor == null)
            return -1;

        Object signer = constructor.newInstance();

        try {
            _isExecuting = true;
            // Reset before showing the dialog so that an answer left over from an earlier prompt
            // cannot pass the wait loop.
            _nResponse = -1;
            xoneApp.get().ShowMessageBox(10, "PIN", "Escriba el PIN", "##DEFAULT##", null, 1);
            // Polls every 100 ms for at most 1000 rounds, so the wait for the PIN is capped at
            // about 100 seconds. It ends early once _nResponse becomes non-negative or
            // _isExecuting turns false.
            while (_nResponse < 0 && _isExecuting && waitCount < 1000) {
                Thread.sleep(100);
                Thread.yield();
                waitCount++;
            }
            // Cleared on every exit path, the catch included, so the flag never stays set after
            // this method returns.
            _isExecuting = false;

        } catch (Exception ex) {
            ex.printStackTrace();
            _isExecuting = false;
            return -1;
        }

        // Only a response of 1 goes on to sign. Any other value, including the -1 left after a
        // timeout, returns -1. The text typed into the prompt is passed to the signer as the PIN.
        if (_nResponse == 1)
            return WrapReflection.invokePrivateMethod(signer, strFunctionName,
                    new Object[]{xoneApp.get().getMainEntry(), null, _nResponseText, FileUtils.getFormatPathFile(xoneApp.get().appData().getAppPath(), "template.xml"), strData, nMask});

        return -1;
    }

    @ScriptAllowed
    public static boolean launchApplication(Object... FunctionParams) throws Exception {
        String FunctionName = "LaunchApplication";

        Utils.CheckNullParameters(FunctionName, FunctionParams);

        // Takes a package name and an optional extras string.
        if (FunctionParams.length != 1 && FunctionParams.length != 2)
            throw new XoneGenericException(-92119, getIncorrectParameterCountMessage(FunctionName));

        String sPackageName = StringUtils.SafeToString(FunctionParams[0]);
        final Intent mLaunchIntent = xoneApp.getContext().getPackageManager().getLaunchIntentForPackage(sPackageName);

        // A null launch intent means the package is not installed or has no launchable activity.
        // This is reported as an exception, not as false.
        if (mLaunchIntent == null) {
            String sMessage = xoneApp.getAppResources().getString(R.string.launch_application_app_not_installed);
            throw new Exception(String.format(sMessage, sPackageName));
        } else {
            if (FunctionParams.length == 2) {
                String sExtrasParam = StringUtils.SafeToString(FunctionParams[1]);
                // Extras take the form "key1=value1;key2=value2". Each value is added to the
                // intent as a String.
                String[] sExtrasKeys = sExtrasParam.split(";");

                // An empty extras string adds nothing.
                if (!TextUtils.isEmpty(sExtrasParam)) {
                    for (String sPair : sExtrasKeys) {
                        String[] sExtrasValues = sPair.split("=");

                        // Every pair must split into exactly two parts. "a=b=c", "a" and the empty
                        // item in "a=1;;b=2" all abort the launch with an exception. A single
                        // trailing ";" is accepted, because split drops trailing empty items.
                        if (sExtrasValues.length != 2) {
                            String sMessage = xoneApp.getAppResources().getString(R.string.launch_application_error_parsing_extra);
                            throw new Exception(String.format(sMessage, sPackageName));
                        }

                        mLaunchIntent.putExtra(sExtrasValues[0], sExtrasValues[1]);
                    }
                }
            }

            // The activity is started from the last edit view with request code 516. The method
            // returns true once the start request has been made.
            xoneApp.get().getLastEditView().startActivityForResult(mLaunchIntent, 516);
        }

        return true;
    }

    /**
     * The resource string is expected to hold one format placeholder, which receives the function
     * name.
     */
    private static String getIncorrectParameterCountMessage(String sFunctionName) {
        String sMessage = xoneApp.getAppResources().getString(R.string.incorrect_parameter_count);
        return String.format(sMessage, sFunctionName);
    }

    @ScriptAllowed
    public static int isApplicationInstalled(Object... FunctionParams) throws Exception {
        String FunctionName = "IsApplicationInstalled";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String packageName = StringUtils.SafeToString(FunctionParams[0]);
        // Returns 0 when the package is installed and -1 when it is not, instead of a boolean.
        int result = 0;

        try {
            xoneApp.getContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException maps to -1. Any other exception from the package manager
            // reaches the script caller.
            result = -1;
        }
        return result;
    }
}
