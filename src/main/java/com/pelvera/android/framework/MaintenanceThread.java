/*
 * Runs named maintenance actions, described by XML nodes, on a repeating timer, with one timer
 * task per distinct name. addTask reads the period unit and frequency from the node, converts them
 * to milliseconds and schedules the task at a fixed rate, starting immediately. Each run waits for
 * scripts to finish, marks the app busy, and executes the current company's "maintenance"
 * collection action. If the action leaves an object on the value stack, that object is opened in
 * an editor. dispose cancels the timer and releases every task.
 */
package com.pelvera.android.framework;

import android.text.TextUtils;

import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import xone.runtime.core.XoneDataObject;

public class MaintenanceThread implements IDisposable {
	private HashMap<String, MaintenanceTask> taskList = new HashMap<String,MaintenanceTask>();
	private Timer _timer=null;

    public static final String MAINTENANCE_ATTR_FRECUENCY="frecuency";
    public static final String MAINTENANCE_ATTR_PERIOD="period";

    public static final String MAINTENANCE_ATTR_VALUE_DAYS="D";
    public static final String MAINTENANCE_ATTR_VALUE_HOURS="H";
    public static final String MAINTENANCE_ATTR_VALUE_SECONDS="S";
    public static final String MAINTENANCE_ATTR_VALUE_MINUTES="X";

	public MaintenanceThread() {
		// Passing false makes the timer thread non-daemon, so it keeps running until cancel is
		// called.
		_timer = new Timer(false);
	}
	@Override
	public boolean dispose() {
		boolean bDispose=true;
        try {
            if (_timer!=null) {
            	// cancel stops all future runs, and purge drops the cancelled tasks from the
            	// queue.
            	_timer.cancel();
            	_timer.purge();
            	_timer=null;
            }

			if (taskList!=null) {
				Iterator<Map.Entry<String, MaintenanceTask>> it = taskList.entrySet().iterator();
				MaintenanceTask currentRunnable;
				Map.Entry<String, MaintenanceTask> pairs;
				
				while (it.hasNext()) {
					pairs = it.next();
					currentRunnable=pairs.getValue();
					if (currentRunnable!=null)
						currentRunnable.dispose();
					it.remove();
				}
				taskList.clear();
				taskList = null;
		    }
		}
		catch(Exception ex) {
			ex.printStackTrace();
			bDispose=false;
		}
		return bDispose;
	}


	/**
	 * Nodes without children are ignored. The unit defaults to minutes and the frequency to 300,
	 * which is also used when the frequency is not a number. For example, frequency 2 with unit H
	 * gives 2*60*60*1000 = 7,200,000 ms. An unrecognised unit schedules nothing.
	 */
	public void addTask(XmlNode ndAction) {
		if (ndAction!=null && ndAction.getChildren()!=null && ndAction.getChildren().size()!=0) {

			String period = XmlUtils.GetNodeAttr(ndAction,MAINTENANCE_ATTR_PERIOD,MAINTENANCE_ATTR_VALUE_MINUTES);
			String sFrec;
			Long frequency;

			try {
			   sFrec=XmlUtils.GetNodeAttr(ndAction,MAINTENANCE_ATTR_FRECUENCY,"300");
			   frequency = Long.valueOf(sFrec);
			}
			catch(Exception ex) {
			  frequency = (long) 300;
			}

			if (MAINTENANCE_ATTR_VALUE_SECONDS.equals(period)) //Segundos
				addTask(frequency*1000,ndAction);
			else if (MAINTENANCE_ATTR_VALUE_MINUTES.equals(period))//Minutos
				addTask(frequency*60*1000,ndAction);
			else if (MAINTENANCE_ATTR_VALUE_HOURS.equals(period))//Horas
				addTask(frequency*60*60*1000,ndAction);
			else if (MAINTENANCE_ATTR_VALUE_DAYS.equals(period)) //Dias
				addTask(frequency*60*60*24*1000,ndAction);
		}
	}

