package com.pelvera.android.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.servers.ReplicaServer;

/**
 * The start command: runs the program under Robolectric as a phone would and walks its screens.
 *
 * <pre>
 *   mvn -q test -Dtest=Start -Dtaps="Clientes|Ana Perez|Saludar|OK|@back"
 * </pre>
 *
 * Android's launch intent for the package starts the manifest's application ({@code xoneApp}) and
 * launcher activity ({@code mainEntry}), which installs the app definition shipped in the assets
 * ({@code app_demo}), loads it and shows its menu. Each screen that the program starts is built
 * (with the intent it was started with) and printed: its visible texts in order, {@code [..]} for
 * edit fields, {@code <..>} for buttons, {@code [x]/[ ]} for check boxes, then its options menu
 * and any dialog or toast on top. A screen that finishes hands its result to the screen below.
 *
 * <p>{@code -Dtaps} lists the steps, separated by {@code |}: a text taps the view showing it (a
 * dialog's first, then the screen's; a row of a list or menu is tapped as its item; else an
 * options menu entry of that title); {@code label=value} types the value into the first edit
 * field after the view showing {@code label} (or the field with that hint); {@code @long text}
 * long-presses; {@code @back} presses Back. A view without text (an image button) shows and is
 * tapped as its content description, else as {@code #} and its id name.
 * Without taps it shows the splash and the main menu, and checks it did. {@code -Dstartdebug=true}
 * also prints how long each wait for the program to settle took. {@code -Dreplica=7757} first starts
 * the stand-in replica server on 127.0.0.1 at that port, where the example app's license.ini points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTopLevelAssets.class)
public class Start {

	private static final long SETTLE_QUIET_MS = 300;
	private static final long SETTLE_MAX_MS = 20000;

	private final PrintStream out = System.out;
	private final ScreenStack<Exception> m_screens = new ScreenStack<Exception>() {
		@Override
		protected void beforeRound() throws Exception {
			settle();
		}

		@Override
		protected void started(Intent intent) throws Exception {
			startScreen(intent);
		}

		@Override
		protected void closing(Activity act) {
			out.println();
			out.println("== " + act.getClass().getSimpleName() + " finished (result " + shadowOf(act).getResultCode() + ")");
		}

		@Override
		protected void closeFailed(RuntimeException ex) {
			out.println("   (closing it failed: " + ex + ")");
		}
	};
	private String m_lastToast;
	private final StartedServices m_services = new StartedServices();
	private ReplicaServer m_replica;

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("the manifest names no launcher activity", launch);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// a phone's storage is mounted: the app keeps its files there
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// host fix: Robolectric reports no running task, where a phone reports the app's own task on
		// top (EditView.onPause keeps the current screen while one of the app's screens covers it)
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = launch.getComponent();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		String sReplica = System.getProperty("replica", "").trim();
		if (sReplica.length() > 0) {
			// the stand-in replica server that the example app's license.ini points at
			File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "replicaserver");
			m_replica = ReplicaServer.start(new File(dir, "replica.db"), new File(dir, "files"), Integer.parseInt(sReplica));
			out.println("== replica server on 127.0.0.1:" + m_replica.getPort());
		}
		out.println("== start: " + launch);
		startScreen(launch);
		boolean bSplash = followScreens().contains("loadapp");
		printTop();

		String sTaps = System.getProperty("taps", "");
		if (sTaps.trim().length() == 0) {
			assertTrue("the splash (loadapp) didn't show", bSplash);
			assertTrue("loadapp didn't load the app", xoneApp.getApplication().getAppisLoad());
			Activity top = top();
			assertTrue("the launcher isn't on top: " + top, top instanceof mainEntry);
			assertFalse(top.isFinishing());
			ViewGroup vMenu = (ViewGroup) top.findViewById(R.id.mainview);
			assertTrue("the main menu is empty", vMenu != null && vMenu.getChildCount() > 0);
			return;
		}
		for (String sTap : sTaps.split("\\|")) {
			if (sTap.trim().length() == 0)
				continue;
			out.println();
			out.println(">> " + sTap.trim());
			tap(sTap.trim());
			followScreens();
			printTop();
		}
	}

	@After
	public void stopReplica() {
		if (m_replica == null)
			return;
		out.println();
		out.println("== replica server served (command status): " + m_replica.getLog());
		m_replica.stop();
	}

	// ------------------------------------------------------------------ screens

	private void startScreen(Intent intent) throws Exception {
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null) {
			out.println("   (no activity here handles " + intent + ")");
			return;
		}
		Activity act = m_screens.push(cls, intent);
		out.println();
		out.println("== " + cls.getSimpleName() + " started");
		print(act);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		String sClass = null;
		if (intent.getComponent() != null) {
			sClass = intent.getComponent().getClassName();
		} else {
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null)
				sClass = ri.activityInfo.name;
		}
		if (sClass == null)
			return null;
		Class<?> cls = Class.forName(sClass);
		return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
	}

	/**
	 * Builds the screens started and closes the finished ones until nothing changes. Returns the
	 * simple names of the screens started.
	 */
	private List<String> followScreens() throws Exception {
		List<String> lstStarted = new ArrayList<String>();
		for (Intent next : m_screens.follow(100)) {
			Class<? extends Activity> cls = activityClass(next);
			if (cls != null)
				lstStarted.add(cls.getSimpleName());
		}
		return lstStarted;
	}

	/**
	 * Runs the main looper until it, the background tasks and the screens stay quiet for a while.
	 */
	private void settle() throws Exception {
		long nStart = System.currentTimeMillis();
		try {
			settle1();
		} finally {
			if (Boolean.getBoolean("startdebug"))
				out.println("   (settled in " + (System.currentTimeMillis() - nStart) + " ms)");
		}
	}

	private void settle1() throws Exception {
		long nEnd = System.currentTimeMillis() + SETTLE_MAX_MS;
		long nQuietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < nEnd) {
			boolean bBusy = m_services.run() || m_services.busy() || !shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy()
					|| waitDialogShown();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (bBusy)
				nQuietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - nQuietSince > SETTLE_QUIET_MS)
				break;
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)
				break;
			Thread.sleep(5);
		}
	}

	/**
	 * A dialog without buttons (loading, progress) is shown while the program works.
	 */
	private boolean waitDialogShown() {
		Dialog dlg = shownDialog();
		if (dlg == null)
			return false;
		List<View> lst = new ArrayList<View>();
		flatten(dlg.getWindow().getDecorView(), lst);
		for (View v : lst)
			if (v instanceof Button || v instanceof EditText)
				return false;
		return true;
	}

	private static boolean backgroundBusy() {
		if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
		}
		return false;
	}

	private Activity top() {
		return m_screens.top();
	}

	/**
	 * The dialog showing over the top screen, if any.
	 */
	private Dialog shownDialog() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		if (dlg == null || !dlg.isShowing())
			return null;
		Context ctx = dlg.getContext();
		while (ctx instanceof ContextWrapper && !(ctx instanceof Activity))
			ctx = ((ContextWrapper) ctx).getBaseContext();
		return ctx == null || ctx == top() || !(ctx instanceof Activity) ? dlg : null;
	}

	// ------------------------------------------------------------------ printing

	private void printTop() {
		Activity top = top();
		out.println();
		if (top == null) {
			out.println("== (no screen left)");
			return;
		}
		out.println("== " + top.getClass().getSimpleName());
		print(top);
	}

	private void print(Activity act) {
		for (String s : texts(act.getWindow()))
			out.println("   " + s);
		List<String> lstMenu = new ArrayList<String>();
		for (MenuItem item : optionsMenu(act, new RoboMenu(act)))
			if (item.isVisible() && item.getTitle() != null)
				lstMenu.add(item.getTitle().toString());
		if (!lstMenu.isEmpty())
			out.println("   [menu] " + String.join(" | ", lstMenu));
		Dialog dlg = shownDialog();
		if (dlg != null) {
			out.println("   -- dialog --");
			for (String s : texts(dlg.getWindow()))
				out.println("   " + s);
		}
		String sToast = ShadowToast.getTextOfLatestToast();
		if (sToast != null && !sToast.equals(m_lastToast)) {
			out.println("   (toast) " + sToast);
			m_lastToast = sToast;
		}
	}

	private static List<String> texts(Window window) {
		List<String> lst = new ArrayList<String>();
		if (window == null)
			return lst;
		View decor = window.getDecorView();
		layout(decor);
		collect(decor, lst);
		return lst;
	}

	private static void layout(View decor) {
		try {
			int nWidth = decor.getResources().getDisplayMetrics().widthPixels;
			int nHeight = decor.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(nWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(nHeight, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, nWidth, nHeight);
		} catch (RuntimeException ex) {
			// printed as laid out so far
		}
	}

	private static void collect(View v, List<String> lst) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String s = tv.getText() == null ? "" : tv.getText().toString().trim();
			if (v instanceof EditText) {
				if (s.isEmpty() && tv.getHint() != null)
					s = tv.getHint().toString();
				lst.add("[" + s + "]");
			} else if (v instanceof CompoundButton) {
				lst.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s);
			} else if (v instanceof Button) {
				lst.add("<" + s + ">");
			} else if (!s.isEmpty()) {
				lst.add(s);
			}
		} else if (v instanceof ImageView && v.isClickable()) {
			String sName = name(v);
			if (sName != null)
				lst.add("<" + sName + ">");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), lst);
		}
	}

	private static List<MenuItem> optionsMenu(Activity act, RoboMenu menu) {
		List<MenuItem> lst = new ArrayList<MenuItem>();
		try {
			if (act.onCreateOptionsMenu(menu)) {
				act.onPrepareOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++)
					lst.add(menu.getItem(i));
			}
		} catch (RuntimeException ex) {
			// a screen without an options menu
		}
		return lst;
	}

	// ------------------------------------------------------------------ taps

	private void tap(String sTap) {
		Activity top = top();
		if (top == null)
			throw new AssertionError("no screen to tap '" + sTap + "' on");
		if (sTap.equals("@back")) {
			Dialog dlg = shownDialog();
			if (dlg != null)
				dlg.onBackPressed();
			else
				top.onBackPressed();
			return;
		}
		boolean bLong = sTap.startsWith("@long ");
		if (bLong)
			sTap = sTap.substring(6).trim();
		int nEq = bLong ? -1 : sTap.indexOf('=');
		if (nEq > 0) {
			type(top, sTap.substring(0, nEq).trim(), sTap.substring(nEq + 1));
			return;
		}
		Dialog dlg = shownDialog();
		View v = dlg == null ? null : find(dlg.getWindow().getDecorView(), sTap);
		if (v == null)
			v = find(top.getWindow().getDecorView(), sTap);
		if (v != null) {
			if (bLong)
				longClick(v);
			else
				click(v);
			return;
		}
		RoboMenu menu = new RoboMenu(top);
		for (MenuItem item : optionsMenu(top, menu)) {
			if (item.getTitle() != null && sTap.equalsIgnoreCase(item.getTitle().toString().trim())) {
				// chosen from the options panel, which then closes
				top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				top.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
				return;
			}
		}
		throw new AssertionError("nothing on " + top.getClass().getSimpleName() + " shows '" + sTap + "'");
	}

	/**
	 * The content description of a view without text, else "#" and the name of its id.
	 */
	private static String name(View v) {
		if (v.getContentDescription() != null && v.getContentDescription().length() > 0)
			return v.getContentDescription().toString();
		if (v.getId() != View.NO_ID) {
			try {
				return "#" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException ex) {
				// an id made at run time
			}
		}
		return null;
	}

	private static View find(View root, String sText) {
		List<View> lst = new ArrayList<View>();
		flatten(root, lst);
		for (View v : lst)
			if (!(v instanceof TextView) && sText.equals(name(v)))
				return v;
		for (View v : lst)
			if (v instanceof TextView && sText.equals(String.valueOf(((TextView) v).getText()).trim()))
				return v;
		for (View v : lst)
			if (v instanceof TextView && sText.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim()))
				return v;
		return null;
	}

	private static void flatten(View v, List<View> lst) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		lst.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				flatten(g.getChildAt(i), lst);
		}
	}

	/**
	 * Clicks the view, or the nearest clickable view holding it; a row of a list or grid is
	 * clicked as its item.
	 */
	static void click(View v) {
		View target = v;
		while (target != null) {
			ViewParent parent = target.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) parent;
				int nPos = av.getPositionForView(target);
				av.performItemClick(target, nPos, av.getItemIdAtPosition(nPos));
				return;
			}
			if (target.isClickable() && (target.hasOnClickListeners() || target instanceof android.widget.Checkable)) {
				target.performClick();
				return;
			}
			target = parent instanceof View ? (View) parent : null;
		}
		v.performClick();
	}

	/**
	 * Long-presses the view, or the nearest view holding it that takes long presses; a row of a
	 * list is long-pressed as its item.
	 */
	private static void longClick(View v) {
		View target = v;
		while (target != null) {
			ViewParent parent = target.getParent();
			if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemLongClickListener() != null) {
				AdapterView<?> av = (AdapterView<?>) parent;
				int nPos = av.getPositionForView(target);
				av.getOnItemLongClickListener().onItemLongClick(av, target, nPos, av.getItemIdAtPosition(nPos));
				return;
			}
			if (target.isLongClickable()) {
				target.performLongClick();
				return;
			}
			target = parent instanceof View ? (View) parent : null;
		}
		v.performLongClick();
	}

	private void type(Activity top, String sLabel, String sValue) {
		Dialog dlg = shownDialog();
		List<View> lst = new ArrayList<View>();
		if (dlg != null)
			flatten(dlg.getWindow().getDecorView(), lst);
		flatten(top.getWindow().getDecorView(), lst);
		EditText edit = null;
		for (int i = 0; i < lst.size() && edit == null; i++) {
			View v = lst.get(i);
			if (v instanceof EditText && v.isEnabled() && ((EditText) v).getHint() != null
					&& sLabel.equalsIgnoreCase(((EditText) v).getHint().toString().trim())) {
				edit = (EditText) v;
			} else if (v instanceof TextView && !(v instanceof EditText)
					&& sLabel.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
				for (int j = i + 1; j < lst.size(); j++) {
					if (lst.get(j) instanceof EditText) {
						edit = (EditText) lst.get(j);
						break;
					}
				}
			}
		}
		if (edit == null)
			throw new AssertionError("no edit field for '" + sLabel + "' on " + top.getClass().getSimpleName());
		edit.requestFocus();
		edit.setText(sValue);
		edit.clearFocus();
	}
}
