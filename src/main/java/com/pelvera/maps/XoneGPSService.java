/*
 * Runs a background service that collects location fixes and serves them as XML to local clients
 * over a loopback TCP socket. On creation it registers one listener for the network and GPS
 * providers and keeps a short history of fixes. It also starts two accept loops: port 4242 hands
 * each client to a small thread pool that answers a password line plus a command, and port 4244
 * pauses location updates until the next data client connects. Location registration runs on the
 * handler thread, and both socket threads post work to it. The history lists are written by the
 * listener and read by pool threads.
 */
package com.pelvera.maps;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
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

import xone.utils.StringUtils;

public class XoneGPSService extends Service
{
	/**
	 * True while GPS hardware exists but the GPS provider is disabled; the accept loop checks it
	 * on each connection and re-registers all listeners while it is set.
	 */
	private boolean _noGPSFound;
	private Thread _thread;
	private Thread _threadStop;
	private ServerSocket _ServerSocket;
	private ServerSocket _ServerStopSocket;
	private LocationManager mLocationManager;
	private ActivityManager mActivityManager;
	private MyLocationListener _locationListener;
	/**
	 * Holds stored fixes, oldest first, and is read concurrently by pool threads; _lastProvider
	 * holds the provider name at the same index, so both lists must always be added to and removed
	 * from together.
	 */
	private CopyOnWriteArrayList<Location> _lastPositions;
	private CopyOnWriteArrayList<String> _lastProvider;
	/**
	 * Count of satellites used in the last fix, refreshed by the GPS status listener and reported
	 * in each XML record.
	 */
	private int _nSatellite;
	/**
	 * Set by the stop thread after updates are removed; the next client on the data port clears it
	 * and asks the handler to re-register providers.
	 */
	private Boolean _locationStop;
	private static final int SERVER_PORT = 4242 ;
	private static final int SERVER_STOP_PORT = 4244 ;
	/**
	 * History depth: once the list reaches this size the oldest entry is dropped, so at most 9
	 * entries remain after each add.
	 */
	private static final int LOCATIONS_DEEP = 10;
	/**
	 * Minimum movement in metres between two fixes of the same provider for the newer one to be
	 * stored as a new entry.
	 */
	private static final float METERS_VALID = 3.0f;
	protected static final int INIT_PROVIDER = 100 ;
	protected int _SearchCounter;
	
