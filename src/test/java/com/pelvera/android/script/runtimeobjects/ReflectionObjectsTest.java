package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	public void findClassInExternalPackageTakesOnlyAPackageSignedAsThisApp() throws Exception {
		String sScript = "Set w = CreateObject(\"NativeObjectWrapper\")\n"
				+ "w.FindClassInExternalPackage \"%s\", \"" + Greeter.class.getName() + "\", \"true\"\n"
				+ "w.NewInstance\n"
				+ "this(\"RESULT\") = w.Greet(\"Ana\")\n";
		ScriptApp s = ScriptApp.load("vbscript", String.format(sScript, "com.example.same"),
				String.format(sScript, "com.example.other"));
		String[] aPackages = { RuntimeEnvironment.getApplication().getPackageName(), "com.example.same", "com.example.other" };
		for (int i = 0; i < aPackages.length; i++) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = aPackages[i];
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.sourceDir = "/data/app/" + aPackages[i] + ".apk";
			pi.signatures = new Signature[] { new Signature(i < 2 ? "0a" : "0b") };
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		}

		s.mustRun(0);
		assertEquals("hello Ana", s.field("RESULT"));
		// a package signed by another key is not loaded
		assertFalse(s.run(1));
		assertTrue(s.error(), s.error().contains("com.example.other"));
		assertTrue(WrapReflection.listMethodsInExternalClass(RuntimeEnvironment.getApplication(), "com.example.same", Greeter.class.getName()));
		assertFalse(WrapReflection.listMethodsInExternalClass(RuntimeEnvironment.getApplication(), "com.example.other", Greeter.class.getName()));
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
