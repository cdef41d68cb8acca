package com.pelvera.android.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvera.android.framework.MainCalendarView;
import com.pelvera.android.framework.controls.ControlsApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calendar screen of a collection (MainCalendarView) shows the current month with
 * its records.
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

	private static List<String> subjects(XoneCalendarView cal) {
		List<String> lst = new ArrayList<String>();
		for (List<ListCalendarItemsProperties> day : cal.getlistAdapter().getListItems().values())
			for (ListCalendarItemsProperties item : day)
				lst.add(item.getSubject());
		return lst;
	}
}
