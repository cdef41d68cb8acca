package com.pelvera.android.framework;

import static com.pelvera.android.framework.Start.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.ui.errors.ErrorsJobs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The screens, one job each, walked through the launcher as the manifest starts it
 * (the package's launch intent, then each screen it starts, results handed back as Android does),
 * on the example app that ships in the assets (app_demo: menu Clientes/Productos/Provincias, the
 * Clientes collection with a VBScript message box and a fail-if-empty rule on NOMBRE); then the
 * list's error path (an unreadable collection), the entry-point branch of the launcher and a
 * launcher recreated while the app loads, on an app that the test installs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTopLevelAssets.class)
public class ScreensTest {

	private static final long WAIT_MS = 30000;

	private final ScreenStack<RuntimeException> m_screens = new ScreenStack<RuntimeException>() {
		@Override
		protected void beforeRound() {
			idle();
		}

		@Override
		protected void started(Intent intent) {
			start(intent);
		}
	};
	private final List<String> m_started = new ArrayList<String>();

	@After
	public void tearDown() {
		xoneApp app = xoneApp.getApplication();
		if (app != null && app.appData() != null && app.appData().getUserInterface() instanceof XoneGlobalUI)
			((XoneGlobalUI) app.appData().getUserInterface()).setIsExecuting(false);
	}

	@Test
	public void menuItemShowsCollectionRowsFromDatabase() throws Exception {
		launch();
		execSql("UPDATE gen_clientes SET NOMBRE = 'Ana Torres' WHERE ID = 1");
		MainListCollection list = openList("Clientes");
		assertEquals("Clientes", list.getIntent().getStringExtra("collname"));
		assertTrue(listShows(list, "Ana Torres") && listShows(list, "Luis Gil") && listShows(list, "Marta Ruiz"));
		assertFalse(listShows(list, "Ana Perez"));
	}

	@Test
	public void unreadableCollectionShowsItsErrorInMessageBox() throws Exception {
		launch();
		execSql("DROP TABLE gen_productos");
		click(find(top().findViewById(R.id.mainview), "Productos"));
		final XoneMessageBox box = (XoneMessageBox) follow(XoneMessageBox.class);
		assertEquals("Error", ((TextView) box.findViewById(R.id.mbtitle)).getText().toString());
		String sMessage = ((TextView) box.findViewById(R.id.mbmessage)).getText().toString();
		assertTrue("message: " + sMessage, sMessage.contains("gen_productos"));
		click(box.findViewById(R.id.mbpositive));
		waitFor("the message box didn't close", () -> box.isFinishing() || box.isDestroyed());
	}

	@Test
	public void appErrorShowsItsFailedSql() throws Exception {
		launch();
		openList("Clientes");
		EditView edit = openRow("Ana Perez");
		xoneApp.getAppData().getError().setNumber(5);
		xoneApp.getAppData().getError().setDescription("No se pudo guardar");
		xoneApp.getAppData().getError().setFailedSql("UPDATE gen_clientes SET SALDO = 1");
		ErrorsJobs.ErrorMessage(edit.getHandler(), "", null, xoneApp.getAppData());
		waitFor("the error didn't show", () -> shownDialog() != null);
		String sMessage = String.valueOf(texts(shownDialog().getWindow().getDecorView()));
		assertTrue("message: " + sMessage, sMessage.contains("No se pudo guardar") && sMessage.contains("UPDATE gen_clientes SET SALDO = 1"));
	}

	@Test
	public void headerSearchFiltersTheList() throws Exception {
		launch();
		final MainListCollection list = openList("Clientes");
		type((EditText) list.findViewById(R.id.mainlistheadersearchtext), "c.NOMBRE LIKE '%Luis%'");
		View bt = list.findViewById(R.id.mainlistheadersearchbutton);
		assertTrue("the search button doesn't show", views(list.getWindow().getDecorView()).contains(bt));
		click(bt);
		waitFor("the list isn't filtered", () -> listShows(list, "Luis Gil") && !listShows(list, "Ana Perez"));
	}

