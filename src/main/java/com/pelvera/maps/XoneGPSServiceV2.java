/*
 * A background Android service that collects fused location fixes from Google Play services and
 * serves them to local clients over a loopback TCP socket. onStartCommand reads a node name, an
 * interval and a flag from the start intent, and checkGPSStatus then either keeps prompting for
 * the GPS provider or calls initService. initService builds the API client and location request
 * and opens a data listener on port 4242 and a stop listener on port 4244. Fixes from onConnected
 * and onLocationChanged go through addLocationToList into two parallel lists, which can also
 * launch a node action task. A client that sends "xonegpssocket" and then "get" receives the
 * stored history as XML, which empties it.
 */
package com.pelvera.maps;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.tracking.GPSUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.StringUtils;

/**
 * Acts as its own Play services connection callback and fused location listener, so this one
 * instance receives both connection events and each new fix.
 */
public class XoneGPSServiceV2 extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		com.google.android.gms.location.LocationListener {

	/**
	 * Attribute names written as the N value of each <F N='..' V='..' /> element in the XML reply.
	 */
	private static final String HGPS_FIELD = "HGPS";
	private static final String PROVIDER_FIELD = "FUENTE";
	private static final String FGPS_FIELD = "FGPS";
	private static final String VELOCIDAD_FIELD = "VELOCIDAD";
	private static final String RUMBO_FIELD = "RUMBO";
	private static final String ALTITUD_FIELD = "ALTITUD";
	private static final String LONGITUD_FIELD = "LONGITUD";
	private static final String LATITUD_FIELD = "LATITUD";
	private static final String PRECISION_FIELD = "PRECISION";
	/**
	 * Used for every numeric field of the placeholder reply that is sent when no fix is stored.
	 */
	private static final String CERO_VALUE = "0";
	private static final String STATUS_FIELD = "STATUS";
	private static final String SATELITES_FIELD = "SATELITES";
	private static final String ID_FIELD = "ID";
	/**
	 * Message code handled by WeakHandler, which rebuilds the location request and restarts
	 * updates on the handler's thread.
	 */
	protected static final int INIT_PROVIDER = 100; //MSG HANDLES INIT

	/**
	 * Extra keys read in onStartCommand; a key that is missing yields null, 0 or 0 from the Bundle
	 * getters.
	 */
	public static final String CALLBACK_NODENAME_KEY = "callbackNodename";
	public static final String INTERVAL_KEY = "GPSInterval";
	public static final String FLAG_KEY = "GPSFlag";
	/**
	 * A fix within this distance of the newest stored fix from the same provider is stored as a
	 * copy of that older position with the new time. For example, 2.5 m gives a copy and 4 m
	 * stores the new fix.
	 */
	private static final float METERS_VALID = 3;//Metros mas cerca para otener location

	/**
	 * Created when Android constructs the service on the main thread, so anything posted here
	 * leaves the socket threads and runs on the main thread.
	 */
	public Handler handler = new WeakHandler<XoneGPSServiceV2>(this);
    
	static class WeakHandler<T extends XoneGPSServiceV2> extends WeakReferenceHandler<T> {
		public WeakHandler(T reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(T reference, Message msg) {
			// Only INIT_PROVIDER is acted on, and any other code is ignored.
			switch(msg.what) {
			  case INIT_PROVIDER:
					reference.createLocationRequest();
					startLocationUpdates(reference);
					break;
			}
		}
	}

