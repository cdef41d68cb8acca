package com.pelvera.android.framework.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.animatedlayouts.AnimatedLinearLayout;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneEditorIMEAction;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * The numeric keypad types into its target field, and the drawing field saves what is
 * drawn on it as a picture whose name goes into the field; a photo that the camera hands back by
 * its uri is kept, or recompressed, within the field's size limit; a web video plays with
 * autoplay added to its link's query; an animated frame shown again while it animates out stays
 * shown.
 * A field's postonchange runs once when a child edit screen closes, and a cleared photo is shown
 * cleared once the value is written.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldControlsTest {

	@Test
	public void theKeypadTypesIntoItsTargetField() throws Exception {
		ControlsApp.load("<prop name=\"PIN\" type=\"T10\" title=\"Pin\" group=\"1\"/>\n"
				+ "<prop name=\"TECLADO\" type=\"KEYPAD\" target-property=\"PIN\" width=\"300\" height=\"400\" group=\"1\"/>\n", null);
		EditView edit = ControlsApp.editCard();
		XOneNumericKeypad keypad = ControlsApp.waitFor(edit, XOneNumericKeypad.class, k -> true);
		assertNotNull("no keypad on the edit screen", keypad);
		keypad.findViewById(1).performClick();
		keypad.findViewById(10).performClick();
		keypad.findViewById(5).performClick();
		EditText text = (EditText) edit.findViewById(android.R.id.content).findViewWithTag("##ITEM##PIN").findViewById(R.id.edittext);
		assertEquals("1.5", text.getText().toString());
		keypad.findViewById(11).performClick();
		assertEquals("", text.getText().toString());
	}

	@Test
	public void aMaskEndingInDollarKeepsTextPastTheMask() throws Exception {
		ControlsApp.load("<prop name=\"COD\" type=\"T10\" title=\"Codigo\" mask=\"NN$\" group=\"1\"/>\n", null);
		EditView edit = ControlsApp.editCard();
		assertTrue("no COD field on the edit screen", ControlsApp.waitUntil(() -> edit.findViewById(android.R.id.content).findViewWithTag("##ITEM##COD") != null));
		EditText text = (EditText) edit.findViewById(android.R.id.content).findViewWithTag("##ITEM##COD").findViewById(R.id.edittext);
		text.setText("123");
		assertEquals("123", text.getText().toString());
	}

	@Test
	public void theImeNextActionWritesAForceonchangeField() throws Exception {
		ControlsApp.load("<prop name=\"PIN\" type=\"T10\" title=\"Pin\" forceonchange=\"true\" group=\"1\"/>\n", null);
		EditView edit = ControlsApp.editCard();
		assertTrue("no PIN field on the edit screen", ControlsApp.waitUntil(() -> edit.findViewById(android.R.id.content).findViewWithTag("##ITEM##PIN") != null));
		XoneDataObject obj = (XoneDataObject) edit.getCurrentXoneObject();
		EditText text = new EditText(edit);
		text.setTag("PIN");
		text.setText("42");
		assertTrue(new XoneEditorIMEAction(edit, obj, edit).onEditorAction(text, EditorInfo.IME_ACTION_NEXT, null));
		assertTrue("the value was not written", ControlsApp.waitUntil(() -> "42".equals(obj.get("PIN"))));
	}

	@Test
	public void anUnchangedCheckBoxFieldIsNotReportedChanged() throws Exception {
		XoneDataCollection fichas = ControlsApp.load("<prop name=\"NIVEL\" type=\"NC\" title=\"Nivel\" group=\"1\"/>\n", null,
				"UPDATE fichas SET NIVEL = 1 WHERE ID = 1").GetCollection("Fichas");
		assertTrue(fichas.LoadAll());
		IXoneObject obj = fichas.GetObject("ID", 1L);
		assertFalse(XoneCSS.hasValueChanged(obj, new XoneCSSTextBox(obj, "NIVEL", 1), "1"));
		assertTrue(XoneCSS.hasValueChanged(obj, new XoneCSSTextBox(obj, "NIVEL", 1), "0"));
	}

	@Test
	public void theSnapToAnAutoscrollFrameAfterADragAsksForARedraw() throws Exception {
		StringBuilder sb = new StringBuilder("<frame name=\"A\"/>\n<frame name=\"B\" autoscroll=\"true\"/>\n");
		for (int i = 0; i < 30; i++)
			sb.append("<prop name=\"N" + i + "\" type=\"T10\" title=\"N" + i + "\" group=\"1\" frame=\"" + (i < 10 ? "A" : "B") + "\"/>\n");
		ControlsApp.load(sb.toString(), null);
		EditView edit = ControlsApp.editCard();
		EditContentView form = ControlsApp.waitFor(edit, EditContentView.class, v -> v.getChildAt(0).getHeight() > v.getHeight());
		View vFrame = form.findViewWithTag("##FRAME##B");
		long t = SystemClock.uptimeMillis();
		float[] ys = { 400, 380, 250, 30, 30 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			if (i == ys.length - 1) {
				// the drag's own redraws are done; the snap runs after the lift
				ControlsApp.idle();
				shadowOf(form).clearWasInvalidated();
			}
			form.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 300, actions[i], 100, ys[i], 0));
		}
		assertTrue("the drag left the frame too far down", Utils.getRelativeTop(vFrame) - form.getScrollY() < form.getHeight() / 2);
		ControlsApp.idle();
		assertTrue("the snap asked for no redraw", shadowOf(form).wasInvalidated());
	}

	@Test
	public void aDrawingIsSavedAndItsFileNameGoesIntoTheField() throws Exception {
		ControlsApp.load("<prop name=\"FIRMA\" type=\"DR\" title=\"Firma\" width=\"300\" height=\"200\" group=\"1\"/>\n"
				+ "<guardar><action name=\"runscript\"><script language=\"vbscript\">ui.SaveDrawing \"FIRMA\", \"firma.png\"</script></action></guardar>\n", null);
		EditView edit = ControlsApp.editCard();
		XOneDrawing drawing = ControlsApp.waitFor(edit, XOneDrawing.class, d -> d.getWidth() > 0);
		assertNotNull("no drawing field on the edit screen", drawing);

		long t = SystemClock.uptimeMillis();
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 10; i++)
			drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 25, 20 + i * 15, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 270, 170, 0));
		ControlsApp.idle();

		IXoneObject obj = edit.getCurrentXoneObject();
		obj.ExecuteNode("guardar");
		assertEquals("firma.png", obj.get("FIRMA"));
		File f = new File(ControlsApp.filesDir(), "firma.png");
		assertTrue("no picture saved at " + f, f.length() > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoTheCameraReturnsByItsUriIsCopiedWithinTheSizeLimit() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camara.jpg");
		File stored = takePhotoReturnedByUri(f, 100, 100);
		assertEquals(f.length(), stored.length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLargePhotoTheCameraReturnsByItsUriIsRecompressedWithinTheSizeLimit() throws Exception {
		File stored = takePhotoReturnedByUri(new File(RuntimeEnvironment.getApplication().getCacheDir(), "camara.jpg"), 1000, 1000);
		assertTrue("stored " + stored.length() + " bytes", stored.length() > 0 && stored.length() <= 100000);
	}

	/**
	 * Taps the camera button of a photo field with a size limit of 100000 bytes; the camera hands a
	 * picture of that size back by its uri (f), not in the file it was given. Returns the stored file.
	 */
	private static File takePhotoReturnedByUri(File f, int nWidth, int nHeight) throws Exception {
		ControlsApp.load("<prop name=\"FOTO\" type=\"PH\" title=\"Foto\" file-maxsize=\"100000\" group=\"1\"/>\n", null,
				"ALTER TABLE fichas ADD COLUMN FOTO TEXT");
		EditView edit = ControlsApp.editCard();
		assertTrue("no photo field on the edit screen", ControlsApp.waitUntil(() -> edit.findViewById(R.id.editphotoshut) != null));
		edit.findViewById(R.id.editphotoshut).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		IXoneObject obj = edit.getCurrentXoneObject();
		assertTrue("the photo was not stored", ControlsApp.waitUntil(() -> obj.get("FOTO") != null));
		return new File(ControlsApp.filesDir(), (String) obj.get("FOTO"));
	}

	@Test
	public void aWebVideoWhosePathHasAQueryPlaysWithAutoplayAddedToIt() throws Exception {
		ControlsApp.load("<prop name=\"VIDEO\" type=\"VD\" title=\"Video\" group=\"1\"/>\n", null,
				"ALTER TABLE fichas ADD COLUMN VIDEO TEXT",
				"UPDATE fichas SET VIDEO = 'https://www.youtube.com/watch?v=abc123' WHERE ID = 1");
		EditView edit = ControlsApp.editCard();
		assertTrue("no video field on the edit screen", ControlsApp.waitUntil(() -> edit.findViewById(R.id.editvideoimg) != null));
		View play = edit.findViewById(R.id.editvideoimg);
		play.performClick();
		WebView web = (WebView) ((View) play.getParent()).findViewById(R.id.webviewplayer);
		assertEquals("https://www.youtube.com/watch?v=abc123&autoplay=1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aFieldsPostonchangeRunsOnceWhenTheChildEditScreenCloses() throws Exception {
		ControlsApp.load("<prop name=\"PIN\" type=\"T10\" title=\"Pin\" group=\"1\" postonchange=\"executenode(contar)\"/>\n"
				+ "<prop name=\"NIVEL\" type=\"N\" title=\"Nivel\" group=\"1\"/>\n"
				+ "<contar><action name=\"runscript\"><script language=\"vbscript\">this(\"NIVEL\") = this(\"NIVEL\") + 1</script></action></contar>\n",
				null, "UPDATE fichas SET NIVEL = 0");
		EditView edit = ControlsApp.editCard();
		assertTrue("no PIN field on the edit screen", ControlsApp.waitUntil(() -> edit.findViewById(android.R.id.content).findViewWithTag("##ITEM##PIN") != null));
		IXoneObject obj = edit.getCurrentXoneObject();
		edit.setPropSelected("PIN");
		edit.editCustomObject(obj);
		// the child edit screen covers this one, then closes
		ControlsApp.editController().pause().stop().restart().resume();
		assertTrue("postonchange didn't run: " + obj.get("NIVEL"), ControlsApp.waitUntil(() -> "1".equals(String.valueOf(obj.get("NIVEL")))));
		// a later resume, with no child opened since
		ControlsApp.editController().pause().stop().restart().resume();
		ControlsApp.runFor(1000);
		assertEquals("1", String.valueOf(obj.get("NIVEL")));
	}

	@Test
	public void aPhotoClearedWhileAScriptRunsIsShownClearedOnceWritten() throws Exception {
		XoneApplication app = ControlsApp.load("<prop name=\"FIRMA\" type=\"PH\" title=\"Foto\" group=\"1\"/>\n", null,
				"UPDATE fichas SET FIRMA = 'foto.png'");
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(new File(ControlsApp.filesDir(), "foto.png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		EditView edit = ControlsApp.editCard();
		assertTrue("the photo shows no clear button", ControlsApp.waitUntil(() -> edit.findViewById(R.id.editphotoclear) != null
				&& edit.findViewById(R.id.editphotoclear).getVisibility() == View.VISIBLE));

		// a script still runs when the user taps clear: the value is written when it ends
		CountDownLatch scriptEnds = ControlsApp.runScriptUntilReleased(app);
		edit.findViewById(R.id.editphotoclear).performClick();
		ControlsApp.runFor(1000);
		scriptEnds.countDown();
		assertTrue("the cleared photo is still shown", ControlsApp.waitUntil(() -> edit.findViewById(R.id.editphotoclear).getVisibility() != View.VISIBLE));
		assertEquals(null, edit.getCurrentXoneObject().get("FIRMA"));
	}

	@Test
	public void anAnimatedFrameShownAgainWhileItAnimatesOutStaysShown() {
		AnimatedLinearLayout frame = new AnimatedLinearLayout(RuntimeEnvironment.getApplication(), "##ALPHA_IN##", 250, "##ALPHA_OUT##", 250);
		frame.startAnimationIn();
		frame.setVisibility(View.GONE);
		Animation out = frame.getAnimation();
		frame.setVisibility(View.VISIBLE);
		// the out animation's frames, as the drawing runs them, up to its end
		out.getTransformation(0, new Transformation());
		out.getTransformation(1000, new Transformation());
		assertEquals(View.VISIBLE, frame.getVisibility());
	}
}
