package com.pelvera.android.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.ui.errors.ErrorsJobs;

import xone.runtime.core.XoneDataObject;

/**
 * Handles IME actions and Enter on text fields. The view tag must hold the property name as a
 * String.
 */
public class XoneEditorIMEAction implements TextView.OnEditorActionListener {

	private EditView _parent;
	private XoneDataObject _objItem;
	private Context _context;

	public XoneEditorIMEAction(EditView _parent, XoneDataObject objItem, Context context) {
		this._parent = _parent;
		this._objItem = objItem;
		this._context = context;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v.getTag() != null){
			try{
				String sProp = (String) v.getTag();
				XoneCSSTextBox cssObj = new XoneCSSTextBox(_objItem,sProp, 1);
				
				/* Comprueba si un elemento es cambiado con IME_ACTION_xxx o con ENTER. */
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO 
					|| actionId == EditorInfo.IME_ACTION_SEND || (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					) {
					
					/* El forceonchange se evalua de la misma forma que si pusiera el TAB o hiciera click
					 * en otro elemento, justo antes de pasar el foco a otro control.
					 */ 					
					if (cssObj.ForceOnchange) {
						String sValue = v.getText().toString();
						if (XoneCSS.hasValueChanged(_objItem, cssObj, sValue)){
							_parent.UpdateDataObjecValue(_objItem, sProp,sValue);
						}
					}

					
					/* Moves focus to the next control:
					 *  -> Looks for the nearest control to the right.
					 *     ---> If it lies lower than this one, prefers the control below when it is not lower still.
					 *  -> If no control to the right, looks for the control below.
					 *  -> If no control found, hides the keyboard.
					 */
					if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
							
							// A control to the right that sits lower loses to the control below
							// when that one's top is not lower still.
							View vNext = v.focusSearch(View.FOCUS_RIGHT);
							if (vNext == null){ vNext = v.focusSearch(View.FOCUS_DOWN); }
							else if ( vNext.getTop() > v.getTop() ) {
								View vTestTop = v.focusSearch(View.FOCUS_DOWN);
								if ( vTestTop != null && vTestTop.getTop() <= vNext.getTop() ) vNext = vTestTop;
							}
							
							
						if ( vNext != null )
							vNext.requestFocus();
						else {
							InputMethodManager inputMethodManager = (InputMethodManager)  _context.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						// Returning true consumes the action, so the keyboard's default handling
						// does not run as well.
						return true;
					} 
					
					/* En caso de linea unica se consume el ENTER; el valor ya se actualizo arriba. */
					else if (cssObj.lines == 1 && actionId == EditorInfo.IME_NULL 
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {						
						return true;
					} 
				}
			}catch(Exception e){
				ErrorsJobs.ErrorMessage(_parent.handler, "",  e, _objItem.getOwnerApp());
			}
		}
		
		// Unhandled cases return false so the TextView applies its default behaviour, such as
		// inserting a newline in a multi-line field.
		return false;
	}

}
