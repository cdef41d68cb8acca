/*
 * Runs maintenance actions described by XML nodes on an Android Handler, each one again and again
 * at a fixed period. addTask(XmlNode) turns the node's period letter and frequency into
 * milliseconds, and addTask(long, XmlNode) lists the task in _tasks and posts it. Each run waits
 * while a script executes, runs the node's named "maintenance" collection action, then posts
 * itself again only while it is still listed. close() stops the cycle by removing the callbacks
 * and emptying the list. Access to _tasks is synchronized on the list itself.
 */
package com.pelvera.android.framework;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import xone.runtime.core.XoneDataObject;

public class MaintenanceThreadWithPostDelayed {
	private Handler _handler;
	private maintenanceTask _task;
	private final ArrayList<maintenanceTask> _tasks = new ArrayList<maintenanceTask>();

	public MaintenanceThreadWithPostDelayed(Handler handler) {
		_handler = handler;
	}

	public void close() {
		// Every task added so far is removed.
		synchronized (_tasks) {
			for (maintenanceTask task : _tasks)
				_handler.removeCallbacks(task);
			_tasks.clear();
		}
	}

	public void addTask(XmlNode ndAction) {
		if (ndAction == null)
			return;
		// The letter "X" means minutes, "S" seconds and "H" hours; any other letter adds no task
		// at all.
		String period = XmlUtils.GetNodeAttr(ndAction, "period", "X");
		Long frequency = 0L;
		try {
			String sFrec = XmlUtils.GetNodeAttr(ndAction, "frecuency", "300");
			frequency = Long.valueOf(sFrec);
		} catch (Exception e) {
			// A missing or non-numeric frequency falls back to 300, so the default "X" gives 300 *
			// 60 * 1000 = 18,000,000 ms.
			frequency = 300L; // Frecuencia por defecto 300
		}

		// For example, period "S" with frecuency "30" gives 30 * 1000 = 30,000 ms; the arithmetic
		// is done in long.
		if ("X".equals(period))
			addTask(frequency * 60 * 1000, ndAction);
		else if ("S".equals(period))
			addTask(frequency * 1000, ndAction);
		else if ("H".equals(period))
			addTask(frequency * 60 * 60 * 1000, ndAction);
	}

	public class maintenanceTask implements Runnable {
		private XmlNode _action;
		private long _period;

		public maintenanceTask(XmlNode ndAction) {
			super();
			_action = ndAction;
		}

		@Override
		public void run() {
			if (xoneApp.getAndroidFrameworkApplication().appData() != null
					&& xoneApp.getAndroidFrameworkApplication().appData().getCurrentCompany() != null) {

				try {
					String sName = XmlUtils.GetNodeAttr(_action, "name");
					if (!TextUtils.isEmpty(sName)) {
						// Polls in 100 ms steps until no script is executing, so the action never
						// starts alongside a script; the handler's thread is blocked meanwhile.
						while (xoneApp.getAndroidFrameworkApplication().appData().IsScriptExecute()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							Thread.yield();
						}

						xoneApp.getAndroidFrameworkApplication().appData().getCurrentCompany().getOwnerCollection()
								.ExecuteCollAction("maintenance", sName);

						XoneDataObject objFireEvent = (XoneDataObject) xoneApp.getAndroidFrameworkApplication()
								.appData().PopValue();
						if (objFireEvent != null) {
							xoneApp.getAndroidFrameworkApplication().editCustomObject(objFireEvent);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						if (xoneApp.getAndroidFrameworkApplication().appData().getError() != null) {
							((XoneGlobalUI) xoneApp.getAndroidFrameworkApplication().appData().getUserInterface())
									.MessageBox(xoneApp.getAndroidFrameworkApplication().appData().getError()
											.getDescription(), "Maintenance Error", 0);
						} else {
							((XoneGlobalUI) xoneApp.getAndroidFrameworkApplication().appData().getUserInterface())
									.MessageBox(ex.getMessage(), "Maintenance Error", 0);
						}
					} catch (Exception ie) {

					}
				}
			}
			// The task is posted again after success, after failure and when there is no company.
			// Once close() has removed it, a run already in progress does not schedule another.
			synchronized (_tasks) {
				if (_tasks.contains(this))
					_handler.postDelayed(this, _period);
			}
		}
	}

	/**
	 * Tasks already queued stay on the handler they were posted to; later reposts and close() use
	 * the handler set here.
	 */
	public void updateHandler(Handler handler) {
		_handler = handler;
	}

	/**
	 * Each task runs after the delay and then posts itself again until close() is called.
	 */
	public final void addTask(long period, XmlNode ndAction) {
		_task = new maintenanceTask(ndAction);
		_task._period = period;
		synchronized (_tasks) {
			_tasks.add(_task);
		}
		_handler.postDelayed(_task, period);
	}
}
