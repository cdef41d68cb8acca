package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix, not part of the program: Robolectric only records the services that the program
 * starts and stops, where Android creates a started service (onCreate), hands it each start
 * (onStartCommand; an IntentService hands the intent to onHandleIntent on its own thread) and
 * destroys it when it is stopped or stops itself. The start command runs them between taps.
 */
final class StartedServices {

	private final Map<String, ServiceController<? extends Service>> m_running = new HashMap<String, ServiceController<? extends Service>>();
	private int m_nStartId;

	/**
	 * Destroys the services stopped and starts the ones started since the last call; true if any
	 * started.
	 */
	boolean run() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> ctl = m_running.remove(declared(intent));
			if (ctl != null)
				ctl.destroy();
		}
		for (Iterator<ServiceController<? extends Service>> it = m_running.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> ctl = it.next();
			if (shadowOf(ctl.get()).isStoppedBySelf() && !busy(ctl.get())) {
				it.remove();
				ctl.destroy();
			}
		}
		boolean bStarted = false;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String sClass = declared(intent);
			if (sClass == null)
				continue;
			if (!m_running.containsKey(sClass))
				m_running.put(sClass, Robolectric.buildService(Class.forName(sClass).asSubclass(Service.class), intent).create());
			m_running.get(sClass).withIntent(intent).startCommand(0, ++m_nStartId);
			bStarted = true;
		}
		return bStarted;
	}

	/**
	 * The class of the manifest's service that the intent names, or null.
	 */
	private static String declared(Intent intent) {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return ri == null || ri.serviceInfo == null ? null : ri.serviceInfo.name;
	}

	/**
	 * An IntentService is still handling an intent.
	 */
	boolean busy() {
		for (ServiceController<? extends Service> ctl : m_running.values())
			if (busy(ctl.get()))
				return true;
		return false;
	}

	private static boolean busy(Service svc) {
		return svc instanceof IntentService && !shadowOf((Looper) ReflectionHelpers.getField(svc, "mServiceLooper")).isIdle();
	}
}