	/**
	 * Puerto por defecto.
	 */
	private static final int SERVER_PORT = 4242;
	/**
	 * Puerto para detener el servicio.
	 */
	private static final int SERVER_STOP_PORT = 4244;
	/**
	 * True blocks checkGPSStatus and node actions. The stop port, a failed connection, flag 2
	 * after one action and onDestroy set it, and each start clears it.
	 */
	private Boolean _locationStop;
	/**
	 * The lists are trimmed when they reach this size, so at most four positions remain after each
	 * add: four, plus one, gives five, and the oldest is removed, leaving four.
	 */
	private static final int LOCATIONS_DEEP = 5;
	/**
	 * Static, so it is shared with the static client. It is set after a successful request and
	 * cleared when a client is built or updates stop, and onConnected requests updates only while
	 * it is false.
	 */
	private static boolean mRequestingLocationUpdates = false;
	/**
	 * Count of satellites used in the last fix, updated only after a client sends "startex", and
	 * written into every record.
	 */
	private int _nSatellite;
	/**
	 * Update interval from the start extras. The fastest interval is half of it.
	 */
	private long mInterval;
	private boolean _noGPSFound; //NO GPS
	private boolean _noGooglePlayInstalled;
	/**
	 * 2 selects low power and a single node action per start, 1 selects balanced accuracy, and any
	 * other value selects high accuracy.
	 */
	private int mFlag;
	protected int _SearchCounter;
	/**
	 * Static client and request outlive a single instance until onDestroy or stopLocationUpdates
	 * sets them to null.
	 */
	private static GoogleApiClient mGoogleApiClient; 
	private static LocationRequest mLocationRequest;

	private GpsStatus.Listener _gpsListener = null;

	/**
	 * Socket
	 */
	private ServerSocket _ServerSocket;
	/**
	 * Socket para poder detener el servicio
	 */
	private ServerSocket _ServerStopSocket;
	/**
	 * Hilo principal del servicio
	 */
	private Thread _thread;
	/**
	 * Hilo para poder detener el servicio.
	 */
	private Thread _threadStop;
	/**
	 * Numero maximo de tareas que podemos tener escuchando
	 */
	private static final int totalNumberOfTasks = 5;
	/**
	 * Pool de hilos que atiende las conexiones
	 */
	private ThreadPoolExecutor _threadPool;

	/**
	 * Parallel lists in which index i of both lists describes the same fix. _lastPositions is also
	 * the lock that writers and socket readers share.
	 */
	private CopyOnWriteArrayList<Location> _lastPositions;
	private CopyOnWriteArrayList<String> _lastProvider;
	/**
	 * Callback node name from the extras. While it is empty, no node action runs.
	 */
	private String mNodeName;
	/**
	 * A new node action starts only while this is zero or below. It is incremented before each
	 * task, and the task receives it.
	 */
	private AtomicInteger _counter;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Enters the foreground first when the static flag is set. When Play services does not report
	 * SUCCESS, it shows the error notification, marks the service stopped and never fetches the
	 * system managers, and onStartCommand then returns early.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (isForegroundService()) {
			startGPSForeground();
		}
		this._nSatellite = 0;
		this._SearchCounter = 0;

		_lastPositions = new CopyOnWriteArrayList<Location>();
		_lastProvider = new CopyOnWriteArrayList<String>();
		_counter = new AtomicInteger();

		/**
		 * Vemos si tenemos Google Play.
		 */
		int googlePlayStatus = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this.getBaseContext());
		// True means Play services reported SUCCESS, meaning they are available.
		_noGooglePlayInstalled = googlePlayStatus == ConnectionResult.SUCCESS ? true
				: false;

