/*
 * Declares the one hook through which a page container adapter receives an item click listener.
 */
package com.pelvera.android.contentpageview;

public interface IPageContainerAdapter {
	void setOnItemClickListener(OnItemClickListener listener);
}
