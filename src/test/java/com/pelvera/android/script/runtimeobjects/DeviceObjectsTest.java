package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.Settings;

import com.pelvera.android.framework.TestApps;
import com.pelvera.android.framework.mainEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The objects scripts use for intents, drawing, validation, the device's settings and
 * battery, and the replicator's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceObjectsTest {

	@Test
	public void androidIntentStartsTheActivityItBuilt() throws Exception {
		ScriptApp s = ScriptApp.load("javascript",
				"var i = createObject('AndroidIntent');\n"
				+ "i.setAction('android.content.Intent', 'ACTION_VIEW').setData('geo:40.41,-3.70')"
				+ ".putStringExtra('origin', 'script').addFlag(268435456);\n"
				+ "self.put('RESULT', '' + i.startActivity());\n");
		mainEntry main = s.mainScreen();

		s.mustRun(0);

		assertEquals("0", s.field("RESULT"));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("geo:40.41,-3.70", started.getDataString());
		assertEquals("script", started.getStringExtra("origin"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void androidIntentSendsABroadcastWithoutAPermission() throws Exception {
		ScriptApp s = ScriptApp.load("javascript",
				"var i = createObject('AndroidIntent');\n"
				+ "i.setAction('android.content.Intent', 'ACTION_VIEW');\n"
				+ "self.put('RESULT', '' + i.sendBroadcast());\n");

		s.mustRun(0);

		assertEquals("0", s.field("RESULT"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_VIEW, sent.get(sent.size() - 1).getAction());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageDrawingSavesAPngWithItsText() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set d = CreateObject(\"ImageDrawing\")\n"
				+ "d.Create 200, 80\n"
				+ "d.SetBackgroundColor \"#FFFFFF\"\n"
				+ "d.SetFontSize 40\n"
				+ "d.SetFontStyle \"bold\"\n"
				+ "d.AddTextSetXY \"Hola\", 10, 60\n"
				+ "this(\"RESULT\") = d.Save(\"./card.png\")\n");
		s.openEditView();

		s.mustRun(0);

		File png = new File(ScriptApp.dir(), "card.png");
		assertEquals(png.getAbsolutePath(), s.field("RESULT"));
		Bitmap bmp = BitmapFactory.decodeFile(png.getAbsolutePath());
		assertEquals(200, bmp.getWidth());
		assertEquals(80, bmp.getHeight());
		// the text is drawn in black on white, within the box it was set at
		int nDark = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 80; y++)
				if (Color.red(bmp.getPixel(x, y)) < 100)
					nDark++;
		assertTrue("dark pixels: " + nDark, nDark > 100);
		assertEquals(Color.WHITE, bmp.getPixel(199, 5));
	}

	@Test
	public void validatorTellsGoodValuesFromBadOnes() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set v = CreateObject(\"XOneValidator\")\n"
				+ "r = v.ValidateNIF(\"12345678Z\") & v.ValidateNIF(\"12345678A\")\n"
				+ "r = r & v.ValidateCIF(\"A58818501\") & v.ValidateCIF(\"A58818502\")\n"
				+ "r = r & v.ValidateSpanishResidenceCard(\"X1234567L\") & v.ValidateSpanishResidenceCard(\"X1234567A\")\n"
				+ "r = r & v.ValidateSpanishSocialSecurityNumber(\"281234567840\") & v.ValidateSpanishSocialSecurityNumber(\"281234567841\")\n"
				+ "r = r & v.ValidateCreditCardNumber(\"20770024070031025757\") & v.ValidateCreditCardNumber(\"20770024170031025757\")\n"
				+ "r = r & v.ValidateEmail(\"ana@example.com\") & v.ValidateEmail(\"ana@\")\n"
				+ "r = r & v.ValidatePhoneNumber(\"+34 600 111 222\") & v.ValidatePhoneNumber(\"call me\")\n"
				+ "r = r & v.ValidateIPv4(\"192.168.1.10\") & v.ValidateIPv4(\"300.1.1.1\")\n"
				+ "r = r & v.ValidateIPv6(\"2001:db8:0:0:0:0:2:1\") & v.ValidateIPv6(\"2001:db8::g\")\n"
				+ "r = r & v.ValidateBluetoothMACAddress(\"00:11:22:aa:bb:cc\") & v.ValidateBluetoothMACAddress(\"00:11:22\")\n"
				+ "r = r & \"|\" & v.GetDNILetter(12345678) & v.GetDNILetter(12)\n"
				+ "this(\"RESULT\") = r\n");

		s.mustRun(0);

		// 0 is valid, 1 is not
		assertEquals("01010101010101010101|Z1", s.field("RESULT"));
	}

	@Test
	public void systemSettingsWritesAndReadsAGlobalSetting() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"SystemSettings.DEVICE_NAME = \"bench-7\"\n"
				+ "this(\"RESULT\") = SystemSettings.DEVICE_NAME & \"|\" & SystemSettings.GMT_OFFSET\n");
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			s.mustRun(0);
		} finally {
			TimeZone.setDefault(zone);
		}

		assertEquals("bench-7", Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Global.DEVICE_NAME));
		assertEquals("bench-7|5.5", s.field("RESULT"));
	}

	@Test
	public void deviceInfoReadsTheBattery() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"this(\"RESULT\") = DeviceInfo.BatteryLevelPercentage & \"|\" & DeviceInfo.BatteryVoltage"
				+ " & \"|\" & DeviceInfo.BatteryTemperature\n");
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
		battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 3850);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 253);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

		s.mustRun(0);

		assertEquals("90|3.85|25.3", s.field("RESULT"));
	}

	@Test
	public void replicaConsoleReportsTheReplicatorFigures() throws Exception {
		ScriptApp s = ScriptApp.load("javascript",
				"self.put('RESULT', replica.getRecordsRX() + ',' + replica.getRecordsTX() + ',' + replica.getTotalRecordsRX()"
				+ " + ',' + replica.getTotalRecordsTX() + ',' + replica.getRecordsPend() + ',' + replica.getMid()"
				+ " + ',' + replica.getDatabaseId() + ',' + replica.getLicense());\n"
				+ "self.put('TEXT', replica.getLog());\n");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("com.pelvera.replicator.shared." + ScriptApp.APP, 0).edit()
				.putInt("rxsession", 5).putInt("txsession", 3).putInt("rx", 120).putInt("tx", 45).commit();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(ScriptApp.dir(), "objtests.db").getPath(), null, 0);
		try {
			db.execSQL("CREATE TABLE master_replica_queue (id INTEGER PRIMARY KEY, sql TEXT)");
			db.execSQL("INSERT INTO master_replica_queue (sql) VALUES ('UPDATE a SET b=1'), ('UPDATE a SET b=2')");
		} finally {
			db.close();
		}
		Files.write(new File(context.getFilesDir(), ScriptApp.APP + ".log").toPath(),
				"##XONEREPLICATORTAG## null cycle 1\nsent 3\n##XONEREPLICATORTAG## null cycle 2\nsent 0\n".getBytes(StandardCharsets.UTF_8));

		s.mustRun(0);

		assertEquals("5,3,120,45,2,1,1," + TestApps.LICENSE_NUMBER, s.field("RESULT"));
		// the newest entry first
		assertEquals("cycle 2\nsent 0cycle 1\nsent 3", s.field("TEXT"));
	}
}
