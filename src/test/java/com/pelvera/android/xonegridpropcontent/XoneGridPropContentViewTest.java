package com.pelvera.android.xonegridpropcontent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.controls.ControlsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A content named by classid XoneGridPropContentView shows its rows as a grid of their
 * props under the props' titles.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneGridPropContentViewTest {

	@Test
	public void theGridShowsTheRowsProps() throws Exception {
		ControlsApp.load("<prop name=\"TABLA\" type=\"Z\" classid=\"com.pelvera.android.xonegridpropcontent.XoneGridPropContentView\" "
				+ "contents=\"lineas\" group=\"1\"/>\n", null);
		EditView edit = ControlsApp.editCard();
		XoneGridPropContentView grid = ControlsApp.waitFor(edit, XoneGridPropContentView.class,
				g -> ControlsApp.texts(g).contains("Luis"));
		assertNotNull("no grid of props on the edit screen", grid);
		String s = ControlsApp.texts(grid);
		assertTrue(s, s.contains("Linea") && s.contains("Ana") && s.contains("Luis") && !s.contains("Otra"));
	}
}