	/**
	 * Names are unique keys, so a node whose name is already scheduled is ignored. A delay of 0
	 * makes the first run immediate.
	 */
	public void addTask(long period, XmlNode ndAction) {
		
		String sName = XmlUtils.GetNodeAttr(ndAction,"name");		
        if (taskList.get(sName)==null) {
        	MaintenanceTask newTask= new MaintenanceTask(ndAction);
			taskList.put(sName,newTask);
			_timer.scheduleAtFixedRate (newTask, 0, period);
        }
	}

    /**
     * Holds its node until disposed, and reads the action name from it on every run.
     */
    public class MaintenanceTask extends TimerTask implements IDisposable {

    	private XmlNode _action;

    	public MaintenanceTask(XmlNode ndAction) {
    		_action=ndAction;
    	}

    	@Override
	    public void run() {
		    // Returns quietly when there is no app data or current company, or when the node has
		    // no name.
		    if (xoneApp.getApplication().appData()==null)
		    	return;

		    XoneDataObject objFireEvent;
		    try {
		    	if (xoneApp.getApplication().appData().getCurrentCompany()==null)
        	    	return;

        	    String sName=XmlUtils.GetNodeAttr(_action,"name");
        	    if (TextUtils.isEmpty(sName))
        	    	return;
        	    
        	    if (xoneApp.getApplication().appData()==null)
        	    	return;
        	    
                //Hago una pre-espera activa
				while (xoneApp.getApplication().appData().IsScriptExecute()) {
        	        try 
        	        {
        	        	Thread.sleep(100);
        	        	if (xoneApp.getApplication().appData()==null) return;
        	        }
        	        catch(Exception ex) {
        	        	ex.printStackTrace();
        	        }
        	        Thread.yield();
        		}
        		
        	    if (xoneApp.getApplication().appData()==null)
        	    	return;
        	    
        	    // Busy is set only after the wait. The finally block clears it even when the
        	    // action fails, as long as the data still exists.
        	    xoneApp.getApplication().appData().setisbusy(true);
        	    
        	    xoneApp.getApplication().appData().getCurrentCompany().getOwnerCollection().ExecuteCollAction("maintenance", sName);
                // Only an object of the data-object class left on the stack is popped and edited,
                // which keeps the cast valid.
                if (xoneApp.getApplication().appData().checkStackValueClass(XoneDataObject.class)) {
     		       objFireEvent = (XoneDataObject) xoneApp.getApplication().appData().PopValue();
          		  	if (objFireEvent!=null) 
          		  		xoneApp.getApplication().editCustomObject(objFireEvent);
          		}
     		}
     		catch(Exception ex) {
 				ex.printStackTrace();
 				
 				try
 				{
	 				IXoneApp mAppData=xoneApp.getApplication().appData();
					if (mAppData==null)
						return;
					IXoneError mError = mAppData.getError();
					// Prefers the app error's description over the exception message, and shows
					// nothing when both are empty.
					if (mError!=null && !TextUtils.isEmpty(mError.getDescription()))
						xoneApp.getApplication().ShowMessageBox(0,"Maintenance Error",mError.getDescription(),"##DEFAULT##",null, 1);
					else if (!TextUtils.isEmpty(ex.getMessage()))
						xoneApp.getApplication().ShowMessageBox(0,"Maintenance Error",ex.getMessage(), "##DEFAULT##",null, 1);
 				}
 				catch(Exception ex2) {
 					ex2.printStackTrace();
 				}
 			} 
     		finally {
     			if (xoneApp.getApplication().appData()!=null)
     				xoneApp.getApplication().appData().setisbusy(false);
     		}
    		
    	}

		@Override
		public boolean dispose() {
			// Returns true only on the first call, while the node is still held.
			boolean bDispose=false;
			if (_action!=null) {
				_action=null;
				bDispose=true;
			}
			return bDispose;
		}
    }
}
