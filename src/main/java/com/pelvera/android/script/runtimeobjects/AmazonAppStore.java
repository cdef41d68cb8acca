/*
 * Exposes Amazon App Store in-app purchasing to the script runtime as a callable object with six
 * functions: an install check, a download-and-install request for the store, a sandbox query, user
 * data, SKU validation and purchase. Script calls arrive through Invoke, which dispatches by
 * lower-cased name to the public methods. The request methods start an asynchronous
 * PurchasingService call and then block the calling thread, polling once per second until the
 * shared listener writes the matching response field. The listener is static and registered with
 * the SDK once, but it always delivers to the most recently constructed instance.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSVariable;
import xone.utils.StringUtils;

/**
 * Each response field below is filled by the listener callback and cleared by the matching wait
 * method after wrapping, so a null field means no response has arrived yet.
 */
public class AmazonAppStore implements IRuntimeObject, IDisposable {
    /**
     * Package name looked up through PackageManager to decide whether the store is present.
     */
    public static final String AMAZON_APP_STORE_PACKAGE_NAME = "com.amazon.venezia";
    public static final String AMAZON_APP_STORE_DOWNLOAD_LINK = "https://amznadsi-a.akamaihd.net/public/AmazonApps-release.apk";
    /**
     * Maximum number of one-second polls a wait method makes before throwing a timeout, so about
     * sixty seconds.
     */
    public static final int RESPONSE_TIMEOUT = 60;

    // Listener compartido entre instancias; se registra una sola vez en PurchasingService
    private static XOneAmazonAppStorePurchaseListener mPurchaseListener = null;

    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
    private Context context = null;
    private IScriptRuntime m_runtime = null;
    private ProductDataResponse mProductDataResponse = null;
    private PurchaseResponse mPurchaseResponse = null;
    private PurchaseUpdatesResponse mPurchaseUpdatesResponse = null;
    private UserDataResponse mUserDataResponse = null;

    /**
     * The application context is stored rather than the caller's context, which is why
     * startActivity later needs FLAG_ACTIVITY_NEW_TASK. Registering the listener here points the
     * shared listener at this instance, so any older instance stops receiving responses.
     */
    public AmazonAppStore(Context context, IScriptRuntime _Runtime)
    {
        this.context = context.getApplicationContext();
        this.m_runtime = _Runtime;
        CreateTypeInfoData();
        registerPurchaseListener(this);
    }

