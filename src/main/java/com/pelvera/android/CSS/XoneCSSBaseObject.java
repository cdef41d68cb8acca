/*
 * Holds the shared state of a styled property: its name, type, frame, owning application name and
 * path, and a mask. That state is read from an object or a collection, or passed in directly. Each
 * constructor stores the thread pool first and then fills the fields, and a failure while reading
 * sets the type to "T". addJob hands runnables to that pool, and cleanWorkers waits until the
 * shared _count drops to zero. Because a rejected job decrements the counter, callers are expected
 * to increment it before queuing each job.
 */
package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class XoneCSSBaseObject implements IXoneCSSBaseObject{
	public String	PropName;
	public String	AppName;
	public String	ExecutionPath;
	public String	PropType;
	public String	PropFrame;
	/**
	 * Only the constructor that takes explicit values stores the mask; the other constructors
	 * leave it at 0.
	 */
	public int		Mask;
	
	/**
	 * Counts jobs still pending; cleanWorkers loops until it is zero or below.
	 */
	public AtomicInteger _count = new AtomicInteger(0);
	public ThreadPoolExecutor _threadPool;
		
	public XoneCSSBaseObject (ThreadPoolExecutor threadPool, IXoneObject objItem, String propname, String propframe) {
		_threadPool = threadPool;
		// With no object, the given name and frame are kept and the type stays null, so no lookup
		// is tried.
		if(objItem == null){
			PropName = propname;
			PropType = null;
			PropFrame = propframe;
			return;
		}
		
		PropName = propname;
		try{
			PropType = objItem.FieldPropertyValue(propname, "type");
			PropFrame = propframe;
		}
		catch(Exception ex){
			// If the type lookup throws, PropFrame is never assigned and stays null.
			PropType = "T";
		}
	}
	
	
	public XoneCSSBaseObject (ThreadPoolExecutor threadPool, IXoneCollection collData, String propname, int mask) {
		_threadPool = threadPool;
		if(collData == null){
			PropName = null;
			PropType = null;
			PropFrame = null;
			return;
		}
		String sPrefix = "";
		
		// Mask 2 makes the frame lookup use the "grid-" prefix; any other mask uses no prefix.
		if (mask == 2) sPrefix = "grid-";
			
		PropName  = propname;
		try{
			PropType = collData.FieldPropertyValue(propname, "type");
			PropFrame = XoneCSS.getPropertyWithPrefix(collData, propname, "frame", sPrefix);
			
			AppName = collData.getOwnerApp().getApplicationName();
			ExecutionPath = collData.getOwnerApp().getAppPath();
		}
		catch(Exception ex){
			// Fields assigned after the call that threw (frame, app name, path) stay null.
			PropType = "T";
		}
		
	}
	
	public XoneCSSBaseObject (ThreadPoolExecutor threadPool, IXoneObject objItem, String propname, int mask) {
		_threadPool = threadPool;
		if(objItem == null){
			PropName = null;
			PropType = null;
			PropFrame = null;
			return;
		}
		String sPrefix = "";
		
		if (mask == 2) sPrefix = "grid-";
			
		PropName  = propname;
		try{
			PropType = objItem.FieldPropertyValue(propname, "type");
			PropFrame = XoneCSS.getPropertyWithPrefix(objItem, propname, "frame", sPrefix);
			AppName = objItem.getOwnerApp().getApplicationName();
			ExecutionPath = objItem.getOwnerApp().getAppPath();
		}
		catch(Exception ex){
			PropType = "T";
		}
		
	}

	/**
	 * Constructor for parent classes from embedded objects instances
	 */
	public XoneCSSBaseObject (ThreadPoolExecutor threadPool, String propname, String propframe, String type, int mask) {
		_threadPool = threadPool;
		
		PropName  = propname;
		try{
			Mask = mask;
			PropType = type;
			PropFrame = propframe;
		}
		catch(Exception ex){
			PropType = "T";
		}
		
	}


	@Override
	public void addJob (Runnable r){
		try{
			// With no pool, or with a pool that is terminating, the job is skipped.
			if (_threadPool != null && !_threadPool.isTerminating()){
				_threadPool.execute(r);
			}
		}catch(Exception ex){
			// A rejected job takes its own count off the counter so cleanWorkers does not wait on a
			// job that will never run.
			_count.decrementAndGet();
			ex.printStackTrace();
		}
	}
	
	@Override
	public void cleanWorkers(){
		// Wait until no pending workers remain
		try{
			// Polls every 10 ms; an interrupt lands in the catch and ends the wait early.
			while(_count.get () > 0){
				Thread.sleep(10);
				Thread.yield();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