	@Test
	public void failedDeleteShowsItsErrorOnTheList() throws Exception {
		launch();
		execSql("CREATE TRIGGER no_borrar BEFORE DELETE ON gen_clientes BEGIN SELECT RAISE(ABORT, 'Cliente con pedidos'); END");
		MainListCollection list = openList("Clientes");
		tapRow(list, "Luis Gil", true);
		settle();
		tapDialog(list.getString(R.string.delete));
		tapDialog(list.getString(R.string.aceptar));
		waitFor("the failed delete showed no error", () -> shownDialog() != null
				&& String.valueOf(texts(shownDialog().getWindow().getDecorView())).contains("Cliente con pedidos"));
	}

	@Test
	public void rowShowsEditScreenWithFields() throws Exception {
		launch();
		openList("Clientes");
		EditView edit = openRow("Ana Perez");
		assertEquals("Ana Perez", fieldAfter(edit, "Nombre").getText().toString());
		assertEquals("600111222", fieldAfter(edit, "Telefono").getText().toString());
		assertTrue(texts(edit.getWindow().getDecorView()).contains("Saludar"));
	}

	@Test
	public void savedFieldIsWrittenToDatabaseAndShownInList() throws Exception {
		launch();
		MainListCollection list = openList("Clientes");
		EditView edit = openRow("Luis Gil");
		type(fieldAfter(edit, "Telefono"), "699000111");
		type(fieldAfter(edit, "Saldo"), "45.5");
		click(find(edit.getWindow().getDecorView(), "Activo"));
		waitFor("the check box didn't reach the record", () -> "0".equals(value(edit, "ACTIVO")));
		menu(edit, R.menu.menu_save);
		waitFor("the edit screen didn't close after saving", () -> top() == list);
		assertEquals("699000111", queryString("SELECT TELEFONO FROM gen_clientes WHERE ID = 2"));
		assertEquals("45.5", queryString("SELECT SALDO FROM gen_clientes WHERE ID = 2"));
		assertEquals("0", queryString("SELECT ACTIVO FROM gen_clientes WHERE ID = 2"));
		waitFor("the list doesn't show the saved value", () -> listShows(list, "699000111"));
	}

	@Test
	public void newRecordIsMadeAndDeleted() throws Exception {
		launch();
		MainListCollection list = openList("Clientes");
		list.findViewById(R.id.mainlistheadernew).performClick();
		EditView edit = (EditView) follow(EditView.class);
		waitFor("the new record's form didn't show", () -> fieldAfter(edit, "Nombre") != null);
		type(fieldAfter(edit, "Nombre"), "Zoe Lara");
		menu(edit, R.menu.menu_save);
		waitFor("the edit screen didn't close after saving", () -> top() == list);
		assertEquals("1", queryString("SELECT COUNT(*) FROM gen_clientes WHERE NOMBRE = 'Zoe Lara'"));
		waitFor("the list doesn't show the new record", () -> listShows(list, "Zoe Lara"));

		tapRow(list, "Zoe Lara", true);
		settle();
		tapDialog(list.getString(R.string.delete));
		tapDialog(list.getString(R.string.aceptar));
		waitFor("the record wasn't deleted", () -> "0".equals(queryString("SELECT COUNT(*) FROM gen_clientes WHERE NOMBRE = 'Zoe Lara'")));
		waitFor("the list still shows the deleted record", () -> !listShows(list, "Zoe Lara"));
	}

	@Test
	public void scriptMessageBoxShows() throws Exception {
		launch();
		openList("Clientes");
		EditView edit = openRow("Ana Perez");
		click(find(edit.getWindow().getDecorView(), "Saludar"));
		waitFor("the script's message box didn't show", () -> shownDialog() != null
				&& texts(shownDialog().getWindow().getDecorView()).contains("Hola, Ana Perez"));
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Demo"));
		tapDialog("OK");
		waitFor("the script didn't get the answer", () -> !((XoneGlobalUI) xoneApp.getAppData().getUserInterface()).getIsExecuting());
		// the next box shows its own text
		type(fieldAfter(edit, "Nombre"), "Ana Lopez");
		click(find(edit.getWindow().getDecorView(), "Saludar"));
		waitFor("the second message box shows the first one's text", () -> shownDialog() != null
				&& texts(shownDialog().getWindow().getDecorView()).contains("Hola, Ana Lopez"));
	}

