package com.pelvera.android.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.framework.MainCalendarView;
import com.pelvera.android.framework.controls.ControlsApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.XoneDataCollection;

/**
 * The calendar screen of a collection (MainCalendarView) shows the current month with
 * its records; its loader sets the macros and loads a loadall collection with them.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneCalendarViewTest {

	@Test
	public void theCalendarScreenShowsTheMonthsRecords() throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Calendar thisMonth = Calendar.getInstance();
		thisMonth.set(Calendar.DAY_OF_MONTH, 12);
		Calendar nextMonth = (Calendar) thisMonth.clone();
		nextMonth.add(Calendar.MONTH, 1);
		nextMonth.set(Calendar.DAY_OF_MONTH, 20);
		ControlsApp.load("", null,
				"INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (10, 1, 'Este mes', '" + fmt.format(thisMonth.getTime()) + "')",
				"INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (11, 1, 'Mes siguiente', '" + fmt.format(nextMonth.getTime()) + "')");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalendarView.class);
		intent.putExtra("collname", "Lineas");
		MainCalendarView screen = Robolectric.buildActivity(MainCalendarView.class, intent).setup().get();
		XoneCalendarView cal = ControlsApp.waitFor(screen, XoneCalendarView.class, c -> c.getlistAdapter() != null);
		assertNotNull("no calendar on the screen", cal);
		assertTrue(ControlsApp.waitUntil(() -> subjects(cal).contains("Este mes")));
		assertEquals("[Este mes]", subjects(cal).toString());
	}

	@Test
	public void aDragOverTheCalendarKeepsItsPageShown() throws Exception {
		ControlsApp.load("", null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainCalendarView.class);
		intent.putExtra("collname", "Lineas");
		MainCalendarView screen = Robolectric.buildActivity(MainCalendarView.class, intent).setup().get();
		CurlViewAnimator pages = ControlsApp.waitFor(screen, CurlViewAnimator.class, p -> p.getCurrentView() != null);
		assertTrue(pages.getCurrentView().isShown());

		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] xs = { 50, 200, 200 };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent ev = MotionEvent.obtain(t, t + i * 100, actions[i], xs[i], 100, 0);
			pages.dispatchTouchEvent(ev);
			ev.recycle();
		}
		assertTrue("the page is hidden", pages.getCurrentView().isShown());
	}

	@Test
	public void withoutAParentTheMacrosWithAValueAreSet() throws Exception {
		XoneDataCollection coll = ControlsApp.load("", "sql=\"SELECT * FROM lineas WHERE NOMBRE IN ('##A##', '##B##')\"")
				.GetCollection("Lineas");
		Map<Calendar, List<ListCalendarItemsProperties>> map = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
		new XoneCalendarDataThread(RuntimeEnvironment.getApplication(), null, 400, coll, new String[] { "##A##(Ana)", "##B##(Luis)" },
				CollectionViewUtils.getListNodes(coll, Utils.MASK_CONTENT_VISIBLE), map, 0, "FECHA").run();
		assertEquals(2, map.size());
	}

	@Test
	public void aLoadallCollectionIsLoadedWithItsMacros() throws Exception {
		XoneDataCollection coll = ControlsApp.load("", "loadall=\"true\" sql=\"SELECT * FROM lineas WHERE NOMBRE IN ('##A##', '##B##')\"")
				.GetCollection("Lineas");
		Map<Calendar, List<ListCalendarItemsProperties>> map = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
		new XoneCalendarDataThread(RuntimeEnvironment.getApplication(), null, 400, coll, new String[] { "##A##(Ana)", "##B##(Luis)" },
				CollectionViewUtils.getListNodes(coll, Utils.MASK_CONTENT_VISIBLE), map, 0, "FECHA").run();
		assertEquals(2, map.size());
	}

	private static List<String> subjects(XoneCalendarView cal) {
		List<String> lst = new ArrayList<String>();
		for (List<ListCalendarItemsProperties> day : cal.getlistAdapter().getListItems().values())
			for (ListCalendarItemsProperties item : day)
				lst.add(item.getSubject());
		return lst;
	}
}
