package com.android.xone.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.widget.SeekBar;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.controls.ControlsApp;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A numeric field shown as a slider or a rounded slider (SeekArc) writes the value it
 * is moved to, from its min, into the field.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidersTest {

	@Test
	public void bothSlidersWriteTheirValueToTheField() throws Exception {
		ControlsApp.load("<prop name=\"NIVEL\" type=\"N2\" viewmode=\"slider\" min=\"10\" max=\"110\" group=\"1\"/>\n"
				+ "<prop name=\"GIRO\" type=\"N2\" viewmode=\"rounded-slider\" min=\"0\" max=\"100\" width=\"200\" height=\"200\" group=\"1\"/>\n", null);
		EditView edit = ControlsApp.editCard();
		XOneSlider slider = ControlsApp.waitFor(edit, XOneSlider.class, s -> true);
		assertNotNull("no slider on the edit screen", slider);
		IXoneObject obj = edit.getCurrentXoneObject();
		SeekBar bar = ControlsApp.find(slider, SeekBar.class);
		assertEquals(100, bar.getMax());
		// six presses of the right key, 5 (a twentieth of the bar) each, move the bar to 30
		for (int i = 0; i < 6; i++)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(30, bar.getProgress());
		assertEquals(40, ((Number) obj.get("NIVEL")).intValue());

		XOneRoundedSlider rounded = ControlsApp.waitFor(edit, XOneRoundedSlider.class, s -> true);
		assertNotNull("no rounded slider on the edit screen", rounded);
		SeekArc arc = ControlsApp.waitFor(edit, SeekArc.class, a -> a.getWidth() > 0);
		// clockwise from the top: the right end of the middle line is a quarter of the way round
		ControlsApp.tap(arc, arc.getWidth() - 1, arc.getHeight() / 2f);
		assertEquals(25, ((Number) obj.get("GIRO")).intValue());
	}

	@Test
	public void openingACardLeavesAValueOutsideTheSliderRangeAsStored() throws Exception {
		ControlsApp.load("<prop name=\"NIVEL\" type=\"N2\" viewmode=\"slider\" min=\"10\" max=\"110\" group=\"1\"/>\n", null,
				"UPDATE fichas SET NIVEL = 200 WHERE ID = 1");
		EditView edit = ControlsApp.editCard();
		XOneSlider slider = ControlsApp.waitFor(edit, XOneSlider.class, s -> true);
		assertNotNull("no slider on the edit screen", slider);
		assertEquals(200, ((Number) edit.getCurrentXoneObject().get("NIVEL")).intValue());
	}

	@Test
	public void aRoundedSliderWithAMinimumStoresTheValueItShows() throws Exception {
		ControlsApp.load("<prop name=\"GIRO\" type=\"N2\" viewmode=\"rounded-slider\" min=\"10\" max=\"70\" width=\"200\" height=\"200\" group=\"1\"/>\n", null);
		EditView edit = ControlsApp.editCard();
		SeekArc arc = ControlsApp.waitFor(edit, SeekArc.class, a -> a.getWidth() > 0);
		assertNotNull("no rounded slider on the edit screen", arc);
		// the arc runs 0..80; a quarter of the way round is progress 20, which shows the value 10
		ControlsApp.tap(arc, arc.getWidth() - 1, arc.getHeight() / 2f);
		assertEquals(20, arc.getProgress());
		assertEquals(10, ((Number) edit.getCurrentXoneObject().get("GIRO")).intValue());
	}
}