	@Test
	public void buttonNodeChangesFieldAndFormShowsIt() throws Exception {
		launch();
		openList("Clientes");
		final EditView edit = openRow("Ana Perez");
		click(find(edit.getWindow().getDecorView(), "Sumar 10"));
		waitFor("the form doesn't show the field the node changed", () -> "130.50".equals(fieldAfter(edit, "Saldo").getText().toString()));
	}

	@Test
	public void emptyRequiredFieldIsRefusedWithAppMessage() throws Exception {
		launch();
		MainListCollection list = openList("Clientes");
		list.findViewById(R.id.mainlistheadernew).performClick();
		EditView edit = (EditView) follow(EditView.class);
		waitFor("the new record's form didn't show", () -> fieldAfter(edit, "Telefono") != null);
		type(fieldAfter(edit, "Telefono"), "611222333");
		menu(edit, R.menu.menu_save);
		waitFor("the app's message didn't show", () -> shownDialog() != null
				&& texts(shownDialog().getWindow().getDecorView()).contains("El nombre es obligatorio"));
		assertTrue("the edit screen closed", top() == edit && !edit.isFinishing());
		assertEquals("0", queryString("SELECT COUNT(*) FROM gen_clientes WHERE TELEFONO = '611222333'"));
	}

	/**
	 * An app whose mappings name an edit screen as entry point, opened as a shortcut opens it:
	 * the launch intent with the app's name. Cancelling that screen quits the app.
	 */
	@Test
	public void entryPointEditScreenOpensInsteadOfMenuAndQuitsAppWhenClosed() throws Exception {
		installNotas("notas", "autologon=\"true\" entry-point=\"Notas\" entry-point-mode=\"edit\"", "");
		final mainEntry main = launchApp("notas");
		final EditView edit = (EditView) follow(EditView.class);
		assertEquals(511, edit.getIntent().getIntExtra("requestCode", -1));
		assertEquals("Notas", edit.getIntent().getStringExtra("collname"));
		waitFor("the entry point shows no fields", () -> fieldAfter(edit, "Nota") != null);
		assertFalse("the menu was built", texts(main.findViewById(R.id.mainview)).contains("Notas"));

		menu(edit, R.id.item01);
		waitFor("cancelling the entry point didn't quit the app", () -> main.isFinishing() || main.isDestroyed());
		assertTrue(xoneApp.getApplication().isExitApp());
		assertEquals("0", queryString(new File(TestApps.appDir("notas"), "notas.db"), "SELECT COUNT(*) FROM gen_notas"));
	}

