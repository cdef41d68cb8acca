/*
 * Callback that receives a clicked view together with an int value.
 */
package com.pelvera.android.contentpageview;

import android.view.View;

public interface OnItemClickListener {
	public void onItemClick(View view, int i);
}
