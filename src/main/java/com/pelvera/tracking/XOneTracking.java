/*
 * Records device locations for every "app_" folder in the app's data directory whose app.ini turns
 * location tracking on. start() tears down any previous run, scans the folders to build one
 * UpdateTrackingHelper per enabled app, and registers GPS and network listeners at the smallest
 * configured interval. Each listener callback is posted to a background HandlerThread. There, each
 * helper gets location rows (when accurate enough) or provider status rows, under a lock on the
 * helper list that dispose() also takes. When the watchdog flag is set, a disabled provider starts
 * a check every 10 seconds that sends the user to the location settings until both providers are
 * on.
 */
package com.pelvera.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneTracking implements IDisposable {

    public static final String TAG_GPS = "XOneGPS";

    private Context mContext;
    private LocationManager mLocationManager;
    private ActivityManager mActivityManager;
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * One helper per tracking-enabled folder. The list also serves as the lock between dispose()
     * and the handler-thread runnables, which copy the reference into a local so that a later
     * null-out makes them return early.
     */
    private ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;

    private static XOneTracking mInstance;

    private XOneLocationListener mGPSLocationListener;
    private XOneLocationListener mNetworkLocationListener;

    /**
     * -1 means not yet set. findTrackingEnabledApps lowers it to the smallest interval among
     * enabled apps, and start() passes it as the minimum time in milliseconds between updates.
     */
    private int nLocationTrackingInterval = -1; //limited to the less interval
    /**
     * Overwritten for each enabled app, so the last one scanned decides whether
     * postNextProvidersEnabledCheck does anything.
     */
    private boolean bLocationTrackingEnabledWatchdog = false;

    private XOneTracking(Context c) {

        // The application context is kept because the static instance outlives whatever component
        // first asked for it.
        mContext = c.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

    }

    public static XOneTracking getInstance(Context c) {

        // Created on the first call only; the context passed on later calls is ignored.
        return mInstance != null ?
                mInstance :
                (mInstance = new XOneTracking(c));

    }

    public void start() {

        // Tearing down first keeps a repeated start() from stacking listeners and handler threads.
        dispose();

        // Reset so that the scan computes the minimum from scratch instead of carrying over a
        // previous run's value.
        nLocationTrackingInterval = -1;
        lstTrackingEnabledApps = findTrackingEnabledApps(mContext);
        // With no enabled apps, no thread or listeners are created and tracking stays off.
        if (lstTrackingEnabledApps == null || lstTrackingEnabledApps.size() == 0)
            return;

        mHandlerThread = new HandlerThread(XOneTracking.class.getSimpleName(), 1);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());

        mGPSLocationListener = new XOneLocationListener();
        mNetworkLocationListener = new XOneLocationListener();

        // Without a Looper argument, updates arrive on the calling thread's Looper, so start()
        // must run on a thread that has one. A distance of 0 applies no distance filter.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, nLocationTrackingInterval, 0, mGPSLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nLocationTrackingInterval, 0, mNetworkLocationListener);

    }

    @Override
    public boolean dispose() {

        boolean bRes = true;
        try {
            // Listeners go first so that no new runnables are posted while the thread and list are
            // being torn down.
            if (mGPSLocationListener != null) {
                mLocationManager.removeUpdates(mGPSLocationListener);
                mGPSLocationListener = null;
            }
            if (mNetworkLocationListener != null) {
                mLocationManager.removeUpdates(mNetworkLocationListener);
                mNetworkLocationListener = null;
            }

            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }

            // Drops queued runnables, including a pending watchdog re-post.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            if (lstTrackingEnabledApps != null) {
                // Taking the lock waits for a runnable that is already iterating the helpers.
                // Runnables that start later see null and return.
                synchronized (lstTrackingEnabledApps) {
                    lstTrackingEnabledApps.clear();
                }
                lstTrackingEnabledApps = null;
            }

        } catch (Exception e) {
            // Any failure skips the remaining teardown steps and reports false.
            e.printStackTrace();
            bRes = false;
        }
        return bRes;

    }

    private ArrayList<UpdateTrackingHelper> findTrackingEnabledApps(Context c) {

        ArrayList<UpdateTrackingHelper> lstResults = null;
        try {

            File fFrameworkDirectory = new File(c.getApplicationInfo().dataDir);
            // listFiles() can return null, which throws inside this try and makes the method
            // return whatever was built so far.
            for (File fCurrentItem : fFrameworkDirectory.listFiles()) {

                if (!isXOneApplicationFolder(fCurrentItem))
                    continue;

                File fIni = new File(fCurrentItem, "app.ini");
                IniFileHandler ifhApp = new IniFileHandler();
                ifhApp.LoadFile(fIni);

                boolean bLocationTrackingEnabled =
                        NumberUtils.SafeToBool(ifhApp.getValue("locationtrackingenabled"), false);

                if (!bLocationTrackingEnabled)
                    continue;

                int nAux;
                // The first enabled app sets the interval, and later ones can only lower it. For
                // example, values 30000, 5000 and a missing entry (10000) give 5000.
                if (nLocationTrackingInterval == -1) {
                    nLocationTrackingInterval = NumberUtils.SafeToInt(ifhApp.getValue("locationtrackinginterval"), 10000);
                } else {
                    nAux = NumberUtils.SafeToInt(ifhApp.getValue("locationtrackinginterval"), 10000);
                    if (nAux < nLocationTrackingInterval)
                        nLocationTrackingInterval = nAux;
                }

                // The interval and watchdog values are read before the database check, so an app
                // whose gestion.db is missing still affects them.
                bLocationTrackingEnabledWatchdog =
                        NumberUtils.SafeToBool(ifhApp.getValue("locationtrackingenabledwatchdog"), false);

                File fIni2 = new File(fCurrentItem, "license.ini");
                IniFileHandler ifhLicense = new IniFileHandler();
                ifhLicense.LoadFile(fIni2);

                if (lstResults == null) lstResults = new ArrayList<>();

                File fGestionDatabase = new File(fCurrentItem.getAbsolutePath(), "/bd/gestion.db");
                try {
                    lstResults.add(new UpdateTrackingHelper(c, fGestionDatabase, ifhApp, ifhLicense));
                } catch (FileNotFoundException fnfe) {
                    Utils.DebugLog(TAG_GPS, "findTrackingEnabledApps(): Error, " + fGestionDatabase.getAbsolutePath() + " does not exist");
                    continue;
                }

            }

        } catch (Exception e) {
            // Any other exception ends the scan; the helpers already added are still returned.
            e.printStackTrace();
        }
        return lstResults;

    }

    /**
     * Example: "app_sales" containing app.ini qualifies, while "app_webview", "app_data..." and
     * folders without app.ini do not.
     */
    private static boolean isXOneApplicationFolder(File f) {

        boolean bRes = false;
        if (f.isDirectory()) {
            String sItemName = f.getName();

            if (sItemName.startsWith("app_") &&
                    !sItemName.startsWith("app_data") &&
                    !sItemName.startsWith("app_webview")) {

                File fAppIni = new File(f, "app.ini");
                if (fAppIni.exists()) {
                    bRes = true;
                }
            }
        }

        return bRes;

    }

    private class XOneLocationListener implements LocationListener {

        private void postToHandlerThread(final Runnable mRunnable) {
            // After dispose() nulls mHandler, callbacks are silently dropped.
            if (mRunnable != null && mHandler != null) {
                mHandler.post(mRunnable);
            }
        }

        @Override
        public void onLocationChanged(final Location location) {

            postToHandlerThread(new Runnable() {
                @Override
                public void run() {

                    // Reading the field once means that a dispose() running between the null check
                    // and the loop cannot cause a NullPointerException.
                    final ArrayList<UpdateTrackingHelper> lstApps = lstTrackingEnabledApps;
                    if (lstApps == null)
                        return;

                    synchronized (lstApps) {
                        for (UpdateTrackingHelper mHelper : lstApps) {
                            // Each helper applies its own accuracy threshold, so one fix may be
                            // stored for some apps and skipped for others.
                            if (mHelper.hasMinimumAccuracy(location))
                                mHelper.insertTrackingRow(location);
                        }
                    }

                }
            });

        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

            postToHandlerThread(new Runnable() {
                @Override
                public void run() {

                    final ArrayList<UpdateTrackingHelper> lstApps = lstTrackingEnabledApps;
                    if (lstApps == null)
                        return;

                    String sStatus = null;
                    // Known provider states get readable labels; any other value is logged as its
                    // number.
                    switch (status) {
                        case LocationProvider.AVAILABLE:
                            sStatus = "AVAILABLE";
                            break;
                        case LocationProvider.OUT_OF_SERVICE:
                            sStatus = "OUT_OF_SERVICE";
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            sStatus = "TEMPORARILY_UNAVAILABLE";
                            break;
                        default:
                            sStatus = String.valueOf(status);
                    }

                    // Produces, for example, "AVAILABLE Satellites: 7" when the extras carry a
                    // satellite count.
                    if (extras != null) {
                        String sSatellites = StringUtils.SafeToString(extras.get("satellites"));
                        sStatus += " Satellites: " + sSatellites;
                    }

                    synchronized (lstApps) {
                        for (UpdateTrackingHelper mHelper : lstApps) {
                            mHelper.insertProviderStatusRow(provider, sStatus);
                        }
                    }

                }
            });

        }

        @Override
        public void onProviderEnabled(final String provider) {

            postToHandlerThread(new Runnable() {
                @Override
                public void run() {

                    final ArrayList<UpdateTrackingHelper> lstApps = lstTrackingEnabledApps;
                    if (lstApps == null)
                        return;

                    synchronized (lstApps) {
                        for (UpdateTrackingHelper mHelper : lstApps) {
                            mHelper.insertProviderStatusRow(provider, "enabled");
                        }
                    }
                }
            });

        }

        @Override
        public void onProviderDisabled(final String provider) {

            postToHandlerThread(new Runnable() {
                @Override
                public void run() {

                    final ArrayList<UpdateTrackingHelper> lstApps = lstTrackingEnabledApps;
                    if (lstApps == null)
                        return;

                    synchronized (lstApps) {
                        for (UpdateTrackingHelper mHelper : lstApps) {
                            mHelper.insertProviderStatusRow(provider, "disabled");
                        }
                    }
                }
            });
            // Only a provider being disabled starts the watchdog; the status row is queued before
            // the check.
            postNextProvidersEnabledCheck();

        }
    }

    /**
     * Does nothing unless the watchdog is on and the handler thread is running. Otherwise the
     * first check is queued behind the status row just posted.
     */
    private void postNextProvidersEnabledCheck() {


        if (!bLocationTrackingEnabledWatchdog || mHandler == null)
            return;


        // Kept in a local so that the reschedule does not read mHandler, which dispose() sets to
        // null.
        final Handler mCheckHandler = mHandler;
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {

                boolean bIsNetworkProviderEnabled;
                boolean bIsGpsProviderEnabled;

                bIsNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                bIsGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!bIsNetworkProviderEnabled || !bIsGpsProviderEnabled) {

                    String sMessage = null;

                    // Both disabled gives the combined message. Otherwise exactly one is disabled,
                    // and only its matching branch below sets the message.
                    if (!bIsGpsProviderEnabled && !bIsNetworkProviderEnabled)
                        sMessage = Res.getString(mContext, "pleaseenablewifiandgpslocationservices");
                    else {
                        if (!bIsGpsProviderEnabled)
                            sMessage = Res.getString(mContext, "pleaseenablegpslocationservices");
                        if (!bIsNetworkProviderEnabled)
                            sMessage = Res.getString(mContext, "pleaseenablewifilocationservices");
                    }

                    // Skipping the prompt while the location settings screen is already showing
                    // avoids reopening it every 10 seconds.
                    if (!GPSUtils.isLocationSourcesWindowVisible(mActivityManager)) {

                        Toast.makeText(mContext, sMessage, Toast.LENGTH_LONG).show();
                        Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(mIntent);
                    }
                    // Re-checks every 10000 ms while either provider is off. Once both are on,
                    // nothing is re-posted and the chain ends.
                    mCheckHandler.postDelayed(this, 10000);

                }

            }    //end-run
        };

        mHandler.post(mRunnable);

    }
}
