package com.pelvera.db.twitter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.db.DataApps;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * A collection on a "twitter" connection signs the user in with a PIN; the OAuth token service
 * is a server on 127.0.0.1 that twitter4j's own settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterConnectionTest {

	private static final String[] URLS = { "requestTokenURL", "authorizationURL", "accessTokenURL" };

	private static final String PIN = "Introduzca el PIN de autorización";

	private HttpServer m_server;

	@Before
	public void setUp() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/oauth/request_token", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, 200, "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true");
			}
		});
		// no PIN is right
		m_server.createContext("/oauth/access_token", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, 401, "Invalid oauth_verifier parameter");
			}
		});
		m_server.start();
		String sBase = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/oauth/";
		System.setProperty("twitter4j.oauth.requestTokenURL", sBase + "request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", sBase + "authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", sBase + "access_token");
	}

	@After
	public void tearDown() {
		for (String sName : URLS)
			System.clearProperty("twitter4j.oauth." + sName);
		m_server.stop(0);
	}

	private static void answer(HttpExchange ex, int nStatus, String sBody) throws IOException {
		byte[] data = sBody.getBytes("UTF-8");
		ex.sendResponseHeaders(nStatus, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Waits, idling the main looper, for a new dialog that shows the message. */
	private static AlertDialog nextDialog(String sMessage, AlertDialog previous, Thread loader) throws Exception {
		for (int i = 0; i < 1000 && loader.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			if (dlg != null && dlg != previous && dlg.isShowing() && sMessage.equals(String.valueOf(shadowOf(dlg).getMessage())))
				return dlg;
			Thread.sleep(10);
		}
		return null;
	}

	private static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText edit = editText(((ViewGroup) view).getChildAt(i));
			if (edit != null)
				return edit;
		}
		return null;
	}

	/** Idles the main looper (a dialog's dismiss runs there) until the load ends. */
	private static void await(Thread loader) throws Exception {
		for (int i = 0; i < 1000 && loader.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Loads the collection on a thread of its own, as a list screen does; result gets what LoadAll returned or threw. */
	private static Thread load(final XoneDataCollection coll, final AtomicReference<Object> result) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					coll.Clear();
					result.set(coll.LoadAll());
				} catch (Throwable ex) {
					result.set(ex);
				}
			}
		});
		t.start();
		return t;
	}

	@Test
	public void aCancelledPinLeavesNoSignedInConnection() throws Exception {
		XoneApplication app = DataApps.load("twitter", "Twitter Consumer Key=ck;Twitter Consumer Secret=cs",
				"SELECT * FROM TWEETS", "<prop name=\"TEXT\" type=\"T200\"/>");
		XoneDataCollection coll = app.GetCollection("Clients");
		// the screen that hosts the sign-in dialogs
		xoneApp application = xoneApp.getApplication();
		application.pushObject(coll.CreateObject(), Integer.valueOf(4242));
		Intent intent = new Intent(application, EditView.class);
		intent.putExtra("collname", "Clients");
		intent.putExtra("pushobject", true);
		intent.putExtra("parentID", 4242);
		Robolectric.buildActivity(EditView.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();

		AtomicReference<Object> result = new AtomicReference<Object>();
		Thread loader = load(coll, result);
		AlertDialog user = nextDialog("Introduzca usuario de Twitter", null, loader);
		assertNotNull(user);
		editText(user.getWindow().getDecorView()).setText("ana");
		user.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog pin = nextDialog(PIN, user, loader);
		assertNotNull(pin);
		pin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(loader);
		assertTrue(String.valueOf(result.get()), result.get() instanceof Exception);

		// the next load signs in anew and asks for the PIN again
		loader = load(coll, result);
		pin = nextDialog(PIN, pin, loader);
		assertNotNull("no PIN asked: " + result.get(), pin);
		pin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(loader);
	}
}
