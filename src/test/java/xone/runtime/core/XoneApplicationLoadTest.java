package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.TestApps;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.xml.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An app definition made here loads through xoneApp and LoadAppAsyncTask into a
 * XoneApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneApplicationLoadTest {

	static final String MAPPINGS =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xone>\n"
			+ "	<app name=\"shop\" version=\"2.1\"/>\n"
			+ "	<connection connstring=\"sqlite:./shop.db\"/>\n"
			+ "	<stylesheet file=\"app.css\"/>\n"
			+ "	<coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" updateobj=\"empresas\" idfieldname=\"ID\" classname=\"XoneCompany\">\n"
			+ "		<prop name=\"NOMBRE\" type=\"T50\" title=\"Nombre\"/>\n"
			+ "	</coll>\n"
			+ "	<coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" updateobj=\"usuarios\" idfieldname=\"ID\" classname=\"XoneUser\">\n"
			+ "		<prop name=\"NOMBRE\" type=\"T50\" title=\"Nombre\"/>\n"
			+ "		<prop name=\"PWD\" type=\"T50\" title=\"Clave\"/>\n"
			+ "	</coll>\n"
			+ "	<coll name=\"Clientes\" sql=\"SELECT * FROM gen_clientes\" updateobj=\"clientes\" idfieldname=\"ID\">\n"
			+ "		<prop name=\"NOMBRE\" type=\"T50\" title=\"Nombre\"/>\n"
			+ "		<prop name=\"SALDO\" type=\"N2\" title=\"Saldo\"/>\n"
			+ "		<sumar><action name=\"runscript\"><script language=\"javascript\">"
			+ "self.put(\"SALDO\", Number(self.get(\"SALDO\")) + 10);</script></action></sumar>\n"
			+ "	</coll>\n"
			+ "</xone>\n";

	static final String[] DATA = {
			"CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY, ROWID TEXT, NOMBRE TEXT)",
			"CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY, ROWID TEXT, NOMBRE TEXT, PWD TEXT)",
			"CREATE TABLE gen_clientes (ID INTEGER PRIMARY KEY, ROWID TEXT, NOMBRE TEXT, SALDO NUMERIC)",
			"INSERT INTO gen_empresas (ID, NOMBRE) VALUES (1, 'Tienda')",
			"INSERT INTO gen_usuarios (ID, NOMBRE, PWD) VALUES (7, 'ana', 'secreto')",
			"INSERT INTO gen_clientes (ID, NOMBRE, SALDO) VALUES (1, 'Ana Perez', 10.5)",
			"INSERT INTO gen_clientes (ID, NOMBRE, SALDO) VALUES (2, 'Luis Gil', 0)" };

	private File m_appDir;

	@Before
	public void setUp() throws Exception {
		m_appDir = TestApps.install("shop", MAPPINGS, null, DATA);
	}

	@Test
	public void readsTheLicenceIntoTheMainConnection() throws Exception {
		XoneApplication app = TestApps.load("shop");

		assertTrue(xoneApp.getApplication().getAppisLoad());
		// TESTAPPLICENCE0000 0001 01: mid 1, dbId 1
		assertEquals(1, app.GetConnection().getMID());
		assertEquals(1, app.GetConnection().getDBID());
	}

	@Test
	public void refusesALicenceNumberOfTheWrongLength() throws Exception {
		TestApps.writeFile("shop", "license.ini", "License=TESTAPPLICENCE00000001\r\n");

		XoneApplication app = TestApps.load("shop");

		assertFalse(xoneApp.getApplication().getAppisLoad());
		assertNull(app.GetConnection());
		assertShowsTheLicenceLengthError();
	}

	@Test
	public void showsTheLoadErrorWhileTheSplashVideoPlays() throws Exception {
		TestApps.writeFile("shop", "license.ini", "License=TESTAPPLICENCE00000001\r\n");
		TestApps.writeFile("shop", "splash.mp4", "video");

		TestApps.load("shop");

		assertNotNull(TestApps.loadActivity().findViewById(R.id.loadappvideoruntime));
		assertShowsTheLicenceLengthError();
	}

	@Test
	public void readsAnAppIniWithAccentedText() throws Exception {
		TestApps.writeFile("shop", "app.ini", "Caption=Tienda Pe\u00f1a\r\nUseTranslation=false\r\n");

		assertEquals("false", Utils.getFieldFromFile(new File(m_appDir, "app.ini"), "UseTranslation"));
	}

	@Test
	public void buildsCollectionsFromTheMappings() throws Exception {
		TestApps.writeFile("shop", "app.css", "prop {\n  text-forecolor: #FF0000;\n}\n");
		XoneApplication app = TestApps.load("shop");

		XoneDataCollection clientes = app.GetCollection("Clientes");
		XoneDataCollection usuarios = app.GetCollection("Usuarios");
		assertEquals("Clientes", clientes.getName());
		assertEquals("Usuarios", usuarios.getName());
		assertTrue(usuarios.CreateObject() instanceof XoneUser);
		assertNull(app.GetCollection("Proveedores"));
		assertEquals("#FF0000", clientes.FieldPropertyValue("NOMBRE", "text-forecolor"));
	}

	@Test
	public void readsAnEmptiedAttributeAsEmptyEveryTime() throws Exception {
		TestApps.install("shop", MAPPINGS.replace("title=\"Saldo\"", "title=\"Saldo\" mask=\"##XONE_EMPTY_STRING##\""), null, DATA);
		XoneDataCollection clientes = TestApps.load("shop").GetCollection("Clientes");

		assertEquals("", clientes.FieldPropertyValue("SALDO", "mask"));
		assertEquals("", clientes.FieldPropertyValue("SALDO", "mask"));
	}

	@Test
	public void readsAStylesheetKeyWithABlankBeforeItsColon() throws Exception {
		TestApps.writeFile("shop", "app.css", "prop {\n  text-forecolor : #FF0000;\n}\n");
		XoneApplication app = TestApps.load("shop");

		assertEquals("#FF0000", app.GetCollection("Clientes").FieldPropertyValue("NOMBRE", "text-forecolor"));
	}

	@Test
	public void aCollectionsMappingNodeSurvivesJavaSerialization() throws Exception {
		XmlNode node = TestApps.load("shop").GetCollection("Clientes").getProperties();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(node);

		XmlNode copy = (XmlNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Clientes", copy.getAttrValue("name"));
	}

	@Test
	public void logsTheUserOn() throws Exception {
		XoneApplication app = TestApps.load("shop");

		assertTrue(app.LogonUser("ana", "secreto", ""));
		assertEquals("ana", app.getUser().get("NOMBRE"));
		assertEquals("Tienda", app.getCurrentCompany().get("NOMBRE"));
		assertEquals("7", app.getUserIdColl());
	}

	@Test
	public void reportsAFailedLogonThroughGetError() throws Exception {
		XoneApplication app = TestApps.load("shop");

		assertFalse(app.LogonUser("ana", "otra", ""));
		assertNull(app.getUser());
		assertTrue(app.getError().getNumber() != 0);
		assertEquals("Incorrect user or password.", app.getError().getDescription());
	}

	@Test
	public void runsAJavaScriptActionWithTheLoggedCompanyInScope() throws Exception {
		XoneApplication app = TestApps.load("shop");
		assertTrue(app.LogonUser("ana", "secreto", ""));
		XoneDataObject luis = app.GetCollection("Clientes").GetObject("ID", 2L);

		assertTrue(luis.ExecuteNode("sumar"));
		assertEquals(10, ((Number) luis.get("SALDO")).intValue());
	}

	@Test
	public void loadsSavesAndDeletesObjectsInTheDatabase() throws Exception {
		XoneApplication app = TestApps.load("shop");
		XoneDataCollection coll = app.GetCollection("Clientes");

		assertTrue(coll.LoadAll());
		assertEquals(2, coll.getCount());
		XoneDataObject ana = coll.GetObject("ID", 1L);
		assertEquals("Ana Perez", ana.get("NOMBRE"));

		ana.put("NOMBRE", "Ana Lopez");
		assertTrue(ana.Save());
		XoneDataObject nuevo = coll.CreateObject();
		nuevo.put("NOMBRE", "Eva Ruiz");
		assertTrue(nuevo.Save());
		assertEquals("Ana Lopez", queryName(1));
		assertEquals(3, countRows());

		assertTrue(coll.GetObject("ID", 2L).DeleteObject());
		assertNull(queryName(2));
		assertEquals(2, countRows());
	}

	@Test
	public void closesADatabaseOnlyForASenderHoldingTheCommandPermission() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(pi);
		File fDb = new File(m_appDir, "shop.db");
		Intent intent = new Intent("XONESPECIALCOMMAND").putExtra("command", "closedatabaseconnections")
				.putExtra("connectionstring", fDb.getPath());

		app.createPackageContext(pi.packageName, 0).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fDb.exists());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fDb.exists());
	}

	@Test
	public void keepsTheOperationsQueuedBeforeTheLoad() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(m_appDir, "shop.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT)");
			// one operation saved in an earlier run, one left by a save that never finished
			db.execSQL("INSERT INTO master_replica_queue (ROWID, OPER, SESSIONID, SQL) VALUES ('R1', 2, NULL, 'UPDATE gen_clientes SET NOMBRE=''Ana Lopez'' WHERE ID=1')");
			db.execSQL("INSERT INTO master_replica_queue (ROWID, OPER, SESSIONID, SQL) VALUES ('R2', 2, 3, 'UPDATE gen_clientes SET NOMBRE=''Luis'' WHERE ID=2')");
		} finally {
			db.close();
		}

		TestApps.load("shop");

		db = SQLiteDatabase.openDatabase(new File(m_appDir, "shop.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT ROWID FROM master_replica_queue", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("R1", c.getString(0));
		} finally {
			db.close();
		}
	}

	@Test
	public void storesAnAccountCodeWithItsCheckDigits() throws Exception {
		TestApps.install("shop", MAPPINGS.replace("<prop name=\"SALDO\"", "<prop name=\"CUENTA\" type=\"TC\" title=\"Cuenta\"/><prop name=\"SALDO\""), null, DATA);
		XoneApplication app = TestApps.load("shop");
		XoneDataObject ana = app.GetCollection("Clientes").GetObject("ID", 1L);

		ana.put("CUENTA", "2100-0418-XX-0200051332");
		assertEquals("2100-0418-45-0200051332", ana.get("CUENTA"));
	}

	@Test
	public void refusesANewObjectThatRepeatsAUniqueField() throws Exception {
		TestApps.install("shop", MAPPINGS.replace("title=\"Nombre\"/>\n\t\t<prop name=\"SALDO\"", "title=\"Nombre\" unique-filter=\"NOMBRE=##FLD_NOMBRE##\"/>\n\t\t<prop name=\"SALDO\""), null, DATA);
		XoneApplication app = TestApps.load("shop");
		XoneDataObject nuevo = app.GetCollection("Clientes").CreateObject();
		nuevo.put("NOMBRE", "Ana Perez");

		try {
			nuevo.Save();
			fail("saved a second 'Ana Perez'");
		} catch (XoneGenericException e) {
			assertEquals(-7000, e.getCode());
		}
		assertEquals(2, countRows());
	}

	@Test
	public void savesANewObjectThatPassesACombinedRule() throws Exception {
		TestApps.install("shop", MAPPINGS.replace("</sumar>\n", "</sumar>\n\t\t<insert><rule name=\"combined\" oper=\"and\"><rule name=\"is-not-null\" field=\"NOMBRE\"/></rule></insert>\n"), null, DATA);
		XoneApplication app = TestApps.load("shop");
		XoneDataObject nuevo = app.GetCollection("Clientes").CreateObject();
		nuevo.put("NOMBRE", "Eva Ruiz");

		assertTrue(nuevo.Save());
		assertEquals(3, countRows());
	}

	/** The load error dialog says that the licence number has the wrong length. */
	private static void assertShowsTheLicenceLengthError() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dlg);
		TextView txt = (TextView) dlg.findViewById(android.R.id.message);
		String sExpected = RuntimeEnvironment.getApplication().getString(R.string.errorloadinglicenseincorrectlicensenumberlength);
		assertTrue(txt.getText().toString().startsWith(sExpected));
	}

	private String queryName(long nId) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(m_appDir, "shop.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT NOMBRE FROM gen_clientes WHERE ID = ?", new String[] { String.valueOf(nId) })) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	private int countRows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(m_appDir, "shop.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM gen_clientes", null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}
}
