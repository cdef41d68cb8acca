/*
 * Runs one shared replicator worker (RplTask) in the background, holding a partial wake lock while
 * it runs and passing it data-connection and battery events. Start requests come from onStart,
 * from startReplicator via an explicit intent, or from the binder stub's ForceReplica when no
 * worker exists yet, and all of them go through startService. startService runs under a static
 * lock: it creates the wake lock once, gets the worker, nudges it if it is running, or else waits
 * for an old thread and starts it, then registers the receivers once. onDestroy undoes the
 * registrations and releases the lock. The worker and the wake lock are static, so every instance
 * of the service shares them.
 */
package com.pelvera.replicator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvera.replicator.globals.IRplUiController;
import com.pelvera.replicator.interfaces.IReplicaRemoteService;

public class ReplicatorService extends Service implements IRplUiController {

    /**
     * Static worker shared by every service instance; it is null until startService first succeeds
     * in getting it, so the stub and receivers check it before use.
     */
    private static RplTask m_replicator = null;
    /**
     * Created once inside startService and not reference counted, so a single release undoes
     * however many acquires came before it.
     */
    private static PowerManager.WakeLock mStartingService = null;
    public static final String LOGTAG = "ReplicatorService";
    /**
     * Guards wake lock creation and the whole start and shutdown sequences, so they never run at
     * the same time.
     */
    private static final Object mStartingServiceSync = new Object();

    /**
     * A null receiver or listener field means it was never registered; onDestroy relies on this to
     * skip it.
     */
    private BroadcastReceiver _telephonyReceiver = null;
    private BroadcastReceiver _batteryReceiver = null;
    private PhoneStateListener _listener = null;

    // 5 minutes between alarms
    private static final long UPDATE_INTERVAL = 1000 * 60 * 5;

    /**
     * Delay and repeat period for createScheduledTask's alarm; onCreate sets it to
     * UPDATE_INTERVAL, 1000 * 60 * 5 = 300000 ms.
     */
    private long _realinterval;