		if (_noGooglePlayInstalled == false) {
			GooglePlayServicesUtil.showErrorNotification(
					10, this.getBaseContext());
			_locationStop = true;
		} else {
			// Si tenemos Google Play seguimos para conseguir la localizacion.
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			_locationStop = false;
		}
	}

	/**
	 * Guarded by _thread, so the client, the request, both sockets and both threads are set up
	 * once per instance, even though each start that finds GPS enabled calls this.
	 */
	private void initService() {
		if (_thread == null) {
			buildGoogleApiClient();
			createLocationRequest();
			try {
				// getByName(null) gives the loopback address, so only local clients can connect.
				// The backlog is 50.
				_ServerSocket = new ServerSocket(SERVER_PORT, 50, InetAddress.getByName(null));

				BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
						totalNumberOfTasks);

				// Three core threads, up to five threads in total and five queued tasks, so up to
				// ten connections can be in flight before execute rejects one.
				_threadPool = new ThreadPoolExecutor(3, totalNumberOfTasks, 10,
						TimeUnit.SECONDS, workQueue);

				_thread = new Thread(new Runnable() {

					private void SendMessage(int what,
							String sText) {//MANDAMOS MENSAJE A HANDLER DEL MAIN THREAD

						if (handler != null) {
							Message msg = handler.obtainMessage();

							msg.what = what;

							if (TextUtils.isEmpty(sText)) {
								Bundle b = new Bundle();
								b.putString("msg", sText);
								msg.setData(b);
							}

							handler.sendMessage(msg);
						}

					}

					@Override
					public void run() {
						
							try {
								while (true) {
								// Blocks until a client connects. If the service was stopped, the
								// first new client sends INIT_PROVIDER to restart updates.
								Socket so = _ServerSocket.accept();
		
								if (_locationStop)
									SendMessage(INIT_PROVIDER, null);
		
								// When the last check found the GPS provider disabled, the client
								// and request are rebuilt on the main thread. buildGoogleApiClient
								// does nothing while a client already exists.
								if (_noGPSFound) { //NO GPS request again to get it
									handler.post(new Runnable() {
	
										@Override
										public void run() {
											buildGoogleApiClient();
											createLocationRequest();
											startLocationUpdates(XoneGPSServiceV2.this);
										}
									});
		
								}
								// A rejected connection, with the pool and queue both full, is
								// closed immediately.
								try {
									_threadPool.execute(new socketThread(so));
								} catch (RejectedExecutionException rex) {
									Utils.closeSafely(so);
								}
							}
							} catch (Exception ex) {
								// The accept loop ends only here, for example when onDestroy
								// closes the server socket and accept throws.
								ex.printStackTrace();
							}
					}
				});

				_thread.start();

				// /////////////////////////////////////////////////////////////////
				// Socket para detener el servicio.
				_ServerStopSocket = new ServerSocket(SERVER_STOP_PORT, 50, InetAddress.getByName(null));

				// Any connection to the stop port stops location updates. The socket is closed
				// after the updates are removed.
				_threadStop = new Thread(new Runnable() {
					@Override
					public void run() {

						try {
							while (true) {
								Socket so = _ServerStopSocket.accept();
								if (so.isConnected()) {
									// Set first so that node actions and the next data client see
									// the stopped state.
									_locationStop = true;


									// Polls every 50 ms until no pool thread is active, so replies
									// in progress finish before updates are removed.
									int n = _threadPool.getActiveCount();
									while (n > 0) {
										try {
											Thread.sleep(50);
											n = _threadPool.getActiveCount();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										Thread.yield();
									}

									// Removal runs on the main thread through the handler.
									handler.post(new Runnable() {

										@Override
										public void run() {
											stopLocationUpdates();
										}
									});
									so.close();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				_threadStop.start();
				// ///////////////////////////////////////////////////////////////
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Scans from newest to oldest and returns the first stored fix whose provider equals loc's.
	 * With providers [gps, fused, gps] and loc from fused, it returns index 1. It returns null for
	 * an empty list, for no match, or when an exception is thrown.
	 */
	private Location getLastLocationFromProvider(Location loc) {
		try {
			if (_lastPositions == null || _lastPositions.size() == 0)
				return null;
			else {
				for (int i = _lastPositions.size() - 1; i >= 0; i--) {
					if (_lastPositions == null)
						return null;

					if (_lastPositions.get(i) == null)
						continue;

					if (_lastPositions.get(i).getProvider() == null)
						continue;

					if (_lastPositions.get(i).getProvider()
							.equals(loc.getProvider()))
						return _lastPositions.get(i);
				}
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private void copyLocation(Location loc, Location src) {
	}

	/**
	 * Ignores null fixes and fixes without a provider. It holds the list lock so that both
	 * parallel lists change together and stay aligned with the socket readers.
	 */
	private void addLocationToList(Location loc, boolean isFromConnect) {
		try {
			if (loc != null) {
				if (!TextUtils.isEmpty(loc.getProvider())) {
					synchronized (_lastPositions) {
						// recogemos la ultima posicion del mismo provider
						Location lastLoc = getLastLocationFromProvider(loc);

						if (lastLoc != null) { // Si la tenemos
							if (lastLoc.distanceTo(loc) > METERS_VALID) { //metros permitidos
								_lastPositions.add(loc); // lo anade
								_lastProvider.add(loc.getProvider());// lo anade
							} else {
								// Keeps the older coordinates but takes the new time, so small
								// jitter does not move the stored position while the time stays
								// current.
								Location copy = new Location(lastLoc);
								copy.setTime(loc.getTime());
								_lastPositions.add(copy);// anade un copia para preservar la hora
								_lastProvider.add(copy.getProvider());// lo anade
							}
						} else {
							_lastPositions.add(loc); // lo anade
							_lastProvider.add(loc.getProvider());// lo anade
						}

						// Drops the oldest entry from both lists together to keep their indexes
						// paired.
						if (_lastPositions.size() == LOCATIONS_DEEP) {
							_lastPositions.remove(0);// remove last element
														// of more old
							_lastProvider.remove(0);// remove last element
													// of more old
						}

						// Runs after every stored fix, still inside the lock.
						doExecuteNodeAction();
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Needs a node name, a running state and no task in flight. With flag 2, the stopped state is
	 * set before launching, so one action runs per start, and it is cleared again if a script is
	 * executing so that the next fix retries. Early returns inside the try still reach the finally
	 * block.
	 */
	private void doExecuteNodeAction() {

		if (!TextUtils.isEmpty(mNodeName)
				&& _locationStop == false
				&& _counter.get() <= 0) {

			if (this.mFlag == 2)
				_locationStop = true;

			IXoneAndroidApp oApp = null;

			if (getApplication() instanceof IXoneAndroidApp) {
				oApp = (IXoneAndroidApp) this.getApplication();
			}

			if (oApp.appData() != null) {
				try {
					if (oApp.appData().getCurrentCompany() == null)
						return;

					if (oApp.appData() == null)
						return;

					if (oApp.appData().IsScriptExecute()) {
						if (this.mFlag == 2)
							_locationStop = false;
						return;
					}

					if (oApp.appData() == null)
						return;

					if (oApp.appData().getCurrentCompany() == null)
						return;

					_counter.incrementAndGet();

					ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(
							oApp, null, oApp.appData().getCurrentCompany(),
							null, mNodeName, _counter);
					// On API 11 and later, the serial executor runs the queued node tasks one at a
					// time.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
						theTask.execute(true);
					}

				} catch (Exception ex) {
					// Shows the app's error description when there is one, and otherwise the
					// exception message, in a message box.
					ex.printStackTrace();
					try {
						if (oApp.appData() != null)
							if (oApp.appData().getError() != null) {
								if (!TextUtils.isEmpty(oApp.appData()
										.getError().getDescription()))
									oApp.ShowMessageBox(
											0,
											"Maintenance Error",
											oApp.appData().getError()
													.getDescription(),
											"##DEFAULT##", null, 1);
								else if (!TextUtils.isEmpty(ex.getMessage()))
									oApp.ShowMessageBox(0,
											"Maintenance Error",
											ex.getMessage(), "##DEFAULT##",
											null, 1);
							} else if (!TextUtils.isEmpty(ex.getMessage()))
									oApp.ShowMessageBox(0,
											"Maintenance Error",
											ex.getMessage(), "##DEFAULT##",
											null, 1);
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				} finally {
					// Clears the app's busy flag whether or not the task was launched.
					if (oApp.appData() != null)
						oApp.appData().setisbusy(false);
				}
			}
		}

	}

	/**
	 * Class that represents a connection to a port.
	 */
	public class socketThread implements Runnable {

		/**
		 * Socket of one accepted client. run closes it when it finishes.
		 */
		private Socket _socket;

		public socketThread(Socket s) {
			this._socket = s;
		}

		/**
		 * Appends <F N='name' V='value' />; for example, ("ID","0") gives <F N='ID' V='0' />.
		 * Values are inserted as given.
		 */
		private void addField(StringBuilder bld, String name, String Value) {
			if (bld != null) {
				bld.append("<F ");
				bld.append("N='");
				bld.append(name);
				bld.append("' ");
				bld.append("V='");
				bld.append(Value);
				bld.append("' ");
				bld.append("/>");
			}
		}

		/**
		 * Writes one <R> record per stored fix, from newest to oldest, with ID set to its index,
		 * and removes each fix from both lists, so one "get" drains the history. Closing the
		 * writer closes the socket's stream, and with it the socket.
		 */
		private void writeGPSToSocket(BufferedWriter buff) throws IOException {
			StringBuilder build = new StringBuilder();
			build.append("<xml>"); // StartXML Tag
			// /////////////////////////////////////////////////////////////////////////////////////////
			synchronized (_lastPositions) {//sacamos la lista con todas las local
				
				// Going downward means that removing index nPos never shifts entries not yet
				// visited.
				int nPos = _lastPositions.size() - 1; //se recorre desde la ultima posicion
				
				for (; nPos >= 0; nPos--) {
					try {
						Location loc = _lastPositions.get(nPos); //obtenemos la localizacion del array
						build.append("<R>"); //se inicia un record de gps
						addField(build,ID_FIELD,String.valueOf(nPos));
						addField(build, LATITUD_FIELD,String.valueOf(loc.getLatitude()));
						addField(build, LONGITUD_FIELD,String.valueOf(loc.getLongitude()));
						addField(build, ALTITUD_FIELD,String.valueOf(loc.getAltitude()));
						addField(build, PRECISION_FIELD,String.valueOf(loc.getAccuracy()));
						addField(build, RUMBO_FIELD,String.valueOf(loc.getBearing()));
						addField(build, VELOCIDAD_FIELD,String.valueOf(loc.getSpeed()));
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTimeInMillis(loc.getTime());//Asignamos hora de la localizacion
						// FGPS uses a fixed yyyy-MM-dd HH:mm:ss pattern in the default time zone,
						// while HGPS uses the device's time format.
						SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String sDate = dt.format(cal.getTime());
						addField(build, FGPS_FIELD, sDate);
						addField(build,HGPS_FIELD,DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime()));
						// STATUS 1 marks a real fix, while the placeholder reply uses 0.
						addField(build,STATUS_FIELD,"1");
						addField(build,SATELITES_FIELD,StringUtils.SafeToString(Integer.valueOf(_nSatellite)));
						// The provider comes from the paired index when the list is long enough,
						// and is empty otherwise.
						if (_lastProvider != null) {//Si no esta como marcado se hace vacio
							if (_lastProvider.size() > nPos) {
								addField(build, PROVIDER_FIELD, _lastProvider.get(nPos));
								_lastProvider.remove(nPos);
							} else {
								addField(build, PROVIDER_FIELD, "");
							}
						} else {
							addField(build, PROVIDER_FIELD, "");
						}

						build.append("</R>");
						
						_lastPositions.remove(nPos);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
			build.append("</xml>"); // EndXML Tag

			buff.write(build.toString());
			buff.flush();
			buff.close();
		}

		/**
		 * Sends a single record with zero coordinates, the current time, STATUS 0 and zero
		 * satellites, without ID or provider fields.
		 */
		private void writeFailedGPSToSocket(BufferedWriter buff)
				throws IOException {
			StringBuilder build = new StringBuilder();
			build.append("<xml>"); // StartXML Tag
			build.append("<R>");

			addField(build,LATITUD_FIELD, CERO_VALUE);
			addField(build,LONGITUD_FIELD, CERO_VALUE);
			addField(build,ALTITUD_FIELD, CERO_VALUE);
			addField(build,RUMBO_FIELD, CERO_VALUE);
			addField(build,VELOCIDAD_FIELD, CERO_VALUE);
			addField(build,PRECISION_FIELD, CERO_VALUE);
			
			GregorianCalendar cal = new GregorianCalendar();
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sDate = dt.format(cal.getTime());
			addField(build,FGPS_FIELD, sDate);
			addField(build,HGPS_FIELD,DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime()));
			addField(build,STATUS_FIELD,CERO_VALUE);
			addField(build,SATELITES_FIELD,CERO_VALUE);
			build.append("</R>");
			
			build.append("</xml>"); // EndXML Tag

			buff.write(build.toString());
			buff.flush();
			buff.close();
		}

		/**
		 * Protocol: the first line must equal "xonegpssocket", and the second line is "get" for a
		 * reply or "startex" to start satellite counting. Any other first line gets no reply.
		 */
		@Override
		public void run() {

			if (_socket == null || _socket.isClosed())
				return;

			try {

				// Closing the reader closes the socket, so the next pass throws and the finally
				// block ends the connection. Each connection therefore serves one request.
				while (_socket.isConnected()) {
					String lpass = "";

					BufferedReader buff = new BufferedReader(
							new InputStreamReader(_socket.getInputStream()));
					BufferedWriter buff2 = new BufferedWriter(
							new OutputStreamWriter(_socket.getOutputStream()));

					lpass = buff.readLine();

					if (TextUtils.equals("xonegpssocket", lpass)) {
						String sCommand = buff.readLine();
						if (TextUtils.equals(sCommand, "get")) {
							if (_lastPositions.size() == 0) {
								writeFailedGPSToSocket(buff2);
							} else {
								writeGPSToSocket(buff2);
							}

						} else if (TextUtils.equals(sCommand, "startex")) {
							// Registers the satellite listener. No reply is written for this
							// command.
							addGpsListener();
						}
						buff.close();

					} else {
						buff.close();
					}

					// Try to sleep the Thread so doesn't consume all machine
					// resource's.
					Thread.sleep(100);
					// Pauses 100 ms between passes so the loop does not spin.
					Thread.yield();

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				Utils.closeSafely(_socket);
			}
		}
	}

	/**
	 * Synchronized, and it builds only while the static client is null. connect is asynchronous,
	 * and onConnected follows. The flag is reset so that onConnected requests updates for the new
	 * client.
	 */
	protected synchronized void buildGoogleApiClient() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(LocationServices.API)
					.build();
			mGoogleApiClient.connect();
			mRequestingLocationUpdates = false;
	
		}
	}

	/**
	 * Reuses the static request when present. An interval of 10000 ms gives a fastest interval of
	 * 5000 ms, and an interval of 0 gives 0 for both.
	 */
	protected void createLocationRequest() {
		if(mLocationRequest == null){	
			mLocationRequest = LocationRequest.create();
		} 
		mLocationRequest.setInterval(mInterval);
		mLocationRequest.setFastestInterval(mInterval / 2); //la mitad del intervalo
		if (mFlag == 2) {

			mLocationRequest
					.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		} else if (mFlag == 1) {
			mLocationRequest
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		} else {
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}
	
	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	protected static void startLocationUpdates(LocationListener listener) {
		// Static, so WeakHandler can call it with the service as listener. Any exception, such as
		// one from a client not yet connected, is printed and leaves the flag as it was.
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, listener);
			mRequestingLocationUpdates = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes location updates from the FusedLocationApi.
	 */
	protected void stopLocationUpdates() {
		// Setting the request to null makes the next createLocationRequest build a fresh one. The
		// finally block clears the flag and any pending GPS recheck even when removal throws.
		try {
			if(mGoogleApiClient != null)
				LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
			mLocationRequest = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mRequestingLocationUpdates = false;
			removeCallbacks();
		}
	}
	
	/**
	 * A single static recheck runnable, so removeCallbacks can cancel the pending check.
	 */
	private static Runnable mGPSStatusRunnable = null;
	private LocationManager mLocationManager;

	private ActivityManager mActivityManager;

	/**
	 * When the GPS provider is off, it opens the settings screen on the main thread and rechecks
	 * every 15 seconds until the provider is enabled or the service is stopped. Once the provider
	 * is on, it cancels the recheck and sets up the service.
	 */
	private void checkGPSStatus() {
		if (_locationStop)
			return;

		// Ver si esta activado, si no sacar que hay que activarlo.

		_noGPSFound = !mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (_noGPSFound) {
			handler.post(new Runnable() {
				@Override
				public void run() {	
					showLocationSourceSettingsActivity();
				}
			});

			if (mGPSStatusRunnable == null) {
				mGPSStatusRunnable = new Runnable() {
					@Override
					public void run() {
						checkGPSStatus();
					}
				};
			}
			handler.postDelayed(mGPSStatusRunnable, 15000);

		} else {
			removeCallbacks();
			initService();
		}

	}

    /**
     * Also sets the runnable to null, so the next disabled check creates a new one.
     */
    private void removeCallbacks() {
		try {
			if (mGPSStatusRunnable != null) {
				handler.removeCallbacks(mGPSStatusRunnable);
			}

			mGPSStatusRunnable = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ignores the start when Play services is unavailable. Without extras, the previous node name,
	 * interval and flag are kept.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (!_noGooglePlayInstalled) {
			return super.onStartCommand(intent, flags, startId);
		}

		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();

			mNodeName = extras.getString(CALLBACK_NODENAME_KEY);
			mInterval = extras.getLong(INTERVAL_KEY);
			mFlag = extras.getInt(FLAG_KEY);
		}

		// Cleared on each start, so a start after the stop port was used resumes delivery.
		_locationStop = false;

		// Cancels a recheck left from an earlier start before checking again.
		removeCallbacks();

		checkGPSStatus();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Stores the last known fix first. A null result is ignored by addLocationToList.
		try {
			Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			addLocationToList(mLastLocation,true);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
		
		if (!mRequestingLocationUpdates) {
			startLocationUpdates(this);
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Marks the service stopped, so the next data client sends INIT_PROVIDER.
		_locationStop = true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onLocationChanged(Location location) {
		addLocationToList(location,false);

	}

	/**
	 * True when at least one activity resolves the action with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action); // android.settings.LOCATION_SOURCE_SETTINGS
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	private void showLocationSourceSettingsActivity() {

		// Does nothing while the location sources window is already showing, which avoids stacking
		// it on each recheck.
		if (GPSUtils.isLocationSourcesWindowVisible(mActivityManager) == true)
			return;

		Intent mIntent = null;

		try {
			// Api Level 14
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				if (isIntentAvailable(getApplicationContext(),
						Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
					mIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Falls back to the setup wizard security setting only when the system setting of that
		// name exists, and otherwise to the security settings.
		if (mIntent == null) {
			try {
				Settings.System.getInt(getContentResolver(),
						"android.settings.SECURITY_SETTINGS_SETUPWIZARD");
				mIntent = new Intent(
						"android.settings.SECURITY_SETTINGS_SETUPWIZARD");
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (mIntent == null) {
			mIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}

		// Starting an activity from a service requires a new task.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mIntent);

	}

	private void addGpsListener() {
		try {
			// Registered once. On each satellite status event, it recounts from zero the
			// satellites used in the fix.
			if (_gpsListener == null) {
				_gpsListener = new GpsStatus.Listener() {

					@Override
					public void onGpsStatusChanged(int event) {
						if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
							try {
								GpsStatus status = mLocationManager.getGpsStatus(null);
								Iterable<GpsSatellite> sats = status.getSatellites();

								// Check number of satellites in list to determine fix state
								Iterator<GpsSatellite> itr = sats.iterator();
								_nSatellite = 0;
								while(itr.hasNext()) {
									GpsSatellite gpsSatellite = itr.next();
									if(gpsSatellite.usedInFix()) {
										_nSatellite++;
									}

								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				};

				mLocationManager.addGpsStatusListener(_gpsListener);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDestroy() {
		// Interrupting the threads does not end a blocked accept, but closing the server sockets
		// makes accept throw, which ends both loops.
		super.onDestroy();
		
		removeCallbacks();

		if (_thread != null) {
			if (_thread.isAlive())
				_thread.interrupt();
		}
		_thread = null;

		if (_threadStop != null) {
			if (_threadStop.isAlive())
				_threadStop.interrupt();
		}
		_threadStop = null;

		try {

			if (_threadPool != null)
				_threadPool.shutdownNow();
			_threadPool = null;

			if (_ServerStopSocket != null)
				_ServerStopSocket.close();
			_ServerStopSocket = null;

			if (_ServerSocket != null)
				_ServerSocket.close();
			_ServerSocket = null;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Stops the service and removes the listeners. It then disconnects and sets the static
		// client to null, so the next instance builds its own.
		this._locationStop = true;
		//abort connections
		cleanAllLocationListener(); 
		stopLocationUpdates();
		
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect(); 
		mGoogleApiClient = null;

		if (isForegroundService()) {
			stopGPSForeground();
		}
	}

	private void cleanAllLocationListener() {
		try {

			if (_gpsListener != null) {
				mLocationManager.removeGpsStatusListener(_gpsListener);
				_gpsListener = null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// /////////////////////////////////////Notificacion
	// Foreground//////////////////////////////////
	private static boolean bIsForegroundService = false;
	/**
	 * Static settings read in onCreate, so they take effect only when set before the service is
	 * created.
	 */
	private static String sForegroundServiceNotificationTitle = null;
	private static String sForegroundServiceNotificationText = null;

	public static boolean isForegroundService() {
		return bIsForegroundService;
	}

	public static void setForegroundService(boolean bIsForeground) {
		bIsForegroundService = bIsForeground;
	}

	public static void setForegroundServiceNotificationTitle(String sValue) {
		sForegroundServiceNotificationTitle = sValue;
	}

	public static void setForegroundServiceNotificationText(String sValue) {
		sForegroundServiceNotificationText = sValue;
	}

	private Notification foregroundNotification = null;
	public final int FOREGROUND_NOTIFICATION_ID = 555;

	/**
	 * Replaces an empty title or text with a single space. The icon is looked up by resource name,
	 * and the content intent wraps an empty Intent.
	 */
	@SuppressWarnings("deprecation")
	private void createForegroundNotification() {
		if (TextUtils.isEmpty(sForegroundServiceNotificationText))
			sForegroundServiceNotificationText = " ";
		if (TextUtils.isEmpty(sForegroundServiceNotificationTitle))
			sForegroundServiceNotificationTitle = " ";

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext());
		int icon_id = Res.getId(getApplicationContext(), "drawable", "nothing");//NO SUPPORT notifications hided
		builder.setSmallIcon(icon_id);
		builder.setContentTitle(sForegroundServiceNotificationTitle);
		builder.setContentText(sForegroundServiceNotificationText);
		builder.setContentIntent(PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(), 0));

		builder.setPriority(Notification.PRIORITY_MIN);
		foregroundNotification = builder.build();
	}

	/**
	 * The notification is built once per instance and reused on later calls.
	 */
	public void startGPSForeground() {
		if (foregroundNotification == null) {
			createForegroundNotification();
		}
		startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
	}

	public void stopGPSForeground() {
		// Passing true also removes the notification.
		stopForeground(true);
	}
	// ///////////////////////////////////////Notificacion
	// Foreground//////////////////////////////////

}
