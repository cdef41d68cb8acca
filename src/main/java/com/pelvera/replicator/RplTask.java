/*
 * Runs replication as one background thread that owns a list of application descriptors and wakes
 * them in repeated cycles. On first run it builds the list by walking the framework data directory
 * for folders holding license.ini and writes a per-app ini of license and server. Each cycle,
 * while some connection exists, hands each licensed app's RplService to a small thread pool, then
 * sleeps for the smallest replica frequency, stretched to 06:00 at night for battery-saving apps.
 * stopReplica, forceReplica and doInterruptMainLoop steer the loop through the _stop flag, the
 * _bForceToStart flag and the thread interrupt flag, which the loop polls.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.globals.IRplUiController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import xone.utils.IniFileHandler;

public class RplTask extends Thread 
{
	private static String XONE_FRAMEWORK_PACKAGE = "com.pelvera.android.framework";
	
	static String STATUS_STOP = "STOP";
	static String STATUS_RUNNING = "RUNNING";
	static String STATUS_START = "START";
	static long KEY_RUNTIME =  6786079680778041088L;   	
	private  List<XOneApplicationDescriptor> m_apps;
	
	/**
	 * Lazily created singleton; doInterruptMainLoop clears it so the next getInstance builds a
	 * fresh thread object, since a finished Thread cannot be started again.
	 */
	static RplTask theInstance=null;
	long _initEvent;
	private boolean _notPhysicalConnection;
	/**
	 * Bounded to 5 entries; with the pool's maximum of 5 threads, a sixth waiting cycle task makes
	 * execute throw RejectedExecutionException, which the per-cycle catch logs and which ends that
	 * pass over the apps.
	 */
	private ArrayBlockingQueue<Runnable> workQueue;
	private ThreadPoolExecutor _threadPool;
	
	private boolean _stop = false;
	
	/**
	 * uiapp must also be a Context, because the cast below throws ClassCastException otherwise.
	 */
	RplTask(IRplUiController uiapp)
	{
	    _app = uiapp;
	    _ctx = (Context)uiapp; 
	}
	
	
	RplService _currentSrv=null;
	boolean _bForceToStart = false;
	
	/**
	 * Later calls return the existing instance and ignore their argument.
	 */
	public static RplTask getInstance(IRplUiController uiapp) 
	{
		if (theInstance==null)
		{
			theInstance = new RplTask(uiapp);
		}
		return theInstance;
	}
	
	/**
	 * Interrupting ends the main loop at its next check of isInterrupted or wakes it out of sleep.
	 */
	public  void doInterruptMainLoop()
	{
		try
		{
			this.interrupt();
			theInstance = null;
		}
		catch (Exception ex)
		{ }
	}

	/**
	 * Takes effect only while the status is not STOP; the loop sets STOP before its between-cycle
	 * sleep, so a request made during that sleep is ignored.
	 */
	public void stopReplica()
	{
		if (!STATUS_STOP.equals(__RplStateValue))
		{
			_stop = true; 
		}
	}

	/**
	 * Returns {received, sent} from the service of the first app whose name matches; the list not
	 * yet built, no match or any exception all give {0,0}.
	 */
	public  int[] getRecordsCount(String appname)
	{
		try
		{
			if (m_apps==null)
			{
				return new int[]{0,0};
			}

			for (int i=0;i < m_apps.size();i++ )
			{
				if (TextUtils.equals(appname, m_apps.get(i).getAppName()))
				{
					return new int[]{
							RplService.getInstance(m_apps.get(i)).getRecordsRX()
							,RplService.getInstance(m_apps.get(i)).getRecordsTX()
							};
				}
			}
		}
		catch (Exception ex)
		{ ex.printStackTrace(); }
		return new int[]{0,0};
	}

    /**
     * The flag is polled once per second by the sleep loop in run, so a forced start begins within
     * about a second; set during a cycle, it cuts the next sleep short at once.
     */
    public void forceReplica()
	{
		try
		{
			System.out.println(" *** RPLTASK: force replica ");
	        _bForceToStart = true;
		}
		catch (Exception ex)
		{
			_bForceToStart = true;
		}
	}

	private void runReplicafiles(XOneApplicationDescriptor app) 
	{
	}

	/**
	 * Battery fields are read when the pool thread runs the task, not when it is queued.
	 */
	private void runAppCycle(final RplService service) {
		
		_threadPool.execute(new Runnable(){

			public void run() {
				service.runCycle(_ctx, new BatteryData(BatteryLevel, BatteryScale, BatteryTemperature, BatteryVoltage));
			}});
	}
	
	Context _ctx;
	IRplUiController _app;
	
	
	
	public void run()
	{
	    	RplLogger.RegisterLogger();

	        RplLogger.LogInfo(" *** RPLTASK: check fail shutdown");

			try
			{

				// A null list after CreateApplicationList signals a failed directory walk or
				// descriptor load.
				if (m_apps == null)
			    {
					CreateApplicationList(_ctx);
			    }
				
				if (m_apps==null)
				{
					RplLogger.LogError(_ctx, null, " *** RPLTASK: CreateApplicationList failed... or something like that...", true);
					this.doInterruptMainLoop();
					return;
				}
	        }
	        catch(Exception ex)
			{
	            System.out.println(ex.getMessage());
	        }


	        // An empty list means no folder held license.ini, so the thread ends without a cycle.
	        if (m_apps.size()==0)
	        {
	        	RplLogger.LogInfo(" *** RPLTASK: No application register to replica." );
	            this.doInterruptMainLoop();
	            return;
	        }
	        
	        if (workQueue==null)
	        	workQueue=new ArrayBlockingQueue<Runnable>(5);
	        
	        if (_threadPool==null)
	        	_threadPool=new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS, workQueue);
				
	        XoneTelephonyManager connManager = new XoneTelephonyManager(_ctx)  ;   

	        // One pass per cycle: status RUNNING, start apps, status STOP, then sleep interval.
	        while (!this._stop && !this.isInterrupted())
	        {
	        	try 
				{
					_runAgain = false;	
					
		            this.setRplStatus(STATUS_RUNNING);
		            
		            RplLogger.LogInfo(" *** RPLTASK: is awaking ");

		            try
		            {
	                	RplLogger.LogInfo(" *** RPLTASK: Fisical Connection idle." );

	                    // Default wait of 60 000 ms, kept when no connection is found.
	                    int interval = 60*1000;
	                	Boolean bError = false;
	                	_notPhysicalConnection = false;
	                	
	                	if (connManager.getIsConnectedToSomething())
			            {
		                    try
		                    {
			                    for (int i = 0; i < m_apps.size(); i++)
			                    {

			                    	XOneApplicationDescriptor app = m_apps.get(i);
			                        // interval ends as the smallest replica frequency of the apps
			                        // reached in this pass, unless a later night-time calculation
			                        // replaces it.
			                        if (i == 0)
			                        {
			                            interval = app.getReplicaFrequency();
			                        }
			                        else
			                        {
			                            if (app.getReplicaFrequency() < interval)
			                            {
			                                interval = app.getReplicaFrequency();
			                            }
			                        }
			                        if (this._stop || this.isInterrupted())
			                        {
			                        	break;
			                        }
			                        // Apps with an empty license are skipped for replication but
			                        // still get status end and a next-time message below.
			                        if (!RplUtils.EMPTY.equals(app.getReplicaLicense()))
			                        {
			                            // Simulation mode marks the app finished and skips its
			                            // run, night calculation and widget message.
			                            if ("1".equals(XOneApplicationDescriptor.getReplicaSimulation()))
			                            {
				                        	app.setReplicaStatus("end");
				                            continue;
			                            }

			                            // Launch replica
				                	    app.setReplicaStatus("out");
				                	    app.setReplicaStatus("in");

				                    	_currentSrv = RplService.getInstance(app);
				                        if (_currentSrv!=null)
				                        {
				                            // A service still busy from an earlier cycle is not
				                            // submitted twice.
				                            if (!_currentSrv.isRunning())
				                            {
				                            	runAppCycle(_currentSrv);
				                            }

				                            if (_currentSrv.getFilesSupport())
				                            {
				                                runReplicafiles(app);
				                            }
				                        }
			                        }

			                    	app.setReplicaStatus("end");
		                        	Calendar cal = Calendar.getInstance();
		
		                        	//sleep process
		                            if (
		            	           	(cal.get(Calendar.HOUR_OF_DAY) > 21||cal.get(Calendar.HOUR_OF_DAY) < 6) &&
		                    		 app.isSaveBattery()
		                            )
		                            {
		                                int hora = 0;
		                                // Early-morning hours are shifted by 24 so that 30 minus
		                                // the hour gives the hours left until 06:00.
		                                if (cal.get(Calendar.HOUR_OF_DAY) <= 6)
		                                {
		                                    hora = cal.get(Calendar.HOUR_OF_DAY) + 24;
		                                }
		                                else
		                                {
		                                    hora = cal.get(Calendar.HOUR_OF_DAY);
		                                }
		                                int minsec = 0;
		                                minsec = minsec - (cal.get(Calendar.MINUTE) * 60 * 1000);
		                                minsec = minsec - (cal.get(Calendar.SECOND) * 1000);
		                                

		                                // Worked example: at 23:15:30, hora=23 and interval=7 h
		                                // minus 15 min minus 30 s=24 270 000 ms, landing on
		                                // 06:00:00; at 02:10:00, hora=26 and interval=4 h minus 10
		                                // min=13 800 000 ms.
		                                interval = ((30 - hora) * 60 * 60 * 1000) + minsec;
		                        	}
									
									// The shown next-communication time is now plus interval,
									// formatted in the default locale.
									cal.add(Calendar.MILLISECOND, interval);
		                    		StringBuilder sOut = new StringBuilder(SimpleDateFormat.getDateTimeInstance().format(cal.getTime()));										
                                    
									if (!bError)
		                    		{
	                                    
	                    	            RplLogger.WidgetInfo(_ctx,
	                    	                                              "Proceso finalizado."
	                    	                                            , "Proxima Comunicacion.\n" +  sOut.toString()
	                    	                                            , RplUtils.SHARED_STATUS_REPLICAWAIT);
	                    
	                    	            RplLogger.LogFine(_ctx, app.getAppName(), "Proxima Comunicacion.\n" +  sOut.toString(), true) ;
	                    	            
	                                }
			                    }
		                    }
		                    catch (Exception ex)
		                    {
		                        RplLogger.LogInfo(" *** RPLTASK: Interrupted. " + ex.getMessage());
		                    }
			           }
			           else
			           {
			        	   _notPhysicalConnection = true;

			        	   // With no connection, the next time is announced as now plus the
			        	   // default 60 000 ms.
			        	   Calendar cal = Calendar.getInstance();
		        		   cal.add(Calendar.MILLISECOND, interval);
	                	   StringBuilder sOut = new StringBuilder(SimpleDateFormat.getDateTimeInstance().format(cal.getTime()));
						   RplLogger.WidgetInfo(_ctx, "Proceso finalizado.", "Proxima Comunicacion.\n" +  sOut.toString(), RplUtils.SHARED_STATUS_REPLICAWAIT);
                           RplLogger.LogFine(_ctx, "XoneReplicator", " *** RPLTASK: Not fisical connection idle.", true) ;	                  
	                	    RplLogger.LogFine(_ctx, "XoneReplicator", "Proxima Comunicacion.\n" +  sOut.toString(), true) ;
			          }
			         Thread.sleep(500);
			          
			        Thread.yield();

		            // STOP is set before the sleep, which is what makes stopReplica a no-op during
		            // it.
		            this.setRplStatus(STATUS_STOP);
		            
		            StringBuilder sOuttime = new StringBuilder(" *** RPLTASK: will sleep.");
		            sOuttime.append(" Inteval=");
		            sOuttime.append(interval);
		            sOuttime.append(" miliseconds");
		            	            
		            RplLogger.LogInfo(sOuttime.toString());

		            // Sleeps in one-second steps so a forced start is noticed quickly; an interval
		            // under 1000 ms means no sleep at all.
		            for (int i = 0; i < interval / 1000; i++)
	                {
		            	try
	                    {
		            		if (this._bForceToStart)
		            		{
		            		    RplLogger.LogInfo(" *** RPLTASK: Forzando inicio de replica.");
                    	        this._bForceToStart = false;
                                break;
		            		}
		            		else
		            		{
		            			Thread.sleep(1000);
		            		}
	                    }
		            	catch (InterruptedException ex)
	                    {
	                        RplLogger.LogInfo(" *** RPLTASK: is awake(2) ...");
	                        // Catching InterruptedException clears the interrupt flag, so it is
	                        // set again here for the while condition to see.
	                        this.interrupt();
	                    	break;//the flag stays set, so the main loop ends.
	                    }
			       }
		            }
		            catch (Exception ex)
		            {
		                RplLogger.LogInfo(" *** RPLTASK: is awake(1) ..." + ex.getMessage());
		                // An exception skips the sleep, so the next cycle starts at once.
		                continue;
		            }
	           }
	           catch (Exception ex) 
	           {
	        	   RplLogger.LogInfo(" *** RPLTASK: Exception (7) ..." + ex.getMessage());
	        	   continue;
	           }
	           try
	           {
	        	   System.gc();
	           }  
	           catch (Exception ex) 
	           { }
	        }

		RplLogger.LogInfo(" *** RPLTASK: Go out MAIN cycle." );

		// shutdown lets already submitted cycle tasks finish but accepts no new ones.
		if (_threadPool!=null)
		{
			_threadPool.shutdown();
		}

		this.setRplStatus(RplTask.STATUS_STOP);
		
		}	
	
	/**
	 * Battery readings passed to each cycle as BatteryData; they stay 0 until set from outside
	 * this class.
	 */
	public int BatteryLevel = 0;
    public int BatteryScale = 0;
    public int BatteryTemperature = 0;
    public int BatteryVoltage = 0;
	
	/**
	 * Leaves m_apps null on any failure so run can detect it.
	 */
	private  void CreateApplicationList(Context context) 
	{
		m_apps = new ArrayList<XOneApplicationDescriptor>();
		new XOneApplicationDescriptor(context);

		try 
		{
			if (!TraverseDirectories(context, null))
			{
				RplLogger.LogError(context, null, " *** RPL: Error creating app list. ***", true);
				m_apps = null;
			    return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			m_apps = null;
		}
	}
	/**
	 * True only if <filesDir>/<appname>.ini loads and both its license and server equal the given
	 * ones; TextUtils.equals counts two nulls as equal, and a missing or unreadable file gives
	 * false.
	 */
	private Boolean checkIfLicenseisequal(Context ctx, String appname, String sLicense, String sServerAddr)
	{
        File file1 = new File(ctx.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");
        try
        {
            IniFileHandler ifh = new IniFileHandler();
            if (!ifh.LoadFile(file1))
            {
            	return false;
            }
            else
            {
            	String sReadLicense = ifh.getValue(RplUtils.LICENSE_FIELD_NAME);
            	String sReadServer = ifh.getValue(RplUtils.SERVER_FIELD_NAME);
        		 return (TextUtils.equals(sReadLicense,sLicense) && TextUtils.equals(sReadServer,sServerAddr));
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
            return false;
        }
	}

	/**
	 * Leaves the ini untouched when it already matches the first address; otherwise overwrites it
	 * with the license and the first address, or a null server when the array is empty, and
	 * returns false if writing fails.
	 */
	private boolean checkAppIniFile(Context ctx, String appname, String sLicense, String [] sServerAddr)
	{
		FileOutputStream os =null;
		String sFinalServer = null;
		try
		{
			// only the first configured address is compared
			if (sServerAddr.length > 0)
			{
				if (checkIfLicenseisequal(ctx, appname,sLicense,sServerAddr[0]))
				{
		    		 return true;
				}
				sFinalServer = sServerAddr[0];
			}
			
	        File file = new File(ctx.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");
	        os = new java.io.FileOutputStream(file);
	        try
	        {
	        	IniFileHandler ini = new IniFileHandler();
	        	ini.setValue(RplUtils.LICENSE_FIELD_NAME, sLicense);
	        	ini.setValue(RplUtils.SERVER_FIELD_NAME, sFinalServer);
	        	ini.Save(os);
	        	os.close();
	        	os = null; 
	        	return true;
	        }
	        catch (Exception ex)
	        {
	        }
		}
		catch (Exception ex)
		{
		}
		
		if (os!=null)
		{
			try
			{
				os.close();
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}
		return false;
	}
	
    /**
     * Depth-first walk starting at the framework data directory; a folder with license.ini is
     * loaded as an app and not descended into, any other directory is searched recursively, and a
     * load IOException nulls m_apps and returns false up through every level.
     */
    private boolean TraverseDirectories(Context context, String StartPath) throws Exception 
    {
    	File froot = null;
    	if (StartPath==null)
    	{
    		froot = new File(Utils.getFrameworkDataDir(_ctx.getApplicationContext()));
    	}
    	else
    	{
    		froot = new File(StartPath);
    	}
    	
    	// listFiles gives null for a non-directory or an I/O error, which counts as nothing found
    	// rather than failure.
    	if (froot.listFiles()==null)
    	{
    		return true;
    	}
    	
    	for (File file : froot.listFiles()) 
    	{
    		if (isApplicationFolder(file)) 
    		{
    			XOneApplicationDescriptor ad = new XOneApplicationDescriptor(context);   
    			try 
    			{
	                if (ad.load(file, false)) 
	                {
			            m_apps.add(ad);
			            
				        
		                //check if data exist
		                checkAppIniFile( context,  ad.getAppName(),ad.getReplicaLicense(),ad.getReplicaAddress());
	                }
    			}
    			catch (IOException e) 
    			{
			   		 m_apps = null;
    				e.printStackTrace();
    				return false;
    			}
    		} 
    		else if (file.isDirectory()) 
    		{
    			if (!TraverseDirectories(context, file.getAbsolutePath()))
    			{
    	    		 m_apps = null;
    				return false;
    			}
    		}
        }
    	return true;
    }
    
    
    /**
     * True for a directory that contains an entry named license.ini.
     */
    private boolean isApplicationFolder(File Source)
    {
    	boolean isFolder;
    	
    	isFolder = Source.isDirectory();
    	if (isFolder)
    	{
      		File f = new File(Source.getAbsolutePath() + "/license.ini");
      		return f.exists();
    	}
    	return false;
    }
	

	    
    public void setRplStatus(String status)
    {
    	try
    	{
    		this.__RplStateValue = status;
    	}
    	catch (Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Last status written by setRplStatus; STOP before the first cycle and between cycles.
     */
    public String __RplStateValue ="STOP";

    public void setNotPhysicalConnection(boolean _notPhysicalConnection) {
        this._notPhysicalConnection = _notPhysicalConnection;
    }

    public boolean isNotPhysicalConnection() {
        return _notPhysicalConnection;
    }

	boolean _runAgain=false;


}
