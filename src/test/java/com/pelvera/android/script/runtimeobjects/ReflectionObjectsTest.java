package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvera.annotations.ScriptAllowed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scripts reach Java classes through NativeObjectWrapper (only what carries
 * ScriptAllowed) and through CreateObject with a class name.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflectionObjectsTest {

	/** A class a script may wrap: only its annotated members are reachable. */
	@ScriptAllowed
	public static class Greeter {
		public Greeter() {
		}

		@ScriptAllowed
		public String greet(String sName) {
			return "hello " + sName;
		}

		public String secret() {
			return "hidden";
		}
	}

	/** A plain class for CreateObject by class name. */
	public static class Counter {
		public String total = "";

		public String add(String sText) {
			total = total + sText;
			return total;
		}
	}

	@Test
	public void nativeObjectWrapperCallsOnlyWhatIsAllowed() throws Exception {
		String sGreeter = Greeter.class.getName();
		ScriptApp s = ScriptApp.load("vbscript",
				"Set w = CreateObject(\"NativeObjectWrapper\")\n"
				+ "r = w.FindClass(\"" + sGreeter + "\", \"true\")\n"
				+ "w.NewInstance\n"
				+ "this(\"RESULT\") = w.Greet(\"Ana\")\n",
				"Set w = CreateObject(\"NativeObjectWrapper\")\n"
				+ "w.FindClass \"" + sGreeter + "\", \"true\"\n"
				+ "w.NewInstance\n"
				+ "this(\"RESULT\") = w.Secret()\n",
				"Set w = CreateObject(\"NativeObjectWrapper\")\n"
				+ "w.FindClass \"java.lang.Runtime\", \"true\"\n");

		s.mustRun(0);
		assertEquals("hello Ana", s.field("RESULT"));
		// a member without ScriptAllowed isn't there for scripts
		assertFalse(s.run(1));
		assertTrue(s.error(), s.error().contains("Secret"));
		// nor is a class without it
		assertFalse(s.run(2));
		assertTrue(s.error(), s.error().contains("not allowed for use in scripts"));
	}

	@Test
	public void createObjectMakesAClassByNameAndRefusesAnUnknownOne() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set c = CreateObject(\"" + Counter.class.getName() + "\")\n"
				+ "c.add \"ab\"\n"
				+ "this(\"RESULT\") = c.add(\"cd\")\n",
				"Set c = CreateObject(\"com.example.NoSuchClass\")\n");

		s.mustRun(0);
		assertEquals("abcd", s.field("RESULT"));
		assertFalse(s.run(1));
		assertTrue(s.error(), s.error().contains("NoSuchClass"));
	}
}