    /**
     * Single binder object returned by onBind; getSendOperations, getRecOperations and getCounter
     * return 0 whatever the worker's state.
     */
    private IReplicaRemoteService.Stub myRemoteServiceStub = new IReplicaRemoteService.Stub() {

        @Override
        public int getSendOperations() throws RemoteException {

            return 0;
        }

        @Override
        public int getRecOperations() throws RemoteException {

            return 0;
        }

        @Override
        public int getCounter() throws RemoteException {

            return 0;
        }

        @Override
        public void ForceReplica() throws RemoteException {

            // Runs on a new thread so the binder call returns at once, because startService can
            // block for up to 60 seconds in its wait loop.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (m_replicator != null) {
                        m_replicator.forceReplica();
                    } else {
                        // With no worker yet, the start sequence is what creates one through
                        // RplTask.getInstance.
                        startService();
                    }
                }
            }).start();

        }

        @Override
        public int[] getRecords(String appName) throws RemoteException {

            // {0, 0} is the answer when no worker exists; otherwise the worker's array is returned
            // as it is.
            int retVal[] = new int[] {0, 0};

            if (m_replicator != null) {

                retVal = m_replicator.getRecordsCount(appName);
            }

            return retVal;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(this.getClass().getSimpleName(), "onBind()");

        return myRemoteServiceStub;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        RplLogger.LogInfo(" *** RPLService: OnCreated.");

        _realinterval = UPDATE_INTERVAL;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);

        RplLogger.LogInfo(" *** RPLService: Starting Service.");

        // onStart runs on every start request, so startService has to cope with repeated calls:
        // the wake lock and receivers are built only once, and a live worker is forced rather than
        // started again.
        startService();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        RplLogger.LogInfo(" *** RPLService: Destroying Service.");

        // One try covers every step, so an exception in one unregister skips the steps after it,
        // including the wake lock release.
        try {

            if (_telephonyReceiver != null) {

                unregisterReceiver(_telephonyReceiver);
            }

            if (_batteryReceiver != null) {

                unregisterReceiver(_batteryReceiver);
            }

            // LISTEN_NONE stops the telephony service from calling the listener.
            if (_listener != null) {

                ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(_listener, PhoneStateListener.LISTEN_NONE);
            }

            if (mStartingService != null) {

                mStartingService.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startService() {

        // Callers from onStart and from ForceReplica threads are serialized here, and one call can
        // hold the lock through the full 60-second wait below.
        synchronized (mStartingServiceSync) {

            if (mStartingService == null) {

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReplicatorService");

                mStartingService.setReferenceCounted(false);
            }

            boolean bRunning = false;

            try {

                m_replicator = RplTask.getInstance(this);

                // A running worker is only nudged: it is neither waited for nor started below, but
                // this instance still registers its receivers.
                if (m_replicator.isAlive() && (!m_replicator.isInterrupted())) {

                    m_replicator.forceReplica();

                    bRunning = true;
                }

            } catch (Exception e2) {

                // If getInstance throws, m_replicator keeps its previous value, which may be null,
                // and bRunning stays false; the next block then fails inside its own try and is
                // logged as ERROR.
                RplLogger.LogInfo(" *** RPLService: " + e2.getMessage());

            }

            // Counts one-second sleeps. The loop runs only while a worker is alive but not counted
            // as running (it is interrupted), and it ends after 60 passes, about 60 s, whether or
            // not that thread has stopped.
            int nCount = 0;

            try {

                // Wait up to 60 seconds for a previous replicator thread to finish
                while (!bRunning && m_replicator.isAlive() && nCount < 60) {

                    try {

                        // An interrupted sleep is ignored; the pass still counts toward the 60.
                        Thread.sleep(1000);

                    } catch (Exception e) {
                    }

                    Thread.yield();

                    nCount++;
                }

                if (!bRunning) {

                    // Acquired with no timeout, so it stays held until shutdownService or onDestroy
                    // releases it.
                    mStartingService.acquire();

                    RplLogger.LogInfo(" *** RPLService: " + "Iniciando el Thread de replica.");

                    m_replicator.start();
                }

            } catch (Exception e3) {

                RplLogger.LogInfo(" *** RPLService: ERROR=" + e3.getMessage());
            }

            try {

                // The receiver fields belong to the instance, so a new service instance created
                // after onDestroy registers them again.
                if (_telephonyReceiver == null) {

                    _telephonyReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // The PhoneStateListener is built on the first
                            // ACTION_PHONE_STATE_CHANGED broadcast rather than at registration,
                            // and only once, since later broadcasts find _listener set.
                            if (_listener == null) {

                                RplLogger.LogInfo(" *** RPLService: Creating Telephony Listener.");

                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                                _listener = new PhoneStateListener() {
                                    @Override
                                    public void onDataConnectionStateChanged(int state) {

                                        if (m_replicator != null) {

                                            switch (state) {
                                                case TelephonyManager.DATA_CONNECTED:
                                                    RplLogger.LogInfo(" *** RPLService: Data Connected.");
                                                    // Forces a cycle only for a live, uninterrupted
                                                    // worker that reports isNotPhysicalConnection(); a
                                                    // worker with a connection only logs.
                                                    if (m_replicator.isAlive() && (!m_replicator.isInterrupted())
                                                            && m_replicator.isNotPhysicalConnection()) {
                                                        RplLogger.LogInfo(" *** RPLService: Start Replicator by Data Connected.");
                                                        m_replicator.forceReplica();
                                                    } else if (!m_replicator.isNotPhysicalConnection()) {
                                                        RplLogger.LogInfo(" *** RPLService: Fisical Connection is correct.");
                                                    } else {
                                                        // Reached when the worker is dead or interrupted
                                                        // while isNotPhysicalConnection() still reports
                                                        // true.
                                                        RplLogger.LogInfo(" *** RPLService: Replicator is not ready.");
                                                    }

                                                    break;
                                                // Both states only log; the worker is not told about
                                                // losing data.
                                                case TelephonyManager.DATA_DISCONNECTED:
                                                case TelephonyManager.DATA_SUSPENDED:
                                                    RplLogger.LogInfo(" *** RPLService: Data Disconnect.");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                };

                                telephonyManager.listen(_listener,
                                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                            }
                        }
                    };

                    IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

                    registerReceiver(_telephonyReceiver, intentFilter);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                if (_batteryReceiver == null) {

                    _batteryReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // Fields missing from the intent are stored as -1; a charge percentage
                            // comes from level and scale, for example level 45 with scale 100 is
                            // 45%.
                            if (m_replicator != null) {

                                m_replicator.BatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                m_replicator.BatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                m_replicator.BatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                                m_replicator.BatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                            }
                        }
                    };

                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                    // current battery state at once instead of waiting for the next change.
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                    registerReceiver(_batteryReceiver, intentFilter);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the worker to stop its replica work and leave its main loop, then gives it about one
     * second without joining it.
     */
    private void stopReplicatorThread() {

        try {

            if (m_replicator != null && m_replicator.isAlive()) {

                m_replicator.stopReplica();

                m_replicator.doInterruptMainLoop();

                Thread.sleep(1000);
                Thread.yield();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Works only once the wake lock exists. The order is stop the worker, stop the service, then
     * release the lock, so the device stays awake while the worker is being stopped.
     */
    private void shutdownService() {

        synchronized (mStartingServiceSync) {

            if (mStartingService != null) {

                stopReplicatorThread();
                stopSelf();
                mStartingService.release();
            }
        }
    }

    @Override
    public void startReplicator() {

        // An explicit intent naming this class, so the request reaches this service's onStart and
        // from there startService.
        Intent svc = new Intent();

        svc.setClassName(this.getPackageName(), this.getClass().getName());
        svc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startService(svc);
    }

    /**
     * The ELAPSED_REALTIME_WAKEUP alarm first fires _realinterval ms from now, then repeats about
     * every 300000 ms; the timing is inexact and can wake the device. Each firing is a start
     * request for this service.
     */
    private void createScheduledTask(Context context) {

        AlarmManager mgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        Intent i = new Intent(context, ReplicatorService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with the same intent matches any earlier PendingIntent for this service,
        // so the system treats them as one alarm target.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + _realinterval,
                _realinterval, pi);
    }
}
