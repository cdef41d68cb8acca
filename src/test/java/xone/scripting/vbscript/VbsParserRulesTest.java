package xone.scripting.vbscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.VbscriptActionTest;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;

/**
 * Rules of the VBScript parser that scripts rest on, run as a node's action through
 * XoneDataObject.ExecuteNode.
 */
@RunWith(RobolectricTestRunner.class)
public class VbsParserRulesTest {

	private static XoneDataObject run(String sScript) throws Exception {
		XoneDataObject obj = VbscriptActionTest.loadObject(sScript);
		boolean bOk = obj.ExecuteNode("run");
		assertTrue(obj.getOwnerApp().getError().getDescription(), bOk);
		return obj;
	}

	@Test
	public void computesNumbersByPrecedence() throws Exception {
		XoneDataObject obj = run("a = 2 + 3 * 4 ^ 2 / 8 - -1\n"
				+ "b = 10 \\ 3 Mod 2 + 12 / 2 * 3 - 5 - 3\n"
				+ "c = -2 ^ 2 + 2 ^ 3 ^ 2 + 2 ^ -1 * 4 + 3 ^ 0\n"
				+ "If Not 1 = 2 And (1 > 2 And 2 > 1 Or 3 > 2) Then d = 1 Else d = 0\n"
				+ "e = 3000000000 - 2999999998\n"
				+ "this(\"TOTAL\") = a * 1000000 + b * 10000 + c * 10 + d + e\n");

		// a = 9, b = 1 + 18 - 8 = 11, c = -4 + 64 + 2 + 1 = 63, d = 1, e = 2
		assertEquals(9110633, NumberUtils.SafeToInt(obj.get("TOTAL")));
	}

	@Test
	public void concatenatesStrings() throws Exception {
		XoneDataObject obj = run("s = \"a\" & 1 + 2 & Empty & \"-\" & 7 \\ 2\n"
				+ "s = s & \" say \"\"hi\"\"\" & _\n"
				+ "  \"!\"\n"
				+ "this(\"NOMBRE\") = s & (\"x\" + \"y\")\n");

		assertEquals("a3-3 say \"hi\"!xy", obj.get("NOMBRE"));
	}

	@Test
	public void skipsARemAfterAColon() throws Exception {
		XoneDataObject obj = run("s = \"a\" : Rem the rest, words and all\n"
				+ "this(\"NOMBRE\") = s\n");

		assertEquals("a", obj.get("NOMBRE"));
	}

	@Test
	public void selectsTheMatchingCase() throws Exception {
		XoneDataObject obj = run("lim = 3\n"
				+ "For Each v In Array(1, \"b\", 3, 2, 9)\n"
				+ "  Select Case v\n"
				+ "    Case nada\n"
				+ "      s = s & \"?\"\n"
				+ "    Case 1, 2\n"
				+ "      s = s & \"n\"\n"
				+ "    Case \"b\": s = s & \"s\"\n"
				+ "    Case lim\n"
				+ "      Select Case v * 2\n"
				+ "        Case 6: s = s & \"6\"\n"
				+ "      End Select\n"
				+ "    Case Else\n"
				+ "      s = s & \"e\"\n"
				+ "  End Select\n"
				+ "Next\n"
				+ "this(\"NOMBRE\") = s\n");

		assertEquals("ns6ne", obj.get("NOMBRE"));
	}

	@Test
	public void exitsTheLoopItNames() throws Exception {
		XoneDataObject obj = run("Function Root(n)\n"
				+ "  For r = 1 To 10\n"
				+ "    If r * r >= n Then\n"
				+ "      Root = r\n"
				+ "      Exit Function\n"
				+ "    End If\n"
				+ "  Next\n"
				+ "  Root = -1\n"
				+ "End Function\n"
				+ "For i = 1 To 3\n"
				+ "  For j = 1 To 3\n"
				+ "    If j = 2 Then Exit For\n"
				+ "    s = s & i & j & \" \"\n"
				+ "  Next\n"
				+ "  Do\n"
				+ "    If i = 2 Then Exit For\n"
				+ "    Exit Do\n"
				+ "  Loop\n"
				+ "  s = s & \"d \"\n"
				+ "Next\n"
				+ "this(\"NOMBRE\") = s & i & \" \" & Root(10)\n");

		assertEquals("11 d 21 2 4", obj.get("NOMBRE"));
	}
}
