package com.pelvera.android.framework.menus;

import android.content.Context;
import android.widget.LinearLayout;

public class mainWizardView extends LinearLayout {

	/**
	 * Static fields, so each new view replaces the previous list and context. The list outlives the
	 * view; the context is released when the view is detached from its window.
	 */
	private static MenuParentItem _menulist = null;
	private static Context _context = null;
	
	public mainWizardView(Context context, MenuParentItem list) {
		super(context);
		_context = context;
		_menulist = list;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_context = getContext();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (_context == getContext()) {
			_context = null;
		}
		super.onDetachedFromWindow();
	}

	public static MenuParentItem getMenuList(){
		return _menulist;
	}
	
	public static Context getParentContext(){
		return _context;
	}
}
