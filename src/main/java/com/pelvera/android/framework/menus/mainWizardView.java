package com.pelvera.android.framework.menus;

import android.content.Context;
import android.widget.LinearLayout;

public class mainWizardView extends LinearLayout {

	/**
	 * Static fields, so each new view replaces the previous list and context, and both outlive the
	 * view.
	 */
	private static MenuParentItem _menulist = null;
	private static Context _context = null;
	
	public mainWizardView(Context context, MenuParentItem list) {
		super(context);
		_context = context;
		_menulist = list;
	}

	public static MenuParentItem getMenuList(){
		return _menulist;
	}
	
	public static Context getParentContext(){
		return _context;
	}
}