	// Pool de threads para atender a los clientes del socket
	private static final int totalNumberOfTasks = 5;
	private ThreadPoolExecutor _threadPool; // Holds registered/closed socket tasks
	private BlockingQueue<Runnable> workQueue;
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the service; provider registration is routed here because requestLocationUpdates without an
	 * explicit looper needs a looper thread.
	 */
	final Handler handler = new Handler() 
	{
	    @Override
	    public void handleMessage(final Message msg) 
	    {
	    	switch (msg.arg1)
	    	{
	    		case INIT_PROVIDER:
	    			InitProviderListener();
	    			break;
	    			
    			default:
    				break;	
	    	}
	    }
	};
	private GpsStatus.Listener _gpsListener = null;
	/**
	 * XML field names written as the N attribute of each F element in the socket reply.
	 */
	private final static String PROVIDER_FIELD = "FUENTE";
	private final static String ALTITUD_FIELD = "ALTITUD"; 
	private final static String LONGITUD_FIELD = "LONGITUD"; 
	private final static String LATITUD_FIELD = "LATITUD"; 
	private final static String FGPS_FIELD = "FGPS";
	private final static String PRECISION_FIELD = "PRECISION";
	private final static String VELOCIDAD_FIELD = "VELOCIDAD";
	private final static String HGPS_FIELD = "HGPS";
	private final static String STATUS_FIELD = "STATUS";
	private final static String RUMBO_FIELD = "RUMBO";
	private final static String ID_FIELD = "ID";
	private final static String SATELITES_FIELD = "SATELITES";
	private final static String CERO_VALUE = "0";
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The static flag must be set before the service starts; it is read here and again in
		// onDestroy to decide whether to leave the foreground.
		if (isForegroundService())
			startGPSForeground();
		_nSatellite = 0;
		_SearchCounter = 0;
		this.mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		if (Utils.isGpsHardwarePresent(this.getApplication()))
		{
			// Posting the settings screen to the handler defers it until onCreate has returned.
			_noGPSFound = ! this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (_noGPSFound)
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						showLocationSourceSettingsActivity();
					}
				});
		}
		this._locationListener = new MyLocationListener();
		this._lastPositions = new CopyOnWriteArrayList<Location>();
		this._lastProvider = new CopyOnWriteArrayList<String>();
		_locationStop = false;
		this.InitProviderListener();
		
		try
		{
			// A null host resolves to the loopback address, so only clients on the same device can
			// connect; a backlog of 0 uses the platform default.
			this._ServerSocket = new ServerSocket(SERVER_PORT, 0, InetAddress.getByName(null));
			// Pool de threads para no crear uno por cada cliente
			workQueue = new ArrayBlockingQueue<Runnable>(totalNumberOfTasks);
			// Three core threads, five at most, and a queue of five: threads beyond three are
			// created only when the queue is full, and a sixth waiting client is rejected, its
			// socket closed in the catch below.
			_threadPool = new ThreadPoolExecutor(totalNumberOfTasks - 2, totalNumberOfTasks, 
					                             10, TimeUnit.SECONDS, 
					                             workQueue);
			
			
			_thread = new Thread(new Runnable() 
			{
				// Sends the given code to the handler; only INIT_PROVIDER is acted on there.
				private void SendMessage(final int nCode, String sText)
				{
				    if (handler != null)
				    {
					    Message msg = handler.obtainMessage();
					    msg.arg1 = nCode;
					    if (TextUtils.isEmpty(sText))
					    {
						    Bundle b = new Bundle();
						    b.putString("msg", sText);
						    msg.setData(b);
					    }
					    handler.sendMessage(msg);
				    }
				}
				
				@Override
				public void run()
				{
					Socket so;
					try
					{
						// Loops until accept throws, which happens when onDestroy closes the
						// server socket; interrupting the thread alone does not unblock accept.
						while (true)
						{
							so = _ServerSocket.accept();
							if (_locationStop)
							{
								_locationStop = false;
								SendMessage(INIT_PROVIDER, null);
							}
							
							if (_noGPSFound)
							{
								// En caso de que no encuentre GPS, por si lo inicializa durante
								// el inicio
								handler.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										cleanAllLocationListener();
										InitProviderListener();
									}
								});
							}

							try
							{
								_threadPool.execute(new socketThread(so));
							}
							catch (RejectedExecutionException ex)
							{
								ex.printStackTrace();
								Utils.closeSafely(so);
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			_thread.start();
			
			// Connecting to this second loopback port pauses location updates; no data is read
			// from or written to that connection.
			this._ServerStopSocket = new ServerSocket(SERVER_STOP_PORT, 0, InetAddress.getByName(null));
			_threadStop = new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					Socket so;
					try
					{
						while (true)
						{
							so = _ServerStopSocket.accept();
							if (so.isConnected())
							{
								// Esperar a que los threads se paren
								int n = _threadPool.getActiveCount();
								while (n > 0)
								{
									try {
										Thread.sleep(50);
										n = _threadPool.getActiveCount();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									Thread.yield();
								}
								// Removing updates is posted to the handler so it runs on the same
								// thread that registered them.
								handler.post(new Runnable() {
									public void run() {
										if (_locationListener != null)
											mLocationManager.removeUpdates(_locationListener);
									}
								});
								
								_locationStop = true;
								so.close();
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			_threadStop.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();	
		}
		
	}
	
	/**
	 * Returns true when at least one activity resolves the action with MATCH_DEFAULT_ONLY, the
	 * flag startActivity applies to implicit intents.
	 */
	public static boolean isIntentAvailable(Context context, String action) 
	{
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    final List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Opens a settings screen so the user can turn on location, unless GPSUtils reports the
	 * location sources window is already visible. It tries in order the location source settings
	 * (API 14 and up, when resolvable), the setup-wizard security action when that system setting
	 * exists (getInt throws otherwise), and finally generic security settings.
	 */
	private void showLocationSourceSettingsActivity()
	{
		Intent mIntent;
		if (!GPSUtils.isLocationSourcesWindowVisible(mActivityManager))
		{
			mIntent = null;

			try
			{
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	            {
	            	if (isIntentAvailable(getApplicationContext(), Settings.ACTION_LOCATION_SOURCE_SETTINGS))
	            	{
		            	mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            	}
	            }
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			if (mIntent == null)
			{
				try 
				{
					Settings.System.getInt(this.getContentResolver(), 
							               "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
					mIntent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
				} 
				catch (Settings.SettingNotFoundException ex) 
				{
					ex.printStackTrace();
				}
			}
			
			if (mIntent == null)
				mIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

			// NEW_TASK is required because the activity is started from a service context rather
			// than an activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(mIntent);
		}
	}
	
	/**
	 * Looks for an exported receiver with the settings widget provider class name in the system
	 * settings package; a missing package yields false.
	 */
	public boolean canToggleGPS() 
	{
	    PackageManager pacman = getPackageManager();
	    PackageInfo pacInfo = null;

	    try 
	    {
	        pacInfo = pacman.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        return false; //package not found
	    }

	    if(pacInfo != null)
	    {
	        for(ActivityInfo actInfo : pacInfo.receivers) 
	        {
	            //test if recevier is exported. if so, we can toggle GPS.
	        	System.out.println(actInfo.name);
	            if(actInfo.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && actInfo.exported) 
	            { 
	                return true;
	            }
	        }
	    }

	    return false; //default
	}
	
	/**
	 * Registers at most one GPS status listener; the null check prevents duplicates, and
	 * cleanAllLocationListener resets the field so it can be registered again.
	 */
	private void addGpsListener()
	{
		try
		{
			if (_gpsListener == null)
			{
				_gpsListener = new GpsStatus.Listener()
				{
				    @Override
					public void onGpsStatusChanged(int event) 
					{
				    	if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) 
						{
				    		try
				    		{
				    			GpsStatus status = mLocationManager.getGpsStatus(null);
				    			Iterable<GpsSatellite> sats = status.getSatellites();
	
				    			Iterator<GpsSatellite> itr = sats.iterator();
				    			
				    			// Reset before counting so the value reflects only the current
				    			// satellite status event, counting just satellites flagged as used
				    			// in the fix.
				    			_nSatellite = 0;
				    			while (itr.hasNext()) 
				    			{
				    				GpsSatellite gpsSatellite = itr.next();
				    				if (gpsSatellite.usedInFix())
				    					_nSatellite++;
				    			}
				    		} catch (Exception ex) {
				    			ex.printStackTrace();
				    		}
						}
					}
				};
				mLocationManager.addGpsStatusListener(_gpsListener);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Polls once a second for the GPS provider to be enabled and registers for GPS updates as soon
	 * as it is. The counter allows 60 checks: on the 61st run it exceeds 60, is reset to 0, and
	 * polling stops.
	 */
	private void SearchForProvider()
	{
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				_SearchCounter++;
				if (_SearchCounter <= 60)
				{
					// The assignment updates _noGPSFound on every poll, so the accept loop sees
					// the current state.
					if (_noGPSFound = !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						SearchForProvider();
					else
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
				}
				else
					_SearchCounter = 0;
			}
		}, 1000);
	}
	
	/**
	 * Registers the shared listener with the network provider when enabled and with GPS when the
	 * hardware exists, using 0 ms and 0 m so every fix is delivered; filtering happens later in
	 * addLocationToList. A disabled GPS provider opens the settings screen and starts polling
	 * instead.
	 */
	private void InitProviderListener()
	{
		try
		{
			if (this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
			
			if (Utils.isGpsHardwarePresent(this.getApplication()))
			{
				_noGPSFound = ! mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (_noGPSFound)
				{
					showLocationSourceSettingsActivity();
					SearchForProvider();
				}
				else
				{
					this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
				}
					
			}
			
			// Registered even without GPS hardware; the satellite count then stays 0.
			addGpsListener();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();	
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Interrupting does not unblock accept; closing the server sockets below makes accept
		// throw and ends both loops.
		if (this._thread != null && this._thread.isAlive())
			this._thread.interrupt();
		
		if (this._threadStop != null && this._threadStop.isAlive())
			this._threadStop.interrupt();
		
		try
		{
			// shutdownNow interrupts pool threads still serving clients.
			if (_threadPool != null)
				_threadPool.shutdownNow();
			
			if (_ServerStopSocket != null)
				_ServerStopSocket.close();
	
			if (_ServerSocket != null)
				_ServerSocket.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		cleanAllLocationListener();
		if (isForegroundService())
			stopGPSForeground();
	}
	
	/**
	 * Removes both the GPS status listener and the location listener, so re-registration through
	 * InitProviderListener starts from a clean state.
	 */
	private void cleanAllLocationListener()
	{
		try
		{
			if (_gpsListener != null)
			{
				this.mLocationManager.removeGpsStatusListener(_gpsListener);
				_gpsListener = null;
			}

			if (_locationListener != null)
				this.mLocationManager.removeUpdates(_locationListener);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private class MyLocationListener implements LocationListener 
	{
		@Override
		public void onLocationChanged(Location loc) 
		{
			if (loc != null)
			{
				// A copy is stored because addLocationToList later changes the stored object's
				// time.
				addLocationToList(new Location(loc));
			}			
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
		
		/**
		 * Scans from newest to oldest and returns the most recent stored fix of the same provider,
		 * or null when none exists or the list is empty.
		 */
		private Location getLastLocationFromProvider(Location loc)
		{
			try
			{
				if (_lastPositions != null && _lastPositions.size() != 0)
				{
					for (int i = _lastPositions.size() - 1; i >= 0; i--)
					{
						if (_lastPositions.get(i).getProvider().equals(loc.getProvider()))
							return _lastPositions.get(i);
					}
				}
				else
					return null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				
				return null;
			}
			return null;
		}
		
		/**
		 * A fix more than 3 m from the previous fix of its provider is appended; a closer one only
		 * moves that stored fix's time forward. For example, a GPS fix 2 m from the last GPS entry
		 * adds nothing but refreshes its time, so the reply still shows a current timestamp.
		 */
		private void addLocationToList(Location loc)
		{
			try
			{
				Location lastLoc = getLastLocationFromProvider(loc);
				
				if (lastLoc != null)
				{
					if (lastLoc.distanceTo(loc) > METERS_VALID)
					{
						_lastPositions.add(loc);
						_lastProvider.add(loc.getProvider());
					}
					else
						lastLoc.setTime(loc.getTime());
				}
				else
				{
					_lastPositions.add(loc);
					_lastProvider.add(loc.getProvider());
				}
				
				// Checked after every add; reaching 10 drops index 0 from both lists, keeping them
				// aligned.
				if (_lastPositions.size() == LOCATIONS_DEEP)
				{
					_lastPositions.remove(0);
					_lastProvider.remove(0);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Serves one client connection from the pool: the client sends the line xonegpssocket, then
	 * get for the XML history or startex to register the GPS status listener.
	 */
	public class socketThread implements Runnable
	{
		private Socket _socket;
		
	    public socketThread(Socket s)
	    {
	    	_socket = s;
	    }
	    
	    /**
	     * Appends one element of the form <F N='name' V='value' />; the value is written as given.
	     */
	    private void addField(StringBuilder bld, String name, String value)
	    {
	    	if (bld != null)
	    	{
	    		bld.append("<F ");
	    		bld.append("N='");
	    		bld.append(name);
	    		bld.append("' ");
	    		bld.append("V='");
	    		bld.append(value);
	    		bld.append("' ");
	    		bld.append("/>");
	    	}
	    }
	    
	    /**
	     * Writes one R record per stored fix, newest first, with ID set to the list index, so the
	     * newest entry carries the highest ID. FGPS uses a fixed date-time pattern in the default
	     * time zone and HGPS uses the device's time format.
	     */
	    private void writeGPSToSocket(final BufferedWriter buff) throws IOException
	    {
	    	Location loc;
	    	StringBuilder build = new StringBuilder("<xml>");
			for (int nPos = _lastPositions.size() - 1; nPos >= 0; nPos--)
			{
				try
				{
					loc = _lastPositions.get(nPos);
					build.append("<R>");
					addField(build, ID_FIELD, String.valueOf(nPos));
					addField(build, LATITUD_FIELD, String.valueOf(loc.getLatitude()));
					addField(build, LONGITUD_FIELD, String.valueOf(loc.getLongitude()));
					addField(build, ALTITUD_FIELD, String.valueOf(loc.getAltitude()));
					addField(build, PRECISION_FIELD, String.valueOf(loc.getAccuracy()));
					addField(build, RUMBO_FIELD, String.valueOf(loc.getBearing()));
					addField(build, VELOCIDAD_FIELD, String.valueOf(loc.getSpeed()));
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis(loc.getTime());
					SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String sDate = dt.format(cal.getTime());
					addField(build, FGPS_FIELD, sDate);
					addField(build, HGPS_FIELD, DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime()));
					addField(build, STATUS_FIELD, "1");
					addField(build, SATELITES_FIELD, StringUtils.SafeToString(_nSatellite));
					
					// Falls back to an empty provider when the parallel list is shorter than the
					// position list at this index.
					if (_lastProvider != null && _lastProvider.size() > nPos)
						addField(build, PROVIDER_FIELD, _lastProvider.get(nPos));
					else
						addField(build, PROVIDER_FIELD, "");
	
					build.append("</R>");
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			build.append("</xml>");
			
			buff.write(build.toString());
			buff.flush();
			// Closing the writer also closes the socket's output stream, so the client sees end of
			// stream after one reply.
			buff.close();
	    }
	    
	  //xml con valores a 0 y tiempo
	private void writeFailedGPSToSocket(final BufferedWriter buff) throws IOException
	{
		// Sent when no fix has been stored: coordinates and satellites are 0, STATUS is 0 instead
		// of 1, and the time fields carry the current time instead of a fix time.
		StringBuilder build = new StringBuilder("<xml>");
		build.append("<R>");
		addField(build, LATITUD_FIELD, CERO_VALUE);
		addField(build, LONGITUD_FIELD, CERO_VALUE);
		addField(build, ALTITUD_FIELD, CERO_VALUE);
		addField(build, RUMBO_FIELD, CERO_VALUE);
		addField(build, PRECISION_FIELD, CERO_VALUE);
		addField(build, VELOCIDAD_FIELD, CERO_VALUE);
		GregorianCalendar cal = new GregorianCalendar();
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sDate = dt.format(cal.getTime());
		addField(build, FGPS_FIELD, sDate);
		addField(build, HGPS_FIELD, DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime()));
		addField(build, STATUS_FIELD, CERO_VALUE);
		addField(build, SATELITES_FIELD, CERO_VALUE);
		build.append("</R>");
		build.append("</xml>");
		
		buff.write(build.toString());
		buff.flush();
		buff.close();
	}
	
	    @Override
		public void run()
	    {
			try
			{
				if (_socket != null && !_socket.isClosed())
				{
					BufferedReader buff;
					BufferedWriter buff2;
					String lpass;
					String sCommand;
					// Readers and writers are created on each pass; closing the reader closes the
					// socket's input stream, and the finally block closes the socket in any case.
					while (_socket.isConnected())
					{
						buff = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
						buff2 = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
						
						lpass = buff.readLine();
						// Any other first line gets no reply; the reader is closed and the socket
						// is closed in finally.
						if (TextUtils.equals("xonegpssocket", lpass))
						{
							sCommand = buff.readLine();
							if (TextUtils.equals("get", sCommand))
							{
						    	if (_lastPositions.size() == 0)
						    		writeFailedGPSToSocket(buff2);
						    	else
									writeGPSToSocket(buff2);
							}
							else if (TextUtils.equals("startex", sCommand))
							{
								addGpsListener();
							}
							buff.close();
						}
						else
						{
							buff.close();
						}
						Thread.sleep(100);
						Thread.yield();
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				Utils.closeSafely(_socket);
			}
			
	    }
	    
	}

	/**
	 * Static, so these settings apply to the next service instance created and must be set before
	 * it starts.
	 */
	private static boolean bIsForegroundService = false;
	private static String sForegroundServiceNotificationTitle = null;
	private static String sForegroundServiceNotificationText = null;
	private Notification foregroundNotification = null;
	/**
	 * Notification id passed to startForeground; stopForeground(true) removes the same
	 * notification.
	 */
	public final int FOREGROUND_NOTIFICATION_ID = 555;
	
	public static boolean isForegroundService()
	{
		return bIsForegroundService;
	}
	
	public static void setForegroundService(boolean bIsForegroundService)
	{
		XoneGPSService.bIsForegroundService = bIsForegroundService;
	}
	
	public static void setForegroundServiceNotificationTitle(String sForegroundServiceNotificationTitle)
	{
		XoneGPSService.sForegroundServiceNotificationTitle = sForegroundServiceNotificationTitle;
	}

	public static void setForegroundServiceNotificationText(String sForegroundServiceNotificationText)
	{
		XoneGPSService.sForegroundServiceNotificationText = sForegroundServiceNotificationText;
	}

	/**
	 * Empty title or text is replaced with a single space and stored back into the static fields.
	 * The content intent wraps an empty Intent, and the notification uses minimum priority.
	 */
	private void createForegroundNotification()
	{
		if (TextUtils.isEmpty(sForegroundServiceNotificationText))
			sForegroundServiceNotificationText = " "; 
		
		if (TextUtils.isEmpty(sForegroundServiceNotificationTitle))
			sForegroundServiceNotificationTitle = " "; 
			
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // The icon is resolved by resource name through Res at runtime.
        builder.setSmallIcon(Res.getId(getApplicationContext(), "drawable", "nothing"));
        builder.setContentTitle(sForegroundServiceNotificationTitle);
        builder.setContentText(sForegroundServiceNotificationText);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
        builder.setPriority(Notification.PRIORITY_MIN);
        foregroundNotification = builder.build();
	}
	
    /**
     * Builds the notification once per instance and reuses it on later calls.
     */
    public void startGPSForeground() 
    {
        if (foregroundNotification == null) 
        	createForegroundNotification();

		startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
    }

    public void stopGPSForeground() 
    {
		stopForeground(true);
    }

}
