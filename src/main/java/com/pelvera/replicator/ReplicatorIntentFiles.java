/*
 * Runs file replication for one application named in the intent, on the IntentService worker
 * thread. onHandleIntent reads the APP_NAME extra and hands it to TraverseDirectories, which walks
 * depth-first from the framework data directory and treats any folder holding license.ini as an
 * application. Each application folder it loads on the way has its <appname>.ini in the private
 * files directory compared with its replica license and first address, and rewritten when they
 * differ. The descriptor whose name matches is returned and passed to runReplicafiles, which runs
 * ReplicaFilesSendThread unless that app is already replicating files.
 */
package com.pelvera.replicator;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import xone.utils.IniFileHandler;

public class ReplicatorIntentFiles extends IntentService {
    public ReplicatorIntentFiles() {
        super("ReplicatorFiles");
    }

    private boolean isApplicationFolder(File Source) {
        if (Source.isDirectory()) {
            File licenseFile = new File(Source.getAbsolutePath() + "/license.ini");
            if (licenseFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the stored ini loads and both License and ServerADDR equal the given
     * values. TextUtils.equals treats two nulls as equal, and a missing file or any exception
     * gives false.
     */
    private Boolean checkIfLicenseisequal(Context context, String appname, String sLicense, String sServerAddr) {
        File file = new File(context.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");
        try {
            IniFileHandler ifh = new IniFileHandler();
            if (!ifh.LoadFile(file)) {
                return false;
            }
            String sReadLicense = ifh.getValue("License");
            String sReadServer = ifh.getValue("ServerADDR");
            return Boolean.valueOf(TextUtils.equals(sReadLicense, sLicense) && TextUtils.equals(sReadServer, sServerAddr));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean checkAppIniFile(Context context, String appname, String sLicense, String[] sServerAddr) {
        FileOutputStream output = null;
        try {
            String sFinalServer = null;
            // Only the first server address is compared with the stored ini file
            if (sServerAddr.length > 0) {
                if (checkIfLicenseisequal(context, appname, sLicense, sServerAddr[0]).booleanValue()) {
                    return true;
                }
                sFinalServer = sServerAddr[0];
            }
            // Reached when no address was given or the stored values differ. The ini is
            // overwritten with the new license and sFinalServer, which stays null for an empty
            // address array.
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");
            output = new FileOutputStream(file);
            IniFileHandler ini = new IniFileHandler();
            ini.setValue("License", sLicense);
            ini.setValue("ServerADDR", sFinalServer);
            ini.Save(output);
            output.close();
            return true;
        } catch (Exception ex) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        // Only reached after an exception; the caller in this class ignores the result.
        return false;
    }

    /**
     * Returns null at once for an empty appName. A null StartPath means the walk starts at the
     * framework data directory.
     */
    private XOneApplicationDescriptor TraverseDirectories(Context context, String StartPath, String appName) throws Exception {
        File root;
        XOneApplicationDescriptor xapp = null;
        if (!TextUtils.isEmpty(appName)) {
            if (StartPath == null) {
                root = new File(Utils.getFrameworkDataDir(getApplicationContext()));
            } else {
                root = new File(StartPath);
            }
            // listFiles returns null for non-directories or read errors, so such paths are
            // skipped.
            if (root.listFiles() != null) {
                for (File file : root.listFiles()) {
                    if (isApplicationFolder(file)) {
                        xapp = new XOneApplicationDescriptor(context);
                        try {
                            if (xapp.load(file, true)) {
                                // This ini sync runs for each application folder that loads,
                                // including folders whose name does not match.
                                checkAppIniFile(context, xapp.getAppName(), xapp.getReplicaLicense(), xapp.getReplicaAddress());
                                if (xapp.getAppName().equals(appName)) {
                                    return xapp;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException from load ends the scan of this directory only. In a
                            // recursive call the parent treats the null like no match and goes on
                            // with its next entry.
                            return null;
                        }
                    } else if (file.isDirectory() && (xapp = TraverseDirectories(context, file.getAbsolutePath(), appName)) != null) {
                        return xapp;
                    }
                }
            }
        }
        return null;
    }

    private void runReplicafiles(XOneApplicationDescriptor app) {
        try {
            if (!app.getisFileReplicating()) {
                // run is called directly, so sending executes within this call on the worker
                // thread, and exceptions from it are caught below.
                ReplicaFilesSendThread th = new ReplicaFilesSendThread(this, app, null);
                th.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String appName = null;
        try {
            // A missing extra leaves appName null, which takes the error-logging branch.
            if (intent.getExtras() != null && intent.getExtras().containsKey(RplUtils.APP_NAME)) {
                appName = intent.getExtras().getString(RplUtils.APP_NAME);
            }
            if (!TextUtils.isEmpty(appName)) {
                XOneApplicationDescriptor app = TraverseDirectories(this, null, appName);
                if (app != null) {
                    runReplicafiles(app);
                }
            } else {
                RplLogger.LogError(this, "Replicator Files", "No app name  found in intent.", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
