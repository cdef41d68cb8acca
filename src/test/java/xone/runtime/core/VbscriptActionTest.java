package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvera.android.framework.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import xone.utils.NumberUtils;

/**
 * A <script language="vbscript"> action of an app definition, run by
 * XoneDataObject.ExecuteNode as the program runs an object's node.
 */
@RunWith(RobolectricTestRunner.class)
public class VbscriptActionTest {

	/**
	 * Installs and loads an app whose collection "Pedidos" has the node "run" with the script as
	 * its action, and makes an object of it with NOMBRE "x".
	 */
	public static XoneDataObject loadObject(String sScript) throws Exception {
		String sMappings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xone>\n"
				+ "	<app name=\"vbsapp\"/>\n"
				+ "	<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_pedidos\" updateobj=\"gen_pedidos\" idfieldname=\"ID\">\n"
				+ "		<prop name=\"NOMBRE\" type=\"T50\"/>\n"
				+ "		<prop name=\"TOTAL\" type=\"N2\"/>\n"
				+ "		<run><action name=\"runscript\"><script language=\"vbscript\"><![CDATA[" + sScript
				+ "]]></script></action></run>\n"
				+ "	</coll>\n"
				+ "</xone>\n";
		TestApps.install("vbsapp", sMappings, null,
				"CREATE TABLE gen_pedidos (ID INTEGER PRIMARY KEY, NOMBRE TEXT, TOTAL NUMERIC)");
		XoneApplication app = TestApps.load("vbsapp");
		XoneDataObject obj = app.GetCollection("Pedidos").CreateObject();
		obj.put("NOMBRE", "x");
		return obj;
	}

	private static String error(XoneDataObject obj) {
		return obj.getOwnerApp().getError().getDescription();
	}

	@Test
	public void assignsFieldsInLoopsAndBranches() throws Exception {
		XoneDataObject obj = loadObject("total = 0\n"
				+ "For i = 1 To 10 Step 3\n"
				+ "  If i Mod 2 = 0 Then\n"
				+ "    total = total + i\n"
				+ "  ElseIf i > 5 Then\n"
				+ "    total = total + 100\n"
				+ "  Else\n"
				+ "    total = total - 1\n"
				+ "  End If\n"
				+ "Next\n"
				+ "n = 0\n"
				+ "Do While n < 3\n"
				+ "  n = n + 1\n"
				+ "Loop\n"
				+ "For Each c In Array(\"a\", \"b\")\n"
				+ "  this(\"NOMBRE\") = this(\"NOMBRE\") & c\n"
				+ "Next\n"
				+ "this(\"TOTAL\") = total * n\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		// i = 1, 4, 7, 10: -1 + 4 + 100 + 10
		assertEquals(339, NumberUtils.SafeToInt(obj.get("TOTAL")));
		assertEquals("xab", obj.get("NOMBRE"));
	}

	@Test
	public void callsASubAFunctionAndBuiltIns() throws Exception {
		XoneDataObject obj = loadObject("Function Twice(v)\n"
				+ "  Twice = v * 2\n"
				+ "End Function\n"
				+ "Sub Tag(o, s)\n"
				+ "  o(\"NOMBRE\") = UCase(s) & \"-\" & Len(s)\n"
				+ "End Sub\n"
				+ "Tag this, Mid(\"abcdef\", 2, 3)\n"
				+ "this(\"TOTAL\") = Twice(Int(3.7)) + CSng(\"0.5\") + Weekday(\"2024-03-15\")\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals("BCD-3", obj.get("NOMBRE"));
		// 6 + 0.5 + 6 (a Friday)
		assertEquals(12.5, NumberUtils.SafeToDouble(obj.get("TOTAL")), 0);
	}

	@Test
	public void raisesToAFractionalPower() throws Exception {
		XoneDataObject obj = loadObject("this(\"TOTAL\") = 10 ^ 2.5\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals(316.23, NumberUtils.SafeToDouble(obj.get("TOTAL")), 0.01);
	}

	@Test
	public void roundsATieToTheEvenLastDigit() throws Exception {
		XoneDataObject obj = loadObject("this(\"TOTAL\") = Round(1.25, 1)\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals(1.2, NumberUtils.SafeToDouble(obj.get("TOTAL")), 0.0001);
	}

	@Test
	public void reachesScriptObjects() throws Exception {
		XoneDataObject obj = loadObject("Set fm = CreateObject(\"FileManager\")\n"
				+ "Set n = this.OwnerCollection.GetXmlNode()\n"
				+ "If fm.FileExists(\"##APP##/mappings.xml\") = 0 And fm.FileExists(\"##APP##/none.xml\") <> 0 And n.SelectNodes(\"prop\").Count = 2 Then this(\"NOMBRE\") = \"found\"\n"
				+ "ui.ShowToast \"hola \" & this(\"NOMBRE\")\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("found", obj.get("NOMBRE"));
		assertEquals("hola found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportsASyntaxErrorWithItsLine() throws Exception {
		XoneDataObject obj = loadObject("this(\"NOMBRE\") = \"a\"\n"
				+ "total = 1\n"
				+ "total = (total + 2\n"
				+ "this(\"TOTAL\") = total\n");

		assertFalse(obj.ExecuteNode("run"));
		// Nothing ran
		assertEquals("x", obj.get("NOMBRE"));
		assertTrue(error(obj), error(obj).contains("line 3"));
		assertTrue(obj.getOwnerApp().getError().getNumber() != 0);
	}

	@Test
	public void reportsARunTimeErrorWithItsLine() throws Exception {
		XoneDataObject obj = loadObject("this(\"NOMBRE\") = \"a\"\n"
				+ "total = 1\n"
				+ "NoSuchSub total\n"
				+ "this(\"NOMBRE\") = \"b\"\n");

		assertFalse(obj.ExecuteNode("run"));
		// The lines before the error ran, the ones after it did not
		assertEquals("a", obj.get("NOMBRE"));
		assertTrue(error(obj), error(obj).contains("line 3"));
		assertTrue(obj.getOwnerApp().getError().getNumber() != 0);
	}

	@Test
	public void assignsAScalarToAVariableThatHeldAnArray() throws Exception {
		XoneDataObject obj = loadObject("a = Array(1, 2)\n"
				+ "a = \"y\"\n"
				+ "this(\"NOMBRE\") = a\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals("y", obj.get("NOMBRE"));
	}

	@Test
	public void assignsAnObjectThroughItsDefaultMember() throws Exception {
		// The default member of this is Item, which takes the field's name as well
		for (String sScript : new String[] { "this = \"y\"\n", "Set this = \"y\"\n" }) {
			XoneDataObject obj = loadObject(sScript);

			assertFalse(obj.ExecuteNode("run"));
			assertTrue(error(obj), error(obj).contains("'Item'"));
		}
	}
}
