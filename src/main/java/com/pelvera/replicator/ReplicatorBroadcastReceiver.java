/*
 * Reacts to system and app broadcasts by making sure the replication service is running and, when
 * it already is, asking it through its binder to replicate now. onReceive filters by action and
 * passes a source tag to StartReplica. StartReplica checks the running-services list and either
 * starts ReplicatorIntentService with that tag or calls forceReplica. TelephonyDataReceiver
 * registers a phone-state listener that feeds data-connection events into the same StartReplica
 * path. StartReplica also stores the ActivityManager in _activitymanager, which getReplicatorPID
 * reads, so that lookup needs StartReplica to have run first.
 */
package com.pelvera.replicator;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.utils.XonePackageManager;
import com.pelvera.replicator.interfaces.IReplicaRemoteService;

import java.util.List;

public class ReplicatorBroadcastReceiver extends BroadcastReceiver {
    private static final String MODULES_ISALIVE = "com.pelvera.modules.isalive";
    private static final String START_REPLICA = "com.pelvera.replica.command.start";
    private ActivityManager _activitymanager;
    private IReplicaRemoteService remoteService = null;

    /**
     * Returns the pid of the first running app process whose name equals sName exactly, or 0 when
     * none matches; processes with empty names are skipped.
     */
    private int getReplicatorPID(String sName) {
        int pid = 0;
        List<ActivityManager.RunningAppProcessInfo> lst = this._activitymanager.getRunningAppProcesses();
        for (int i = 0; i < lst.size(); i++) {
            String s = lst.get(i).processName;
            if (!TextUtils.isEmpty(s) && s.equals(sName)) {
                pid = lst.get(i).pid;
                return pid;
            }
        }
        return pid;
    }

    /**
     * When the service is not running it is started with source as the REPLICATOR_SOURCE extra.
     * When it is running the source is not passed on, and forceReplica asks the running instance
     * for an immediate cycle.
     */
    private void StartReplica(Context context, String source) {
        this._activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (!isReplicatorServiceRunning(context)) {
            Intent intent = new Intent(context, ReplicatorIntentService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(RplUtils.REPLICATOR_SOURCE, source);
            context.startService(intent);
            RplLogger.LogInfo(" *** RPL: Proceso no encontrado. Ejecutando. ");
            return;
        }
        forceReplica(context);
        RplLogger.LogInfo(" *** RPL: Proceso ejecutandose correctamente.");
    }

    private void TelephonyDataReceiver(final Context context) {
        PhoneStateListener _listener;
        RplLogger.LogInfo(" *** RPLService: Creating Telephony Listener.");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        _listener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state) {
                // Only DATA_CONNECTED triggers a replica, tagged "telephony.dataconected".
                // DATA_DISCONNECTED and DATA_SUSPENDED only log, and any other state is ignored.
                switch (state) {
                    case TelephonyManager.DATA_DISCONNECTED:
                    case TelephonyManager.DATA_SUSPENDED:
                        RplLogger.LogInfo(" *** RPLService: Data Disconnect.");
                        return;
                    case TelephonyManager.DATA_CONNECTING:
                    default:
                        return;
                    case TelephonyManager.DATA_CONNECTED:
                        ReplicatorBroadcastReceiver.this.StartReplica(context, "telephony.dataconected");
                        return;
                }
            }
        };
        // Each call creates and registers a new listener object, and only data-connection-state
        // events are delivered to it.
        telephonyManager.listen(_listener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RplLogger.LogInfo(" *** RPL: Broadcast Receiver start. ");
        try {
            // The action handling below runs only when this XonePackageManager check returns true;
            // otherwise no replica is started for this broadcast.
            if (XonePackageManager.getInstalledApps((ContextWrapper) context, context.getPackageName(), XoneReplicator.class.getName())) {
                // Boot is tagged "boot". Screen-on and the is-alive action pass their own action
                // string as source, the start command passes START_REPLICA, and any other action
                // starts nothing. A null action throws on equals and ends in the catch below, so
                // nothing starts.
                if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    Log.d("XONERPL", "Boot completed.");
                    StartReplica(context, "boot");
                } else if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (intent.getAction().equals(MODULES_ISALIVE)) {
                        StartReplica(context, intent.getAction());
                        RplLogger.LogInfo(" *** RPL: Proceso ejecutandose correctamente.");
                    } else if (intent.getAction().equals(START_REPLICA)) {
                        StartReplica(context, START_REPLICA);
                    }
                } else {
                    StartReplica(context, intent.getAction());
                    RplLogger.LogInfo(" *** RPL: Proceso ejecutandose correctamente.");
                }
            } else if (intent.getAction().equals("com.pelvera.replicator.widget")) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * peekService returns a binder only for a service that is already bound. A service that is
     * started but not bound gives null here, asInterface turns that into null, and the else branch
     * logs instead of replicating.
     */
    private void forceReplica(Context context) {
        try {
            Intent i = new Intent();
            i.setClassName(context.getPackageName(), "com.pelvera.replicator.ReplicatorIntentService");
            IReplicaRemoteService svc = IReplicaRemoteService.Stub.asInterface(peekService(context, i));
            if (svc != null) {
                svc.ForceReplica();
            } else {
                System.out.println(" +++ Replicator: Service not IBinder.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isReplicatorServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the result does not depend on list
        // truncation; a match is by the full class name of ReplicatorIntentService.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < services.size(); i++) {
            if (ReplicatorIntentService.class.getName().equals(services.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
