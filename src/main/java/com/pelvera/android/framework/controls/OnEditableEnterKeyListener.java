/*
 * Handles the Enter key for an editable field. On key-down it marks the parent EditView's result
 * as dirty, takes a node name from sOnEnterKeyPressed and runs that node in an
 * ExecuteNodeAsyncTask. The listener consumes only Enter key-downs by returning true for them;
 * every other key or action returns false and passes on.
 */
package com.pelvera.android.framework.controls;

import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class OnEditableEnterKeyListener implements View.OnKeyListener {

	private EditView _parent = null;
	private XoneDataObject objItem = null;
	private String sOnEnterKeyPressed = null;
	
	public OnEditableEnterKeyListener(EditView _parent, XoneDataObject objItem, String sOnEnterKeyPressed) {
		this._parent = _parent;
		this.objItem = objItem;
		this.sOnEnterKeyPressed = sOnEnterKeyPressed;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean bReturnValue = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				bReturnValue = true;
				// Set before the string is parsed, so the result is dirty even when no node ends
				// up running.
				_parent.setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
				
				// sOnEnterKeyPressed must not be null here.
				int openParen = sOnEnterKeyPressed.indexOf("(");
				int closeParen = sOnEnterKeyPressed.lastIndexOf(")");

				// The node name sits between the parentheses of the call
				if (openParen > 10 && openParen < closeParen) {
					String _NodeName = sOnEnterKeyPressed.substring(
							openParen + 1, closeParen);
					if (!StringUtils.IsEmptyString(_NodeName)) {
						ExecuteNodeAsyncTask theTask = 
								new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(_parent), 
										objItem, 
										_parent.getHandler(), 
										_NodeName, _parent.vLoadingScreen);
						
						// From API 11 the task goes to the serial executor, so tasks started by
						// repeated Enter presses run one after another.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						else
							theTask.execute(true);
					}

				}

				break;
			default:
				break;
			}
		}

		return bReturnValue;
	}

}
