package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The payment objects of scripts. The pinpad runs in its debug mode (the pinpad app
 * isn't on this host); the stores answer "unpaid".
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentObjectsTest {

	@Test
	public void pinpadInDebugModePaysAndFillsTheObject() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set p = CreateObject(\"PinpadPayment\")\n"
				+ "p.SetDebugMode \"true\"\n"
				+ "r = p.Connect()\n"
				+ "this(\"amount\") = 12.5\n"
				+ "r = r & \"|\" & p.Payment(this)\n"
				+ "p.Disconnect\n"
				+ "this(\"RESULT\") = r\n");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		boolean bOk = s.runInBackground(30000);

		assertEquals(s.error(), true, bOk);
		assertEquals("0|0", s.field("RESULT"));
		assertEquals("Pepito Perez", s.field("ownername"));
		assertEquals("0", String.valueOf(s.field("error")));
		assertTrue(String.valueOf(s.field("clientticket")).startsWith("-COPIA PARA EL CLIENTE-"));
	}

	@Test
	public void googlePlayPaymentComesBackUnpaid() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"this(\"RESULT\") = payment.RequestPayment(\"google\", \"gold.coins\", \"inapp\", \"\", \"run1\")\n",
				"this(\"TEXT\") = Param1\n");
		s.openEditView();

		s.mustRun(0);
		s.awaitField("TEXT", 2000);

		// false: the request went to the billing service, which answers it "service
		// unavailable", so no purchase comes back to the callback node
		assertEquals(Boolean.FALSE, s.field("RESULT"));
		assertEquals("", s.field("TEXT"));
	}

	@Test
	public void amazonAppStoreAnswersUnpaid() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set st = CreateObject(\"AmazonAppStore\")\n"
				+ "Set r = st.Purchase(\"gold.coins\")\n"
				+ "this(\"RESULT\") = st.IsAmazonAppStoreInstalled() & \"|\" & r.getRequestStatus()\n",
				"Set st = CreateObject(\"AmazonAppStore\")\n"
				+ "Set r = st.Purchase(\"gold.coins\")\n");
		// without the store app a purchase is refused
		assertEquals(false, s.run(1));
		assertTrue(s.error(), s.error().contains("Amazon App Store is not installed"));
		PackageInfo store = new PackageInfo();
		store.packageName = AmazonAppStore.AMAZON_APP_STORE_PACKAGE_NAME;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

		s.mustRun(0);

		assertEquals("true|NOT_SUPPORTED", s.field("RESULT"));
	}
}
