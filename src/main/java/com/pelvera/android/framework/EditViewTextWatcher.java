/*
 * Watches the text of one edit field. On each change it passes the field's tag and new text, with
 * the contextual content and filters, to an optional ICharacterChange listener. After the change
 * it removes characters that break the mask, in place. When the undo buttons are turned on, it
 * then shows or hides the undo and delete buttons found under the field's parent view and makes
 * this field the parent activity's selected property. _origString, the value the field started
 * with, decides which button shows.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.pelvera.android.utils.Utils;

import xone.utils.StringUtils;

public class EditViewTextWatcher implements TextWatcher {
	private View _parentView;
	private String _origString;
	private String _mask;
	private String _contextualContent;
	private String _contextualFilter;
	private String sContextualFilterWhenEmptyValue;
	private ICharacterChange _characterChange;
	/**
	 * The constructor casts the Activity, so one that is not a XoneBaseActivity throws
	 * ClassCastException.
	 */
	private XoneBaseActivity _parent;
	private boolean _bUndoButton;
	
	public EditViewTextWatcher(Activity parent, View view, String orig,String mask, String contextualContent, String contextualFilter,String sContextualFilterWhenEmptyValue,ICharacterChange characterChange) {
		_parentView = view;
		_origString = orig;
		_parent = (XoneBaseActivity) parent;
		_mask=mask;
		_contextualContent = contextualContent;
		_contextualFilter = contextualFilter;
		this.sContextualFilterWhenEmptyValue = sContextualFilterWhenEmptyValue;
		_characterChange = characterChange;
	}
		
	/**
	 * With a null original every text counts as changed, since toString never gives null;
	 * otherwise "abc" against "abc" gives false and "abd" gives true.
	 */
	private Boolean checkIfStringChange(Editable newString) {
		if (_origString == null) {
			return newString.toString() == null ? false : true;
		}
		else {
			return _origString.equals(newString.toString()) ? false : true;
		}
	}
	
	/**
	 * Mask codes per position: A or Z an upper-case letter, a or z a lower-case letter, X an
	 * upper-case letter or digit, x a lower-case letter or digit, N or # a digit, and any other
	 * mask character only itself. Example: mask "NN" with text "1a" deletes the 'a' at index 1.
	 */
	private void applyMask(Editable modifiedStringText){
		if (!TextUtils.isEmpty(_mask)){
			for(int i=0; i<modifiedStringText.length(); i++ ) {
				char carAux=modifiedStringText.charAt(i);
				// A '$' as the last mask character is not matched as a code; positions at or past
				// it go to the else branch.
				if (i<_mask.length() && !(i==_mask.length()-1 && _mask.charAt(i)=='$')){
					if (
							!(	((_mask.charAt(i)=='A' || _mask.charAt(i)=='Z') && Character.isLetter(carAux) && Character.isUpperCase(carAux))
							|| 
								((_mask.charAt(i)=='a' || _mask.charAt(i)=='z') && Character.isLetter(carAux) && Character.isLowerCase(carAux))
							||
								(_mask.charAt(i)=='X' && (Character.isLetter(carAux) && Character.isUpperCase(carAux) || Character.isDigit(carAux)))
							||
							 	(_mask.charAt(i)=='x' && (Character.isLetter(carAux) && Character.isLowerCase(carAux) || Character.isDigit(carAux)))	
							||	
								((_mask.charAt(i)=='N' || _mask.charAt(i)=='#') && (Character.isDigit(carAux)))
							|| 
								(_mask.charAt(i)==carAux)
							)
					){//no es valido
						modifiedStringText.delete(i, i+1);
					}
				}
				else{ //mayor de la máscara
					// A mask ending in '$' accepts any characters past its length; otherwise they
					// are deleted, so mask "NN" keeps at most two characters.
					if (_mask.charAt(_mask.length()-1)=='$'){
						//no hago nada es todos los carácteres
					}
					else{
						modifiedStringText.delete(i, i+1);
					}
				}
			}
		}
	}
	
	/**
	 * Defaults to false, and while false afterTextChanged only applies the mask and never looks up
	 * the buttons.
	 */
	public void setUndoButtonVisibility(boolean bUndoButton){
		_bUndoButton=bUndoButton;
	}
	
	public void afterTextChanged(Editable modifiedStringText) {
		applyMask(modifiedStringText);
		
		//La vista offline puede disponer de estos componentes que insertan el rollback
		ImageButton btUndo=null;
		ImageButton btDelete=null;
		if (_bUndoButton){
			// Buttons are looked up under _parentView by the editundo and editdelete ids; button
			// handling runs only when the delete button is found.
			btUndo = (ImageButton) Utils.getViewFirstID(_parentView, R.id.editundo);
			btDelete = (ImageButton) Utils.getViewFirstID(_parentView, R.id.editdelete); 
		}

		if (btDelete!=null){
			
			
			
			if (checkIfStringChange(modifiedStringText)) {
				enableViewIfPresent (btUndo);
				showViewIfPresent (btUndo);
				hideViewIfPresent (btDelete);
				
				if ((_parent!=null) && (!_parent.getisRefreshing()) && (!_parent.getisExeScript())){
					// The field's View tag holds its property name and must be a String.
					String sProp = (String)_parentView.getTag();
					//Seleccionar el campo en caso de que aún no se haya hecho
					if (!TextUtils.equals(sProp, _parent.getPropSelected())){
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(_parentView);
					}
				}
	        } 
			else {
				// Unchanged text with an empty original shows undo disabled and hides delete; with
				// a non-empty original it shows delete and hides undo.
				if (StringUtils.IsEmptyString(_origString)){
					disableViewIfPresent (btUndo);
					hideViewIfPresent (btDelete);
					showViewIfPresent (btUndo);
				}
				else{
					enableViewIfPresent (btUndo);
					showViewIfPresent (btDelete);
					hideViewIfPresent (btUndo);
				}
	        }
		}
	}
	
	private static void enableViewIfPresent(View theView) {
		if (theView != null) {
			theView.setEnabled(true);
		}
	}
	
	private static void disableViewIfPresent(View theView) {
		if (theView != null) {
			theView.setEnabled(false);
		}
	}
	
	private static void showViewIfPresent(View theView) {
		if (theView != null) {
			theView.setVisibility(View.VISIBLE);
		}
	}
	
	private static void hideViewIfPresent(View theView) {
		if (theView != null) {
			theView.setVisibility(View.GONE);
		}
	}

	public void beforeTextChanged(CharSequence modifiedString, int start,
			int count, int after) {

	}

	/**
	 * onTextChanged fires before afterTextChanged, so the listener receives the text before
	 * applyMask removes anything.
	 */
	public void onTextChanged(CharSequence modifiedString, int start, int before, int count) {
		if (_characterChange != null) {
			_characterChange.onTextChange(_contextualContent, _contextualFilter,
					sContextualFilterWhenEmptyValue, (String)_parentView.getTag(),
					modifiedString.toString());			
		}

	}
	
	public interface ICharacterChange {
		void onTextChange(String contextualContent, String contextualFilter,
				String sContextualFilterWhenEmptyValue, String sfield,
				String value);
	}
}