	/**
	 * An attachment field's browse button opens the file browser; the file picked there becomes
	 * the field's value.
	 */
	@Test
	public void attachmentPickedInFileBrowserFillsTheField() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.write(new File(Environment.getExternalStorageDirectory(), "contrato.txt").toPath(), "Ana".getBytes());
		installNotas("adjuntos", "autologon=\"true\" entry-point=\"Notas\" entry-point-mode=\"edit\"", "");
		launchApp("adjuntos");
		final EditView edit = (EditView) follow(EditView.class);
		waitFor("the attachment field didn't show", () -> edit.findViewById(R.id.editattviewbutton) != null);
		click(edit.findViewById(R.id.editattviewbutton));
		Activity browser = follow(com.pelvera.android.browser.XoneFileBrowser.class);
		click(find(browser.getWindow().getDecorView(), "contrato.txt"));
		waitFor("the picked file isn't the field's value", () -> top() == edit && "contrato.txt".equals(value(edit, "ADJUNTO")));
	}

	/**
	 * A locked item of the edit screen's navigation drawer runs no node; the next item runs its own.
	 */
	@Test
	public void lockedDrawerItemRunsNoNode() throws Exception {
		installNotas("cajon", "autologon=\"true\" entry-point=\"Notas\" entry-point-mode=\"edit\"",
				"<navigationdrawer name=\"menu\" orientation=\"left\"><prop name=\"B1\" title=\"Uno\" method=\"uno\" locked=\"true\"/>"
				+ "<prop name=\"B2\" title=\"Dos\" method=\"dos\"/></navigationdrawer>"
				+ "<uno><action name=\"runscript\"><script language=\"vbscript\">this(\"TEXTO\") = \"uno\"</script></action></uno>"
				+ "<dos><action name=\"runscript\"><script language=\"vbscript\">this(\"ADJUNTO\") = \"dos\"</script></action></dos>");
		launchApp("cajon");
		final EditView edit = (EditView) follow(EditView.class);
		waitFor("the form didn't show", () -> fieldAfter(edit, "Nota") != null);
		ViewGroup drawer = (ViewGroup) edit.findViewById(R.id.drawer_layout);
		ListView lv = (ListView) drawer.getChildAt(drawer.getChildCount() - 1);
		lv.getAdapter().getView(0, null, lv).performClick();
		lv.getAdapter().getView(1, null, lv).performClick();
		// the nodes run one after another, in the order of the taps
		waitFor("the second item's node didn't run", () -> "dos".equals(value(edit, "ADJUNTO")));
		assertFalse("the locked item ran its node", "uno".equals(value(edit, "TEXTO")));
	}

	/**
	 * Without autologon the launcher asks for the user: a wrong password is refused with the
	 * logon's message and asked again; the right one opens the menu.
	 */
	@Test
	public void loginDialogRefusesWrongPasswordThenOpensMenu() throws Exception {
		installNotas("clave", "", "");
		final mainEntry main = launchApp("clave");
		waitFor("the login dialog didn't show", () -> shownDialog() != null && shownDialog().findViewById(R.id.username_edit) != null);
		final Dialog dlgLogin = shownDialog();
		logon(dlgLogin, "ana", "999");
		waitFor("the wrong password wasn't refused", () -> shownDialog() != null && shownDialog() != dlgLogin
				&& texts(shownDialog().getWindow().getDecorView()).contains(main.getString(R.string.usererror)));
		assertFalse(xoneApp.getApplication().loginFinish);
		tapDialog(main.getString(R.string.aceptar));
		waitFor("the login dialog didn't show again", () -> shownDialog() == dlgLogin);
		logon(dlgLogin, "ana", "123");
		waitFor("the menu didn't show", () -> texts(main.findViewById(R.id.mainview)).contains("Notas"));
		assertTrue(xoneApp.getApplication().loginFinish);
	}

	/**
	 * The launcher recreated (a rotation) once it has asked for the load screen keeps the app it
	 * set up: the load's result comes back to the new launcher, which logs on and shows the menu,
	 * and the app is not set up and loaded a second time.
	 */
	@Test
	public void launcherRecreatedWhileTheAppLoadsLoadsItOnce() throws Exception {
		installNotas("giro", "", "");
		launchApp("giro");
		final mainEntry main = (mainEntry) m_screens.recreateTop();
		waitFor("the login dialog didn't show", () -> shownDialog() != null && shownDialog().findViewById(R.id.username_edit) != null);
		logon(shownDialog(), "ana", "123");
		waitFor("the menu didn't show", () -> texts(main.findViewById(R.id.mainview)).contains("Notas"));
		assertEquals("[loadapp]", m_started.toString());
	}

	private static void logon(Dialog dlg, String sUser, String sPassword) throws InterruptedException {
		type((EditText) dlg.findViewById(R.id.username_edit), sUser);
		type((EditText) dlg.findViewById(R.id.password_edit), sPassword);
		((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Installs a small app (collection Notas, one user "ana" with password "123", a menu) whose
	 * app node has the given attributes (and Notas the given nodes).
	 */
	private static void installNotas(String sAppName, String sAppAttrs, String sNotasNodes) throws Exception {
		TestApps.install(sAppName,
				"<xone>"
				+ "<app name=\"" + sAppName + "\" " + sAppAttrs + "/>"
				+ "<connection connstring=\"sqlite:./notas.db\"/>"
				+ "<coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" updateobj=\"empresas\" idfieldname=\"ID\" classname=\"XoneCompany\" special=\"true\">"
				+ "<prop name=\"NOMBRE\" type=\"T50\" title=\"Empresa\" visible=\"3\"/></coll>"
				+ "<coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" updateobj=\"usuarios\" idfieldname=\"ID\" classname=\"XoneUser\" special=\"true\">"
				+ "<prop name=\"NOMBRE\" type=\"T50\" title=\"Usuario\" visible=\"3\"/><prop name=\"PWD\" type=\"T50\" title=\"Clave\" visible=\"0\"/></coll>"
				+ "<coll name=\"Notas\" sql=\"SELECT * FROM gen_notas\" updateobj=\"notas\" idfieldname=\"ID\">"
				+ "<group id=\"1\" name=\"Notas\"/><prop name=\"TEXTO\" group=\"1\" type=\"T50\" title=\"Nota\" visible=\"3\"/>"
				+ "<prop name=\"ADJUNTO\" group=\"1\" type=\"AT\" title=\"Adjunto\" visible=\"3\"/>" + sNotasNodes + "</coll>"
				+ "</xone>",
				"<appwizard><menus><item name=\"Notas\"><props caption=\"Notas\"/><coll name=\"Notas\" mode=\"0\"/></item></menus></appwizard>",
				"CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY, ROWID VARCHAR(35), NOMBRE VARCHAR(50))",
				"INSERT INTO gen_empresas VALUES (1, 'NOTA0001EMP000000000001', 'Notas')",
				"CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY, ROWID VARCHAR(35), NOMBRE VARCHAR(50), PWD VARCHAR(50))",
				"INSERT INTO gen_usuarios VALUES (1, 'NOTA0001USR000000000001', '', '')",
				"INSERT INTO gen_usuarios VALUES (2, 'NOTA0001USR000000000002', 'ana', '123')",
				"CREATE TABLE gen_notas (ID INTEGER PRIMARY KEY, ROWID VARCHAR(35), TEXTO VARCHAR(50), ADJUNTO VARCHAR(255))",
				"CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ROWID VARCHAR(255), OPERID VARCHAR(255), "
				+ "TIMESTAMP VARCHAR(50), OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT, DMID INTEGER, CONDITIONAL INTEGER, TBL VARCHAR(255), TYPE INTEGER)");
	}

	/**
	 * Starts the launcher with the package's launch intent; with an app name, on that installed
	 * app, as a shortcut does.
	 */
	private mainEntry launchApp(String sAppName) {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("the manifest names no launcher activity", launch);
		if (sAppName != null)
			launch.putExtra("appname", sAppName);
		return m_screens.push(mainEntry.class, launch);
	}

	// ------------------------------------------------------------------ screens

	/**
	 * Starts the launcher as Android does for the package and follows the screens it starts until
	 * it is back on top with its menu.
	 */
	private mainEntry launch() throws Exception {
		final mainEntry main = launchApp(null);
		waitFor("the main menu didn't show", () -> {
			View v = main.findViewById(R.id.mainview);
			return top() == main && v instanceof ViewGroup && texts(v).contains("Clientes");
		});
		return main;
	}

	private MainListCollection openList(String sMenuItem) throws Exception {
		click(find(top().findViewById(R.id.mainview), sMenuItem));
		final MainListCollection list = (MainListCollection) follow(MainListCollection.class);
		waitFor("the list shows no rows", () -> listShows(list, "Marta Ruiz"));
		return list;
	}

	private EditView openRow(String sRow) throws Exception {
		tapRow((MainListCollection) top(), sRow, false);
		final EditView edit = (EditView) follow(EditView.class);
		waitFor("the edit screen shows no fields", () -> fieldAfter(edit, "Nombre") != null);
		return edit;
	}

	/**
	 * Follows the started screens until one of the class is on top.
	 */
	private Activity follow(final Class<? extends Activity> cls) throws Exception {
		waitFor(cls.getSimpleName() + " didn't start: " + m_started, () -> {
			followScreens();
			return cls.isInstance(top());
		});
		return top();
	}

	private void followScreens() {
		m_screens.follow(50);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			m_started.add(cls.getSimpleName());
			m_screens.push(cls, intent);
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
	}

	private Activity top() {
		return m_screens.top();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Runs the main looper (the background tasks run on their own) until the condition holds.
	 */
	private void waitFor(String sWhat, BooleanSupplier cond) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			idle();
			followScreens();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > nEnd)
				throw new AssertionError(sWhat + "; on top: " + top() + " " + (top() == null ? "" : texts(top().getWindow().getDecorView())));
			Thread.sleep(10);
		}
	}

	// ------------------------------------------------------------------ views

	private static List<String> texts(View root) {
		List<String> lst = new ArrayList<String>();
		for (View v : views(root))
			if (v instanceof TextView && ((TextView) v).getText() != null)
				lst.add(((TextView) v).getText().toString().trim());
		return lst;
	}

	private static List<View> views(View root) {
		List<View> lst = new ArrayList<View>();
		flatten(root, lst);
		return lst;
	}

	private static void flatten(View v, List<View> lst) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		lst.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				flatten(((ViewGroup) v).getChildAt(i), lst);
	}

	private static View find(View root, String sText) {
		for (View v : views(root))
			if (v instanceof TextView && sText.equals(String.valueOf(((TextView) v).getText()).trim()))
				return v;
		throw new AssertionError("nothing shows '" + sText + "': " + texts(root));
	}

	/**
	 * The adapter position of the list's row that shows the text (shown or scrolled off), or -1.
	 */
	private static int rowPos(MainListCollection list, String sText) {
		ListView lv = (ListView) list.findViewById(R.id.mainlist);
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (texts(lv.getAdapter().getView(i, null, lv)).contains(sText))
				return i;
		return -1;
	}

	private static boolean listShows(MainListCollection list, String sText) {
		return rowPos(list, sText) >= 0;
	}

	/**
	 * Taps (or long-presses) the list's row that shows the text, as the user does.
	 */
	private static void tapRow(MainListCollection list, String sText, boolean bLong) {
		ListView lv = (ListView) list.findViewById(R.id.mainlist);
		int nPos = rowPos(list, sText);
		assertTrue("the list shows no row '" + sText + "'", nPos >= 0);
		View row = lv.getAdapter().getView(nPos, null, lv);
		if (bLong)
			lv.getOnItemLongClickListener().onItemLongClick(lv, row, nPos, lv.getItemIdAtPosition(nPos));
		else
			lv.performItemClick(row, nPos, lv.getItemIdAtPosition(nPos));
	}

	/**
	 * The first edit field after the label, or null.
	 */
	private static EditText fieldAfter(Activity act, String sLabel) {
		List<View> lst = views(act.getWindow().getDecorView());
		for (int i = 0; i < lst.size(); i++) {
			View v = lst.get(i);
			if (v instanceof TextView && !(v instanceof EditText) && sLabel.equals(String.valueOf(((TextView) v).getText()).trim()))
				for (int j = i + 1; j < lst.size(); j++)
					if (lst.get(j) instanceof EditText)
						return (EditText) lst.get(j);
		}
		return null;
	}

	/**
	 * The value the edit screen's record holds for the field.
	 */
	private static String value(EditView edit, String sProp) {
		try {
			return String.valueOf(edit.getCurrentXoneObject().get(sProp));
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	private static void type(EditText edit, String sValue) {
		edit.requestFocus();
		edit.setText(sValue);
		edit.clearFocus();
	}

	/**
	 * Picks an options menu item as the phone does: selected, then the menu closes.
	 */
	private static void menu(Activity act, int nItemId) {
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(nItemId);
		assertNotNull("no menu item " + nItemId, item);
		act.onOptionsItemSelected(item);
		act.onOptionsMenuClosed(menu);
	}

	private static Dialog shownDialog() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	private static void tapDialog(String sText) throws InterruptedException {
		Dialog dlg = shownDialog();
		assertNotNull("no dialog shows '" + sText + "'", dlg);
		if (dlg instanceof AlertDialog && ((AlertDialog) dlg).getListView() != null
				&& ((AlertDialog) dlg).getListView().getAdapter() != null) {
			ListView lv = ((AlertDialog) dlg).getListView();
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				if (sText.equals(String.valueOf(lv.getAdapter().getItem(i))) || texts(lv.getChildAt(i)).contains(sText)) {
					lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
					settle();
					return;
				}
			}
		}
		click(find(dlg.getWindow().getDecorView(), sText));
		settle();
	}

	// ------------------------------------------------------------------ database

	private static File database() {
		return new File(TestApps.appDir("demo"), "demo.db");
	}

	/**
	 * Changes the installed app's database, as another writer (the replicator) would.
	 */
	private static void execSql(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL(sql);
		} finally {
			db.close();
		}
	}

	private static String queryString(String sql) {
		return queryString(database(), sql);
	}

	private static String queryString(File fDb, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery(sql, null);
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}
}
