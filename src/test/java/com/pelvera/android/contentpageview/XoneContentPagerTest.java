package com.pelvera.android.contentpageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.framework.controls.ControlsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A content named by classid XoneContentPager shows its rows in pages (here one row a
 * page).
 */
@RunWith(RobolectricTestRunner.class)
public class XoneContentPagerTest {

	private static final String PAGER = "<prop name=\"PAGINAS\" type=\"Z\" classid=\"com.pelvera.android.contentpageview.XoneContentPager\" "
			+ "contents=\"lineas\" page-columns=\"1\" page-rows=\"1\" orientation=\"horizontal\" group=\"1\"/>\n";

	@Test
	public void thePagerShowsTheRowsInPages() throws Exception {
		ControlsApp.load(PAGER, null);
		EditView edit = ControlsApp.editCard();
		PageContainer pages = ControlsApp.waitFor(edit, PageContainer.class,
				p -> p.getAdapter() != null && p.getAdapter().getCount() == 2 && ControlsApp.texts(p).contains("Ana"));
		assertNotNull("no pager on the edit screen", pages);
		assertEquals(2, pages.getAdapter().getCount());
		pages.setCurrentItem(1);
		assertTrue(ControlsApp.waitUntil(() -> ControlsApp.texts(pages).contains("Luis")));
		ControlsApp.closeEdit();
	}

	@Test
	public void tappingARowOpensItForEditing() throws Exception {
		// no editmask: every bit is set, so a tap opens the row's object
		ControlsApp.load(PAGER, null);
		EditView edit = ControlsApp.editCard();
		PageContainer pages = ControlsApp.waitFor(edit, PageContainer.class,
				p -> p.getAdapter() != null && ControlsApp.texts(p).contains("Ana"));
		assertNotNull("no pager on the edit screen", pages);
		MainListCollItem cell = ControlsApp.find(pages, MainListCollItem.class);
		assertNotNull("no row on the page", cell);
		cell.performClick();
		ControlsApp.idle();
		Intent started = shadowOf(edit).getNextStartedActivity();
		assertNotNull("the tap opened nothing", started);
		assertEquals("Lineas", started.getStringExtra("collname"));
		ControlsApp.closeEdit();
	}

	@Test
	public void theLayoutAdapterShowsTheRowsInItsPages() throws Exception {
		ControlsApp.load(PAGER, null);
		EditView edit = ControlsApp.editCard();
		PageContainer pages = ControlsApp.waitFor(edit, PageContainer.class,
				p -> p.getAdapter() != null && p.getAdapter().getCount() == 2);
		XoneContentPager pager = ControlsApp.find(edit.getWindow().getDecorView(), XoneContentPager.class);
		PageContainerAdapterWithLayout adapter = new PageContainerAdapterWithLayout(edit, xoneApp.getAndroidFrameworkApplication(),
				null, null, null, edit.getCurrentXoneObject().Contents("lineas"), null, pager, -1, false,
				1, 1, pages.getWidth(), pages.getHeight(), pages.getWidth(), pages.getHeight(), 100, 100);
		View page = (View) adapter.instantiateItem(new FrameLayout(edit), 1);
		assertTrue(ControlsApp.texts(page), ControlsApp.texts(page).contains("Luis"));
		ControlsApp.closeEdit();
	}
}
