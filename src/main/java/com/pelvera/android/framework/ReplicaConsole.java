/*
 * Shows the replicator status for one app: license and server from an ini file, installed package
 * versions, record counters and the newest replication log. onCreate finds the replicator's data
 * directory, fills the fixed fields, loads the log into _logData and starts mUpdateTimeTask. That
 * task reloads the log every 5 seconds and, when the number of entries changes, sends a
 * REFRESH_LISTVIEW message. WeakHandler answers by refreshing the list and calling
 * RefreshCounters. RefreshCounters reads the counters on a background thread and sends them back
 * as REFRESH_COUNTERS. The console finishes on pause, and onDestroy removes the queued update.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.android.utils.XonePackageManager;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.replicator.XoneReplicator;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.IniFileHandler;

public class ReplicaConsole extends Activity {

	private static String XONE_REPLICATOR_EXTERNAL_PACKAGE = "com.pelvera.replicator";
	/**
	 * Marks the first line of each log entry; the lines after it, up to the next marker, belong to
	 * the same entry.
	 */
	private static String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
	/**
	 * WeakHandler switches on arg1, not on what. arg1 Utils.REFRESH_LISTVIEW means the log list
	 * changed, and REFRESH_COUNTERS means the counters are ready.
	 */
	private static int _what = 111;
	public static final int REFRESH_COUNTERS = 101;

	/**
	 * Backs the adapter and is cleared and refilled in place, so the adapter always refers to this
	 * one list.
	 */
	private CopyOnWriteArrayList<String> _logData;
	private ArrayAdapter<String> _adapter;
	private long mStartTime;
	private String _appname;
	private String _replicaFilesPath;
	private Context mApplicationContext;
	final Handler handler = new WeakHandler(this);
	private boolean _isrunning;
	private boolean _stopAll;
	/**
	 * Holds the entry count at the last refresh; a reload that keeps the same count sends no
	 * message.
	 */
	private int _arrayLength;

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			try {
				if (_stopAll)
					return;
				_isrunning = true;
				PopulateLogData(ReplicaConsole.this, _appname, _replicaFilesPath, _logData);
				if (_stopAll) {
					_isrunning = false;
					return;
				}
				if (_arrayLength!=_logData.size())
				{
					_arrayLength=_logData.size();
					Message msg = handler.obtainMessage(_what);
					msg.arg1 = Utils.REFRESH_LISTVIEW;
					handler.sendMessage(msg);
					Thread.sleep(100);
					Thread.yield();					
				}
				if (_stopAll) {
					_isrunning = false;
					return;
				}
				// Rescheduled every 5 seconds; an exception earlier in the run skips this post and
				// ends the cycle.
				handler.postDelayed(this, 5000);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				_isrunning = false;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replicaconsole);
		ControlsUtils.setScreenOrientation(this, xoneApp.getAndroidFrameworkApplication().getScreenOrientation());
		mApplicationContext = getApplicationContext();
		_appname = getIntent().getStringExtra("appname");
		fillPackageVersions();
		if (TextUtils.isEmpty(_appname)) {
			finish();
			return;
		}
		// The replicator data dir can be null, in which case the console finishes.
		String sDataDir = getXoneReplicadorDataDir(ReplicaConsole.this);
		// The log files live in the "files" subfolder of the replicator's data directory.
		_replicaFilesPath = TextUtils.isEmpty(sDataDir) ? null : sDataDir + "/files";
		if (TextUtils.isEmpty(_replicaFilesPath)) {
			finish();
			return;
		}
		fillFixTextViewData(this, _appname, _replicaFilesPath, ((TextView) findViewById(R.id.repconlicense)),
				((TextView) findViewById(R.id.repconserver)), ((TextView) findViewById(R.id.repconrec)),
				((TextView) findViewById(R.id.repconsend)));
		if (_logData == null)
			_logData = new CopyOnWriteArrayList<String>();
		PopulateLogData(this, _appname, _replicaFilesPath, _logData);
		// Sets the baseline, so the first timer run signals only if the log has changed since this
		// load.
		_arrayLength=_logData.size();
		_isrunning = false;
		_stopAll = false;

		ListView lst = (ListView) findViewById(R.id.repconlstmsg);
		if (lst != null) {

			// Rows are colored by log level
			_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _logData) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View row;

					if (null == convertView) {
						row = View.inflate(ReplicaConsole.this, android.R.layout.simple_list_item_1, null);
					} else {
						row = convertView;
					}
					try {					
						if  (position < this.getCount())
						{
							TextView tv = (TextView) row.findViewById(android.R.id.text1);
    						String sVal = this.getItem(position);						

							// The level markers are checked in order SEVERE, FINE, then INFO; for
							// example, "SEVERE: sync failed" shows " sync failed" in red at size
							// 18.
							if (sVal.indexOf("SEVERE:") >= 0) {
								sVal = sVal.replace("SEVERE:", "");
								tv.setTextColor(Color.RED);
								tv.setTextSize(18);
							} else if (sVal.indexOf("FINE:") >= 0) {
								sVal = sVal.replace("FINE:", "");
								tv.setTextColor(Color.GREEN);
								tv.setTextSize(18);
							} else {
								sVal = sVal.replace("INFO:", "");
								tv.setTextColor(Color.GRAY);
								tv.setTextSize(14);
							}
	    									
							tv.setText(sVal);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				return row;
				}
			};
			lst.setAdapter(_adapter);
		}

		ImageButton bt = (ImageButton) findViewById(R.id.repconstartrep);
		if (bt != null) {
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a main entry activity the console closes instead of starting
					// replication.
					if (xoneApp.getAndroidFrameworkApplication().getMainEntry() != null) {
						xoneApp.getAndroidFrameworkApplication().getMainEntry().startReplicator();
					} else {
						ReplicaConsole.this.finish();
					}
				}
			});
		}
		mStartTime = System.currentTimeMillis();
		// Removing first ensures that at most one copy of the update task is queued.
		handler.removeCallbacks(mUpdateTimeTask);
		handler.postDelayed(mUpdateTimeTask, 200);
	}

	/**
	 * Builds "App Version: <v>" followed by one "Name: version" line for each package that
	 * XonePackageManager reports, joined with CRLF and with no trailing break.
	 */
	private void fillPackageVersions() {
		StringBuilder versions = new StringBuilder();
		XonePackageManager pm = new XonePackageManager();
		Vector<XonePackageManager.PackageData> lst = pm.getPackageInstalled(this);
		versions.append("App Version: ");
		versions.append(((xoneApp) getApplication()).getAppVersion());
		versions.append("\r\n");
		if (lst != null && lst.size() > 0) {
			for (int i = 0; i < lst.size(); i++) {
				XonePackageManager.PackageData packageData = lst.get(i);
				versions.append(packageData.Name);
				versions.append(": ");
				versions.append(packageData.currentVersion);
				if (i != lst.size() - 1) {
					versions.append("\r\n");
				}
			}
		}

		TextView txt = (TextView) this.findViewById(R.id.repconversion);
		if (txt != null) {
			txt.setText(versions.toString());
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The console never stays in the background, so each visit creates a fresh instance and a
		// fresh timer.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		RefreshCounters();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(mUpdateTimeTask);
	}

	private void RefreshCounters() {
		new Thread(new Runnable() {
			// Returns rx, tx, rxsession, txsession and pending. An empty name or a failure returns
			// only two zeros, and run() ignores any array shorter than five.
			public int[] getRecordsCount(String appName) {
				try {
					if (TextUtils.isEmpty(appName))
						return new int[] { 0, 0 };
					
					
					// Counters come from preferences named "com.pelvera.replicator.shared." plus
					// the app name; missing keys read as 0.
					android.content.SharedPreferences prefs = getSharedPreferences("com.pelvera.replicator.shared." + appName,
							Context.MODE_PRIVATE);
					int nRecordsTX = prefs.getInt("tx", 0);
					int nRecordsRX = prefs.getInt("rx", 0);
					int nRecordsTXSession = prefs.getInt("txsession", 0);
					int nRecordsRXSession = prefs.getInt("rxsession", 0);
					
					int nRecordsPend = 0;
					ResultSet rs = null;
					try{
					xoneApp app = ((xoneApp) ReplicaConsole.this.getApplication());
					if (app.appData()!=null){
						// Pending is the row count of master_replica_queue, taken over a new
						// connection. It stays 0 when app data is null or the query fails.
						rs = app.appData().GetConnection().GetNewConnection(true).executeQuery("Select count(id) AS N from master_replica_queue");
						if (rs.next())
							nRecordsPend=rs.getInt("N");
						rs.close();
						rs = null;
					}
					}
					catch (Exception ex) 
					{
						ex.printStackTrace();
					}
					finally
					{
						// Closes the result set when an exception skipped the close above.
						if (rs!=null)
						{
							try {
								rs.close();
							} catch (Exception e) {								
							}							
						}
					}
					return new int[] { nRecordsRX, nRecordsTX, nRecordsRXSession, nRecordsTXSession, nRecordsPend };
				} catch (Exception e) {
					e.printStackTrace();
					return new int[] { 0, 0 };
				}
			}

			public void run() {
				try {
					Thread.sleep(100);
					int[] values = getRecordsCount(_appname);
					if (values.length >= 5) {
						Bundle bd = new Bundle();
						bd.putInt("rx", values[0]);
						bd.putInt("tx", values[1]);
						bd.putInt("rxsession", values[2]);
						bd.putInt("txsession", values[3]);
						bd.putInt("recpend", values[4]);
						Message msg = handler.obtainMessage();
						msg.arg1 = REFRESH_COUNTERS;
						// The values go back through the handler as a Bundle, so the views are set
						// in handleMessage rather than on this thread.
						msg.setData(bd);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception ie) {
						ie.printStackTrace();
					}
				}
			}
		}).start();
	}

	private static void setTextData(TextView txt, String sValue) {
		if (txt != null) {
			txt.setText(sValue);
		}
	}

	/**
	 * Reads "<appname>.ini" from the files dir, falling back to "license.ini" under the execution
	 * path, and shows the License and the server.
	 */
	private static void fillFixTextViewData(Context context, String appname, String filespath,
			TextView txtLicense, TextView txtServer, TextView txtRec, TextView txtSend) {
		File file = null;

		try {
			file = new File(context.getFilesDir() + "/" + appname + ".ini");
			if (!file.exists() || !file.isFile())
				file = new File(xoneApp.getAndroidFrameworkApplication().getExecutionPath() + "/license.ini");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (file != null && file.exists() && file.isFile()) {
			IniFileHandler ifh = new IniFileHandler();
			if (ifh.LoadFile(file)) {
				setTextData(txtLicense, ifh.getValue("License"));
				String sHost = ifh.getValue("ServerADDR");
				// Without ServerADDR, HostName and HostName2 are combined: "a" and "b" give "a,
				// b", equal names give "a", and only HostName2 gives it alone.
				if (TextUtils.isEmpty(sHost)) {
					sHost = ifh.getValue("HostName");
					String sHost2 = ifh.getValue("HostName2");
					if (TextUtils.isEmpty(sHost) && !TextUtils.isEmpty(sHost2))
						sHost = sHost2;
					// When the line above copied HostName2 into sHost, the two compare equal, so
					// the name is not repeated.
					if (!TextUtils.isEmpty(sHost) && !TextUtils.isEmpty(sHost2))
						if (sHost.compareTo(sHost2) != 0)
							sHost += ", " + sHost2;
				}

				setTextData(txtServer, sHost);
			}
		}
	}

	/**
	 * Loads the most recently modified file in filespath whose name contains appname + ".log". If
	 * the directory cannot be listed, listFiles returns null, the exception is caught, and the
	 * list is left as it was.
	 */
	private static void PopulateLogData(Context context, final String appname, String filespath,
			CopyOnWriteArrayList<String> lst) {
		if (context == null || TextUtils.isEmpty(appname))
			return;

		try {
			FilenameFilter flt = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					String endPattern = appname + ".log";
					return filename.indexOf(endPattern) >= 0;
				}
			};

			long lastmod = 0;
			File logFile = null;
			File fDir = new File(filespath);
			for (File file : fDir.listFiles(flt)) {
				if (file.lastModified() > lastmod && !file.isDirectory()) {
					lastmod = file.lastModified();
					logFile = file;
				}
			}

			if (logFile != null)
				PopulateDataFromFile(context, logFile, appname, lst);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Groups lines into entries: each line containing INIT_LOG_TAG starts a new entry, and any
	 * lines before the first marker form one entry too. Each entry is inserted at index 0, so the
	 * last entry in the file comes first.
	 */
	private static void PopulateDataFromFile(Context context, File logFile, String appname,
			CopyOnWriteArrayList<String> lst) {
		try {
			if (lst == null)
				lst = new CopyOnWriteArrayList<String>();
			else
				lst.clear();
			FileInputStream in = new FileInputStream(logFile);
			BufferedInputStream buff = new BufferedInputStream(in);
			DataInputStream lineReader = new DataInputStream(buff);
			StringBuilder bld = new StringBuilder();
			try {
				String line;
				// Reading stops at end of file.
				while ((line = lineReader.readLine()) != null) {
					if (line.indexOf(INIT_LOG_TAG) >= 0) {
						if (bld.length() > 0)
							lst.add(0, bld.toString());

						// Only the marker line is trimmed and stripped of the tag and of " null";
						// the lines that follow are kept as read.
						line = line.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
						bld = new StringBuilder();
					}

					if (bld.length() > 0)
						bld.append("\n");

					bld.append(line);
				}
				
				// Adds the final entry, which no later marker closes.
				if (bld.length() > 0) 
					lst.add(0, bld.toString());
			} catch (EOFException eof) { // expected - do nothing
			} catch (IOException iox) {
				iox.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			lineReader.close();
			buff.close();
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resolves the XoneReplicator activity through an explicit intent. It returns that app's data
	 * directory only when the activity belongs to this package, otherwise null.
	 * mApplicationContext must already be set.
	 */
	private String getXoneReplicadorDataDir(Context context) {
		try {
			Intent it = new Intent();
			it.setClass(mApplicationContext, XoneReplicator.class);
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it, 0);
			if (list.size() > 0
					&& list.get(0).activityInfo.applicationInfo.packageName.equals(mApplicationContext
							.getPackageName()))
				return list.get(0).activityInfo.applicationInfo.dataDir;
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	static class WeakHandler extends WeakReferenceHandler<ReplicaConsole> {

		public WeakHandler(ReplicaConsole reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(ReplicaConsole reference, Message msg) {
			try {
				switch (msg.arg1) {
				// Shows the pending count, then session and total counts; for example, rxsession 3
				// and rx 40 give "3 Total: 40".
				case REFRESH_COUNTERS: 
				{		    
					Bundle data = msg.getData();				    						
					// pending records
					setTextData(((TextView) reference.findViewById(R.id.repconpend)),
							String.valueOf(data.getInt("recpend")));

					// received records
					int rx = data.getInt("rxsession", 0);						
					int rxtotal = data.getInt("rx", 0);	
					setTextData(((TextView) reference.findViewById(R.id.repconrec)),
							String.valueOf(rx) + " Total: " + String.valueOf(rxtotal));

					// sent records
					int tx = data.getInt("txsession", 0);	
					int txtotal = data.getInt("tx", 0);	
					setTextData(((TextView) reference.findViewById(R.id.repconsend)),
							String.valueOf(tx) + " Total: " + String.valueOf(txtotal));
				}

				break;
				// Each change in the log's entry count also refreshes the counters.
				case Utils.REFRESH_LISTVIEW:			
					reference._adapter.notifyDataSetChanged();						
					reference.RefreshCounters();								
				    break;		
				}
			} catch (Exception ex) {

			}
		}
	}
}
