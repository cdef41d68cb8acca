package com.pelvera.android.calendarcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelvera.android.controls.curl.CurlViewPager;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.controls.ControlsApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A content shown as a calendar (viewmode calendarview) shows in its month page the
 * records of that month, and paging moves to the next month and its records; with a
 * "dateto-macro" the collection's own SQL picks them, given the page's date in "date-format";
 * a collection set to load all is loaded for the page too.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneContentCalendarTest {

	private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** A line of card 1 named sName on that date. */
	private static String line(int nId, String sName, Calendar date) {
		return "INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (" + nId + ", 1, '" + sName + "', '" + FMT.format(date.getTime()) + "')";
	}

	/**
	 * Loads the app with a calendar prop of the contents "lineas" (more attributes given), the
	 * Lineas collection's attributes and the lines given, opens the edit screen of card 1 and
	 * returns the calendar's pager.
	 */
	private static CurlViewPager openCalendar(String sCalendarAttrs, String sLineasAttrs, String... sLines) throws Exception {
		ControlsApp.load("<prop name=\"AGENDA\" type=\"Z\" viewmode=\"calendarview\" contents=\"lineas\" group=\"1\" " + sCalendarAttrs + "/>\n",
				sLineasAttrs, sLines);
		EditView edit = ControlsApp.editCard();
		XoneContentCalendar cal = ControlsApp.waitFor(edit, XoneContentCalendar.class, c -> true);
		assertNotNull("no calendar on the edit screen", cal);
		return ControlsApp.find(cal, CurlViewPager.class);
	}

	@Test
	public void theMonthShowsItsRecordsAndPagingMovesAMonth() throws Exception {
		Calendar thisMonth = Calendar.getInstance();
		thisMonth.set(Calendar.DAY_OF_MONTH, 10);
		Calendar nextMonth = (Calendar) thisMonth.clone();
		nextMonth.add(Calendar.MONTH, 1);
		nextMonth.set(Calendar.DAY_OF_MONTH, 20);
		// a line of card 2 this month is not one of card 1's
		CurlViewPager pager = openCalendar("", null, line(10, "Este mes", thisMonth), line(11, "Mes siguiente", nextMonth),
				"INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (12, 2, 'Otra ficha', '" + FMT.format(thisMonth.getTime()) + "')");
		int nPage = pager.getCurrentItem();
		assertTrue(ControlsApp.waitUntil(() -> subjects(pager, nPage).contains("Este mes")));
		assertEquals("[Este mes]", subjects(pager, nPage).toString());

		pager.setCurrentItem(nPage + 1);
		assertTrue(ControlsApp.waitUntil(() -> subjects(pager, nPage + 1).contains("Mes siguiente")));
		assertEquals("[Mes siguiente]", subjects(pager, nPage + 1).toString());
		assertEquals(nextMonth.get(Calendar.MONTH), grid(pager, nPage + 1).getCurrentMonth());
	}

	@Test
	public void withADatetoMacroTheCollectionsSqlPicksThePagesRecords() throws Exception {
		// the macro takes the page's date in date-format: here its month, so the page shows the
		// records of that month in any year
		Calendar thisMonth = Calendar.getInstance();
		thisMonth.set(Calendar.DAY_OF_MONTH, 10);
		Calendar nextMonth = (Calendar) thisMonth.clone();
		nextMonth.add(Calendar.MONTH, 1);
		Calendar yearsAgo = (Calendar) thisMonth.clone();
		yearsAgo.set(Calendar.YEAR, 1999);
		CurlViewPager pager = openCalendar("date-format=\"MM\" dateto-macro=\"##MES##\"",
				"sql=\"SELECT * FROM lineas WHERE substr(FECHA, 6, 2) = '##MES##'\"",
				line(10, "Este mes", thisMonth), line(11, "Mes siguiente", nextMonth), line(12, "Hace años", yearsAgo));
		int nPage = pager.getCurrentItem();
		assertTrue(ControlsApp.waitUntil(() -> subjects(pager, nPage).contains("Hace años")));
		List<String> lst = subjects(pager, nPage);
		assertTrue(lst.toString(), lst.contains("Este mes") && !lst.contains("Mes siguiente"));
	}

	@Test
	public void aLoadallCollectionShowsTheMonthsRecords() throws Exception {
		Calendar thisMonth = Calendar.getInstance();
		thisMonth.set(Calendar.DAY_OF_MONTH, 10);
		CurlViewPager pager = openCalendar("", "loadall=\"true\"", line(10, "Este mes", thisMonth));
		int nPage = pager.getCurrentItem();
		assertTrue(subjects(pager, nPage).toString(), ControlsApp.waitUntil(() -> subjects(pager, nPage).contains("Este mes")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDrawnCellFillsTheCanvasFromItsXAndY() {
		// a day cell, then a header cell (40 high)
		for (boolean bHeader : new boolean[] { false, true }) {
			Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			Calendar date = Calendar.getInstance();
			new XoneCalendarCellBitmap(new Canvas(bmp), 20, 10, 1, RuntimeEnvironment.getApplication(), date, 0,
					date.get(Calendar.MONTH), "#000000", "#00FF00,#00FF00", bHeader, 6);
			assertEquals(Color.GREEN, bmp.getPixel(100, 40));
			assertEquals(Color.TRANSPARENT, bmp.getPixel(10, 40));
		}
	}

	private static XoneCalendarGridAdapter grid(CurlViewPager pager, int nPage) {
		View page = (View) pager.getAdapter().instantiateItem((ViewGroup) pager, nPage);
		return (XoneCalendarGridAdapter) ((GridView) page.findViewWithTag("##GRIDVIEW##")).getAdapter();
	}

	/** The subjects of the records the month page holds. */
	private static List<String> subjects(CurlViewPager pager, int nPage) {
		List<String> lst = new ArrayList<String>();
		for (List<ListCalendarItemsProperties> day : grid(pager, nPage).getListItems().values())
			for (ListCalendarItemsProperties item : day)
				lst.add(item.getSubject());
		return lst;
	}
}
