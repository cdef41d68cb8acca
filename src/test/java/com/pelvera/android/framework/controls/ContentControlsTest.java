package com.pelvera.android.framework.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelvera.android.calendarcontent.XoneContentCalendar;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneContentObjectView;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.views.XoneGallery;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneLayout;
import com.pelvera.layout.XoneViewLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.XoneApplication;

/**
 * The content fields of an edit screen (type Z with a viewmode) show the rows of their
 * contents: as a grid, a slide, an expandable list (a group opens the row's own contents) and
 * a picture map (a tap runs the collection's "ontouch" node with the image coordinates); a row of a
 * content list with allow-swipe is deleted when swiped sideways.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentControlsTest {

	private static String content(String sProp, String sViewMode, String sMore) {
		return "<prop name=\"" + sProp + "\" type=\"Z\" viewmode=\"" + sViewMode + "\" contents=\"lineas\" group=\"1\" " + sMore + "/>\n";
	}

	@Test
	public void aGridViewContentShowsItsRows() throws Exception {
		ControlsApp.load(content("LINEAS", "gridview", ""), null);
		EditView edit = ControlsApp.editCard();
		XoneContentGrid grid = ControlsApp.waitFor(edit, XoneContentGrid.class,
				g -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		assertNotNull("no grid on the edit screen", grid);
		assertEquals(2, grid.getAdapter().getCount());
		String s = ControlsApp.texts(grid.getAdapter().getView(0, null, grid)) + ControlsApp.texts(grid.getAdapter().getView(1, null, grid));
		assertTrue(s, s.contains("Ana") && s.contains("Luis"));
	}

	@Test
	public void twoFieldsOfAFloatingFrameBothGoIntoTheGridsLayout() throws Exception {
		XoneApplication app = ControlsApp.loadLineas("", null, "<frame name=\"F\" floating=\"true\"/>\n"
				+ "<prop name=\"FOTO\" type=\"T50\" visible=\"7\" group=\"1\" frame=\"F\"/>\n"
				+ "<prop name=\"PIE\" type=\"T50\" visible=\"7\" group=\"1\" frame=\"F\"/>\n");
		XoneViewLayout layout = new XoneViewLayout();
		layout.createStruc(app.GetCollection("Lineas"), Utils.MASK_CONTENT_VISIBLE);
		XoneLayout frame = layout.getRootLayout().get("1").getFloatLayouts().get("F");
		assertTrue(frame.keySet().toString(), frame.containsKey("FOTO") && frame.containsKey("PIE"));
	}

	@Test
	public void aSlideViewContentShowsItsRows() throws Exception {
		ControlsApp.load(content("LINEAS", "slideview", ""), null);
		EditView edit = ControlsApp.editCard();
		XoneGallery gallery = ControlsApp.waitFor(edit, XoneGallery.class,
				g -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		assertNotNull("no slide on the edit screen", gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		String s = ControlsApp.texts(gallery.getAdapter().getView(1, null, gallery));
		assertTrue(s, s.contains("Luis"));
	}

	@Test
	public void anExpandableContentShowsItsRowsAndOpensARowsContents() throws Exception {
		// a group opens the row of the contents in memory: they are loaded whole
		ControlsApp.load(content("LINEAS", "expanview", ""), "loadall=\"true\"");
		EditView edit = ControlsApp.editCard();
		XoneContentExpandable ls = ControlsApp.waitFor(edit, XoneContentExpandable.class,
				l -> l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() == 2);
		assertNotNull("no expandable list on the edit screen", ls);
		ExpandableListAdapter adapter = ls.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertTrue(ControlsApp.texts(adapter.getGroupView(0, false, null, ls)).contains("Ana"));

		ls.expandGroup(0);
		assertTrue("the group shows no child", ControlsApp.waitUntil(() -> adapter.getChildrenCount(0) == 1));
		assertTrue(ControlsApp.texts(adapter.getChildView(0, 0, true, null, ls)).contains("Nota de Ana"));
	}

	@Test
	public void aChildRowOfAnExpandableContentOpensThatChild() throws Exception {
		// the note of line "Ana" has id 1, as line "Ana" itself has
		ControlsApp.load(content("LINEAS", "expanview", ""), "loadall=\"true\"");
		EditView edit = ControlsApp.editCard();
		XoneContentExpandable ls = ControlsApp.waitFor(edit, XoneContentExpandable.class,
				l -> l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() == 2);
		ls.expandGroup(0);
		ExpandableListAdapter adapter = ls.getExpandableListAdapter();
		assertTrue("the group shows no child", ControlsApp.waitUntil(() -> adapter.getChildrenCount(0) == 1));
		ls.performItemClick(adapter.getChildView(0, 0, true, null, ls),
				ls.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);

		Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
		EditView child = Robolectric.buildActivity(EditView.class, intent).setup().get();
		assertTrue("the editor shows no record", ControlsApp.waitUntil(() -> child.getCurrentXoneObject() != null));
		assertEquals("Nota de Ana", child.getCurrentXoneObject().get("TEXTO"));
	}

	@Test
	public void aListAndACalendarKeepTheirOwnHeightInTheEditScreen() throws Exception {
		// the edit screen scrolls: a content without a height of its own would measure 0 high
		ControlsApp.load(content("LINEAS", "", "") + content("AGENDA", "calendarview", "height=\"300\""), null);
		EditView edit = ControlsApp.editCard();
		XoneContentView ls = ControlsApp.waitFor(edit, XoneContentView.class, l -> l.getHeight() > 0);
		XoneContentCalendar cal = ControlsApp.waitFor(edit, XoneContentCalendar.class, c -> c.getHeight() > 0);
		assertEquals(ls.getLayoutParams().height, ls.getHeight());
		assertEquals(300, cal.getHeight());
	}

	@Test
	public void aRowEditedInTheListShowsItsVideoAndPhotoFields() throws Exception {
		ControlsApp.loadLineas(content("LINEAS", "", "edit-inrow=\"true\""), null,
				"<prop name=\"VIDEO\" type=\"VD\" title=\"Video\" visible=\"7\" group=\"1\"/>\n"
				+ "<prop name=\"FOTO\" type=\"PH\" title=\"Foto\" visible=\"7\" group=\"1\"/>\n");
		EditView edit = ControlsApp.editCard();
		XoneContentObjectView row = ControlsApp.waitFor(edit, XoneContentObjectView.class,
				r -> r.findViewById(R.id.editvideoimg) != null && r.findViewById(R.id.editphotoimg) != null);
		assertNotNull("no row on the edit screen", row);
		assertNotNull("the row shows no video", row.findViewById(R.id.editvideoimg));
		assertNotNull("the row shows no photo", row.findViewById(R.id.editphotoimg));
	}

	@Test
	public void aRowsPhotoClearedWhileAScriptRunsIsShownClearedOnceWritten() throws Exception {
		XoneApplication app = ControlsApp.loadLineas(content("LINEAS", "", "edit-inrow=\"true\""), "sql=\"SELECT * FROM gen_Lineas\"",
				"<prop name=\"FOTO\" type=\"PH\" title=\"Foto\" visible=\"7\" group=\"1\" readonly=\"false\"/>\n",
				"CREATE TABLE gen_Lineas AS SELECT *, 'foto.png' AS FOTO FROM lineas");
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(new File(ControlsApp.filesDir(), "foto.png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		EditView edit = ControlsApp.editCard();
		XoneContentObjectView row = ControlsApp.waitFor(edit, XoneContentObjectView.class,
				r -> r.findViewById(R.id.editphotoimg) != null && r.findViewById(R.id.editphotoimg).getVisibility() == View.VISIBLE);
		assertNotNull("the row shows no photo", row);

		// a script still runs when the user taps clear: the value is written when it ends
		CountDownLatch scriptEnds = ControlsApp.runScriptUntilReleased(app);
		row.findViewById(R.id.editphotoclear).performClick();
		ControlsApp.runFor(1000);
		scriptEnds.countDown();
		assertTrue("the cleared photo is still shown", ControlsApp.waitUntil(() -> ControlsApp.find(edit.getWindow().getDecorView(),
				XoneContentObjectView.class).findViewById(R.id.editphotoimg).getVisibility() != View.VISIBLE));
	}

	@Test
	public void aTapOnAPictureMapRunsOntouchWithTheImageCoordinates() throws Exception {
		ControlsApp.load(content("PLANO", "picturemap", "imgbk=\"plano.png\" width=\"400\" height=\"400\" zoom=\"false\"")
				+ "<ontouch><action name=\"runscript\"><script language=\"vbscript\">"
				+ "this(\"TOQUEX\") = Param4\r\nthis(\"TOQUEY\") = Param5\r\n</script></action></ontouch>\n", null);
		Bitmap bmp = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GREEN);
		try (FileOutputStream os = new FileOutputStream(new File(ControlsApp.filesDir(), "plano.png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		EditView edit = ControlsApp.editCard();
		XonePictureView pic = ControlsApp.waitFor(edit, XonePictureView.class, p -> p.getWidth() > 0);
		assertNotNull("no picture map on the edit screen", pic);
		// the view loads its tiles when it is drawn
		Bitmap screen = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
		assertTrue("the picture never loaded", ControlsApp.waitUntil(() -> {
			pic.draw(new android.graphics.Canvas(screen));
			return pic.isReady();
		}));

		PointF ptImage = pic.viewToSourceCoord(100, 300);
		ControlsApp.tap(pic, 100, 300);
		IXoneObject obj = edit.getCurrentXoneObject();
		assertTrue("ontouch didn't run", ControlsApp.waitUntil(() -> obj.get("TOQUEY") != null));
		assertEquals((int) ptImage.x, ((Number) obj.get("TOQUEX")).intValue());
		assertEquals((int) ptImage.y, ((Number) obj.get("TOQUEY")).intValue());
		assertTrue("the image is not scaled", (int) ptImage.x != 100);
	}

	@Test
	public void aRowSwipedOffAContentListIsDeleted() throws Exception {
		// a row is deleted from the table of the collection's name with the connection's prefix
		ControlsApp.load("<prop name=\"LINEAS\" type=\"Z\" contents=\"lineas\" group=\"1\" allow-swipe=\"true\"/>\n",
				"sql=\"SELECT * FROM gen_Lineas\"", "CREATE TABLE gen_Lineas AS SELECT * FROM lineas");
		EditView edit = ControlsApp.editCard();
		XoneContentView ls = ControlsApp.waitFor(edit, XoneContentView.class, l -> l.getAdapter() != null);
		assertNotNull("no content list on the edit screen", ls);
		assertTrue(ControlsApp.waitUntil(() -> ControlsApp.texts(ls).contains("Luis")));
		View vRow = null;
		for (int i = 0; i < ls.getChildCount(); i++)
			if (ControlsApp.texts(ls.getChildAt(i)).contains("Ana"))
				vRow = ls.getChildAt(i);
		float y = vRow.getTop() + vRow.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] xs = { 10, 40, ls.getWidth() * 0.8f, ls.getWidth() * 0.8f };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent ev = MotionEvent.obtain(t, t + i * 100, actions[i], xs[i], y, 0);
			ls.dispatchTouchEvent(ev);
			ev.recycle();
		}

		IXoneCollection lineas = edit.getCurrentXoneObject().Contents("lineas");
		assertTrue("the swiped row is still there", ControlsApp.waitUntil(() -> !ControlsApp.texts(ls).contains("Ana")));
		lineas.Clear();
		lineas.LoadAll();
		assertEquals(1L, lineas.getCount());
	}
}
