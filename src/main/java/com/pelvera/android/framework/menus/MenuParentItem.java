/*
 * A tree node that pairs one entry's MenuItemData with its list of child nodes and optional user
 * property pairs. dispose works depth-first: it disposes the entry's data, then each child, then
 * clears the lists. Calling it on the root releases the whole tree, so views still holding a child
 * list from getMenuList see an emptied list.
 */
package com.pelvera.android.framework.menus;

import com.pelvera.android.framework.Pair;
import com.pelvera.interfaces.IDisposable;

import java.util.ArrayList;

public class MenuParentItem implements IDisposable {
	private MenuItemData _menu;
	private ArrayList<MenuParentItem> _list;
	private ArrayList<Pair<String, String>> _userProps;
	
	public MenuParentItem(MenuItemData menu, ArrayList<MenuParentItem> list) {
		this._menu = menu;
		this._list = list;
		this._userProps = null;
	}
	
	public MenuItemData getParentMenu() {
		return this._menu;
	}
	
	public ArrayList<MenuParentItem> getMenuList() {
		return this._list;
	}
	
	public ArrayList<Pair<String, String>> getUserProps() {
		return _userProps;
	}
	
	public void setUserProps(ArrayList<Pair<String, String>> userProps) {
		_userProps = userProps;
	}

	@Override
	public boolean dispose() {
		boolean result = false;
		
		try {
			if(_menu != null) {
				_menu.dispose();
				_menu = null;
			}
			
			if(_list != null) {
				for(MenuParentItem mCurrentMenuParentItem : _list) {
					mCurrentMenuParentItem.dispose();
				}
				
				_list.clear();
				_list = null;
			}
			
			if(_userProps != null) {
				_userProps.clear();
				_userProps = null;
			}
			
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
}