    @Override
    public String getName() {
        return AmazonAppStore.class.getSimpleName();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public IRuntimeScope getScope() {
        return m_runtime.getCurrentScope();
    }

    /**
     * Registers each script-visible function under its lower-cased name, so that GetTypeInfo finds
     * it whatever case the script uses. Only ValidateSKUs and Purchase declare a parameter.
     */
    private void CreateTypeInfoData()
    {
        // Este grupo de funciones/procedimientos sirve para la funcionalidad básica de Amazon App Store
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("IsAmazonAppStoreInstalled", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

        XoneVBSTypeInfoHolder ti1 = new XoneVBSTypeInfoHolder("RequestAmazonAppStoreInstallation", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti1.getName().toLowerCase(), ti1);

        XoneVBSTypeInfoHolder ti2 = new XoneVBSTypeInfoHolder("IsSandboxMode", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti2.getName().toLowerCase(), ti2);

        XoneVBSTypeInfoHolder ti3 = new XoneVBSTypeInfoHolder("GetUserData", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti3.getName().toLowerCase(), ti3);

        XoneVBSTypeInfoHolder ti4 = new XoneVBSTypeInfoHolder("ValidateSKUs", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti4.AddParam("productskus", 7, false);
        m_lstTypeInfoList.put(ti4.getName().toLowerCase(), ti4);

        XoneVBSTypeInfoHolder ti5 = new XoneVBSTypeInfoHolder("Purchase", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti5.AddParam("productsku", 1, false);
        m_lstTypeInfoList.put(ti5.getName().toLowerCase(), ti5);
    }

    /**
     * Name matching is case-insensitive because both sides are compared in lower case; for example
     * "GETUSERDATA" reaches getUserData. An unknown name throws instead of returning null.
     */
    @Override
    public Object Invoke(String FunctionName, int FunctionType,
                         Object[] FunctionParams) throws Exception {
        String sFunctionNameLowerCase = FunctionName.toLowerCase();

        if (sFunctionNameLowerCase.compareTo("isamazonappstoreinstalled") == 0) {
            return isAmazonAppStoreInstalled();
        } else if (sFunctionNameLowerCase.compareTo("requestamazonappstoreinstallation") == 0) {
            return requestAmazonAppStoreInstallation();
        } else if (sFunctionNameLowerCase.compareTo("issandboxmode") == 0) {
            return isSandboxMode();
        } else if (sFunctionNameLowerCase.compareTo("getuserdata") == 0) {
            return getUserData();
        } else if (sFunctionNameLowerCase.compareTo("validateskus") == 0) {
            return validateSKUs(FunctionParams);
        } else if (sFunctionNameLowerCase.compareTo("purchase") == 0) {
            return purchase(FunctionParams);
        }
        else {
            throw new Exception(this.getName() + ": Función/método/propiedad "+ FunctionName + " no implementada.");
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        // Lower-cased to match the keys built in CreateTypeInfoData; an unregistered name yields
        // null.
        ElementName = ElementName.toLowerCase();

        return m_lstTypeInfoList.containsKey(ElementName) ? m_lstTypeInfoList.get(ElementName) : null;
    }

    @Override
    public Object GetPropertyManager(String PropertyName,
                                     Object[] PropertyParams) throws XoneScriptException {
        return null;
    }

    /**
     * Turns the throwing private check into a boolean for scripts: a missing package gives false
     * instead of an exception.
     */
    @ScriptAllowed
    public boolean isAmazonAppStoreInstalled() throws Exception
    {
        String FunctionName = "IsAmazonAppStoreInstalled";
        boolean bResult = false;

        try
        {
            isAmazonAppStoreInstalled(FunctionName);
            bResult = true;
        }
        catch (Exception Ex)
        {
            bResult = false;
        }

        return bResult;
    }

    /**
     * Downloads the store APK synchronously, so the caller blocks for the whole transfer, then
     * hands the file to the system package installer. It returns 0 only after the installer
     * activity has been started; every failure throws.
     */
    @ScriptAllowed
    public int requestAmazonAppStoreInstallation() throws Exception
    {
        String FunctionName = "RequestAmazonAppStoreInstallation";
        // The APK is written to the public Downloads directory under a fixed name, so each call
        // reuses the same path.
        File fAPKFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AmazonAppStore.apk");

        // Borrar la versión anterior del fichero en caso de que exista
        fAPKFile.delete();

        boolean bResult = Utils.downloadFileSync(AMAZON_APP_STORE_DOWNLOAD_LINK, fAPKFile.getAbsolutePath());

        if (!bResult)
        {
            throw new Exception(FunctionName + "(): Download failed");
        }
        if(!fAPKFile.exists())
        {
            throw new Exception(FunctionName + "(): File doesn't exist");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Required because the stored context is the application context, which has no task of its
        // own to start an activity in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive MIME type is what routes the VIEW intent to the installer.
        intent.setDataAndType(Uri.fromFile(fAPKFile), "application/vnd.android.package-archive");

        context.startActivity(intent);

        return 0;
    }

    /**
     * Reports the SDK's own sandbox flag; it is static and needs no instance state or install
     * check.
     */
    @ScriptAllowed
    public static boolean isSandboxMode() throws Exception
    {
        return PurchasingService.IS_SANDBOX_MODE;
    }

    @ScriptAllowed
    public NativeObjectWrapper getUserData() throws Exception
    {
        String FunctionName = "GetUserData";
        // Verificar que Amazon App Store está instalado
        isAmazonAppStoreInstalled(FunctionName);
        // Only the request id is logged; the user data itself comes back through
        // onUserDataResponse.
        RequestId mRequestId = PurchasingService.getUserData();
        Utils.DebugLog("XoneAndroidFramework", FunctionName + "() requestId: " + mRequestId.toString());

        return waitForUserDataResponse(FunctionName);
    }

    @ScriptAllowed
    public NativeObjectWrapper validateSKUs(Object...FunctionParams) throws Exception
    {
        String FunctionName = "ValidateSKUs";
        // Verificar que Amazon App Store está instalado
        isAmazonAppStoreInstalled(FunctionName);
        // Verificar que se ha introducido el parámetro correctamente
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        // Comprobar que el parámetro es un array de VBS
        if (!(FunctionParams[0] instanceof XoneVBSVariable))
        {
            throw new Exception(FunctionName + "(): Function parameter must be an array");
        }
        XoneVBSVariable mProductSKUs = (XoneVBSVariable)FunctionParams[0];
        Vector<Object> vectorSKUs = mProductSKUs.GetContents();

        if (vectorSKUs == null)
        {
            throw new Exception(FunctionName + "(): Function parameter must be an array");
        }

        if (vectorSKUs.size() == 0)
        {
            throw new Exception(FunctionName + "(): Array must not be empty");
        }

        // Collecting into a set drops duplicate SKUs before the request; for example ["a", "b",
        // "a"] is sent as {"a", "b"}.
        HashSet<String> setSKUs = new HashSet<String>(vectorSKUs.size());
        String sCurrentSKU = null;

        for (int i=0;i<vectorSKUs.size();++i)
        {
            // Each element is converted to text; any element that converts to an empty string
            // rejects the whole call before anything is sent.
            sCurrentSKU = StringUtils.SafeToString(vectorSKUs.get(i));
            // Comprobar que no existan SKUs vacíos
            if (TextUtils.isEmpty(sCurrentSKU))
            {
                throw new Exception(FunctionName + "(): Empty SKUs in array");
            }
            setSKUs.add(sCurrentSKU);
        }

        // Iniciar la petición de información al Amazon App Store
        PurchasingService.getProductData(setSKUs);

        // Esperar a que se reciba la respuesta
        return waitForProductDataResponse(FunctionName);
    }

    @ScriptAllowed
    public NativeObjectWrapper purchase(Object...FunctionParams) throws Exception
    {
        String FunctionName = "Purchase";
        // Verificar que Amazon App Store está instalado
        isAmazonAppStoreInstalled(FunctionName);
        // Verificar que se ha introducido el parámetro correctamente
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        // Obtener el SKU como cadena
        String sProductSKU = StringUtils.SafeToString(FunctionParams[0]);

        if (TextUtils.isEmpty(sProductSKU))
        {
            throw new Exception(FunctionName + "(): sProductSKU == null");
        }

        // Iniciar la compra al Amazon App Store
        PurchasingService.purchase(sProductSKU);

        // Esperar a que se reciba la respuesta
        return waitForPurchaseResponse(FunctionName);
    }

    /**
     * Polls the user data field once per second for up to RESPONSE_TIMEOUT seconds. If the
     * response lands 3.5 seconds after the request, the loop sees it when i is 4 and stops. The
     * field is cleared after wrapping so the next call waits for a fresh response.
     */
    private NativeObjectWrapper waitForUserDataResponse(String FunctionName) throws Exception
    {
        int i=0;

        for (i = 0; i<RESPONSE_TIMEOUT && mUserDataResponse == null; ++i)
        {
            TimeUnit.SECONDS.sleep(1);
        }

        // Both conditions are needed: a response that arrives during the last sleep leaves i at
        // RESPONSE_TIMEOUT but the field set, and that case is returned, not treated as a timeout.
        if ((i == RESPONSE_TIMEOUT) && (mUserDataResponse == null))
        {
            mUserDataResponse = null;
            throw new Exception(FunctionName + "(): Timeout");
        }

        NativeObjectWrapper mWrappedObject = new NativeObjectWrapper(context, m_runtime, mUserDataResponse);
        mUserDataResponse = null;
        return mWrappedObject;
    }

    /**
     * Same polling and clearing scheme as waitForUserDataResponse, applied to the purchase
     * response that onPurchaseResponse stores.
     */
    private NativeObjectWrapper waitForPurchaseResponse(String FunctionName) throws Exception
    {
        int i=0;

        for (i = 0; i<RESPONSE_TIMEOUT && mPurchaseResponse == null; ++i)
        {
            TimeUnit.SECONDS.sleep(1);
        }

        if ((i == RESPONSE_TIMEOUT) && (mPurchaseResponse == null))
        {
            mPurchaseResponse = null;
            throw new Exception(FunctionName + "(): Timeout");
        }

        NativeObjectWrapper mWrappedObject = new NativeObjectWrapper(context, m_runtime, mPurchaseResponse);
        mPurchaseResponse = null;
        return mWrappedObject;
    }

    /**
     * Same polling and clearing scheme, applied to the field that onPurchaseUpdatesResponse
     * stores.
     */
    private NativeObjectWrapper waitForPurchaseUpdatesResponse(String FunctionName) throws Exception
    {
        int i=0;

        for (i = 0; i<RESPONSE_TIMEOUT && mPurchaseUpdatesResponse == null; ++i)
        {
            TimeUnit.SECONDS.sleep(1);
        }

        if ((i == RESPONSE_TIMEOUT) && (mPurchaseUpdatesResponse == null))
        {
            mPurchaseUpdatesResponse = null;
            throw new Exception(FunctionName + "(): Timeout");
        }

        NativeObjectWrapper mWrappedObject = new NativeObjectWrapper(context, m_runtime, mPurchaseUpdatesResponse);
        mPurchaseUpdatesResponse = null;
        return mWrappedObject;
    }

    /**
     * Same polling and clearing scheme, applied to the product data that onProductDataResponse
     * stores after validateSKUs sends its request.
     */
    private NativeObjectWrapper waitForProductDataResponse(String FunctionName) throws Exception
    {
        int i=0;

        for (i = 0; i < RESPONSE_TIMEOUT && mProductDataResponse == null; ++i)
        {
            TimeUnit.SECONDS.sleep(1);
        }

        if ((i == RESPONSE_TIMEOUT) && (mProductDataResponse == null))
        {
            mProductDataResponse = null;
            throw new Exception(FunctionName + "(): Timeout");
        }

        NativeObjectWrapper mWrappedObject = new NativeObjectWrapper(context, m_runtime, mProductDataResponse);
        mProductDataResponse = null;
        return mWrappedObject;
    }

    /**
     * Shared precondition for every SDK call: getApplicationInfo throws NameNotFoundException when
     * the package is absent, and that is rethrown with the calling function's name.
     */
    private void isAmazonAppStoreInstalled(String FunctionName) throws Exception
    {
        try
        {
            context.getPackageManager().getApplicationInfo(AMAZON_APP_STORE_PACKAGE_NAME, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new Exception(FunctionName + "(): Amazon App Store is not installed");
        }
    }

    /**
     * The static field makes SDK registration happen once per process. Every call, including the
     * first, re-targets the listener to the given instance.
     */
    private void registerPurchaseListener(AmazonAppStore mStoreObject)
    {
        if (mPurchaseListener == null)
        {
            mPurchaseListener = new XOneAmazonAppStorePurchaseListener();
            PurchasingService.registerListener(context, mPurchaseListener);
            if (PurchasingService.IS_SANDBOX_MODE)
            {
                Utils.DebugLog("XoneAndroidFramework", "AmazonAppStore sandbox mode enabled");
            }
            else
            {
                Utils.DebugLog("XoneAndroidFramework", "AmazonAppStore sandbox mode disabled");
            }
        }

        mPurchaseListener.setStoreObject(mStoreObject);
    }

    /**
     * Drops the type table, context and runtime. Methods that use them, such as GetTypeInfo or the
     * install check, must not be called on this instance afterwards.
     */
    @Override
    public boolean dispose()
    {
        boolean bResult = false;

        try
        {
            if (m_lstTypeInfoList != null)
            {
                m_lstTypeInfoList.clear();
                m_lstTypeInfoList = null;
            }
            context = null;
            m_runtime = null;
            bResult = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    /**
     * Bridges the SDK's callbacks to the polling wait methods: each callback only stores its
     * response in the current store object's field, and the waiting thread picks it up.
     */
    private static class XOneAmazonAppStorePurchaseListener implements PurchasingListener
    {
        public final String TAG = XOneAmazonAppStorePurchaseListener.class.getSimpleName();
        private AmazonAppStore mStoreObject = null;

        /**
         * Called on every construction, so callbacks always go to the latest AmazonAppStore
         * instance.
         */
        public void setStoreObject(AmazonAppStore mStoreObject)
        {
            this.mStoreObject = mStoreObject;
        }

        @Override
        public void onProductDataResponse(ProductDataResponse mProductDataResponse)
        {
            Utils.DebugLog(TAG, "onProductDataResponse()");
            // Picked up by waitForProductDataResponse.
            mStoreObject.mProductDataResponse = mProductDataResponse;
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse mPurchaseResponse)
        {
            Utils.DebugLog(TAG, "onPurchaseResponse()");
            // Picked up by waitForPurchaseResponse.
            mStoreObject.mPurchaseResponse = mPurchaseResponse;
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse mPurchaseUpdatesResponse)
        {
            Utils.DebugLog(TAG, "onPurchaseUpdatesResponse()");
            // Picked up by waitForPurchaseUpdatesResponse.
            mStoreObject.mPurchaseUpdatesResponse = mPurchaseUpdatesResponse;
        }

        @Override
        public void onUserDataResponse(UserDataResponse mUserDataResponse)
        {
            Utils.DebugLog(TAG, "onUserDataResponse()");
            // Picked up by waitForUserDataResponse.
            mStoreObject.mUserDataResponse = mUserDataResponse;
        }
    }
}
