/*
 * Builds a numeric keypad as a GridLayout of twelve buttons, three columns by four rows, and types
 * each press into an EditText. The constructor reads width, height, "disablevisible", the image
 * lists and "target-property" from the sProp property of objItem, sizes the grid, then adds the
 * buttons in row order. Each button's id is its key: 0 to 9 are digits, 10 is the decimal point
 * and 11 clears. On every click, onClick looks up the target EditText again through
 * getAndFocusTargetEditText and passes the id on to addNumber, addDecimalPoint or clearText.
 */
package com.pelvera.android.framework.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneObject;

public class XOneNumericKeypad extends GridLayout implements View.OnClickListener {
	
	/**
	 * Property name this keypad was built from; it is also set as the view tag, so other code can
	 * find the keypad with findViewWithTag.
	 */
	private String thisPropName;
	/**
	 * Parent and screen sizes are kept only to be passed to Utils.getDimensionFromString when
	 * width and height are resolved.
	 */
	private int _parentWidth;
	private int _parentHeight;

	private int _screenWidth;
	private int _screenHeight;	
	
	/**
	 * Total keypad size in pixels, resolved from the "width" and "height" property values.
	 */
	private int nWidth;
	private int nHeight;
	
	/**
	 * Size of one button: a third of the width and a quarter of the height. Integer division drops
	 * the remainder, e.g. a width of 301 gives cells of 100 and leaves 1 pixel unused.
	 */
	private int nEachCellWidth;
	private int nEachCellHeight;
	
	/**
	 * Result of the "disablevisible" formula; when true the keypad is GONE, so it takes no layout
	 * space.
	 */
	private boolean bDisableVisible;
	/**
	 * Name of the field that receives the keys; empty means the keys go to whichever EditText has
	 * focus. It is set only in the constructor.
	 */
	private String sTargetProperty;
	
	/**
	 * Sizes must be resolved before any button is added, because addView takes each button's size
	 * from nEachCellWidth and nEachCellHeight. Any exception from the property lookups, from
	 * formula evaluation or from a bad image list leaves the constructor.
	 */
	public XOneNumericKeypad(Context context,
							IXoneObject objItem,
							String sProp,
							int parentWidth,
							int parentHeight,
							int screenWidth,
							int screenHeight)
													throws Exception {
		super(context);
		
		thisPropName = sProp;
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
	
		nWidth = Utils.getDimensionFromString(getContext(),
				objItem.FieldPropertyValue(sProp, "width"),
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
				_parentWidth, _screenWidth);

		nHeight = Utils.getDimensionFromString(getContext(),
				objItem.FieldPropertyValue(sProp, "height"),
				xoneApp.getAndroidFrameworkApplication().getBaseHeight(),
				_parentHeight, _screenHeight);
		
		nEachCellWidth = nWidth / 3;
		nEachCellHeight = nHeight / 4;
		
		bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));

		String sImg = objItem.FieldPropertyValue(sProp, "img");
		String sImgSel = objItem.FieldPropertyValue(sProp, "img-sel");
		
		// The pressed image list may be given as "img-sel" or "imgsel". If neither is set, the
		// normal list is reused, so custom images still work and simply show no pressed change.
		if (TextUtils.isEmpty(sImgSel))
			sImgSel = objItem.FieldPropertyValue(sProp, "imgsel");
		
		if (TextUtils.isEmpty(sImgSel) && !TextUtils.isEmpty(sImg))
			sImgSel = sImg;
		
		sTargetProperty = objItem.FieldPropertyValue(sProp, "target-property");
		
		GridLayout.LayoutParams theLayoutParams = new GridLayout.LayoutParams();
		theLayoutParams.setGravity(Gravity.CENTER);
		theLayoutParams.width = nWidth;
		theLayoutParams.height = nHeight;

		setLayoutParams(theLayoutParams);
		// Horizontal orientation with three columns makes GridLayout place children left to right
		// and wrap every third child. The order of the addView calls therefore decides where each
		// key appears.
		setOrientation(LinearLayout.HORIZONTAL);
		setColumnCount(3);
		setTag(thisPropName);
		
		// Custom images are used only when both lists are non-empty; otherwise the built-in key
		// drawables are used.
		if (TextUtils.isEmpty(sImg) || TextUtils.isEmpty(sImgSel)){
			addKeypadButtonsFirstDesign();
		}else{
			addKeypadButtonsCustomDesign(sImg, sImgSel);
		}
		
		if (bDisableVisible){
			setVisibility(GONE);
		}else{
			setVisibility(VISIBLE);
		}		
	}

	/**
	 * Resolves size and visibility again for new parent or screen sizes. It updates the stored
	 * cell sizes and the visibility only. The layout params, the existing buttons, the images and
	 * sTargetProperty keep the values the constructor set.
	 */
	public void refreshXOneProperty(IXoneObject objItem,
									String sProp,
									int parentWidth,
									int parentHeight,
									int screenWidth,
									int screenHeight)
													throws Exception {
		thisPropName = sProp;
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		
		nWidth = Utils.getDimensionFromString(getContext(),
				objItem.FieldPropertyValue(sProp, "width"),
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
				_parentWidth, _screenWidth);

		nHeight = Utils.getDimensionFromString(getContext(),
				objItem.FieldPropertyValue(sProp, "height"),
				xoneApp.getAndroidFrameworkApplication().getBaseHeight(),
				_parentHeight, _screenHeight);
		
		nEachCellWidth = nWidth / 3;
		nEachCellHeight = nHeight / 4;
		
		bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));

		if (bDisableVisible){
			setVisibility(GONE);
		}else{
			setVisibility(VISIBLE);
		}		
	}
	
	/**
	 * Both arrays must hold at least twelve paths, one per key in grid order. Index i gets id i+1
	 * for i from 0 to 8, so the first three rows are 1 to 9. The last row, i = 9, 10 and 11,
	 * becomes the decimal point (id 10), zero (id 0) and clear (id 11).
	 */
	private void addCustomButtons(String[] lstImg, String[] lstImgSel) throws Exception{
		String sImgPath, sImgSelPath;
		
		for(int i=0; i<12;i++){
			sImgPath = lstImg[i];
			sImgSelPath = lstImgSel[i];
			
			// Each listed path is turned into an absolute file path using the application name and
			// execution path before the image is loaded from disk.
			sImgPath = Utils.getAbsolutePath(xoneApp.getApplication().getAppName(),
											xoneApp.getApplication().getExecutionPath(),
											sImgPath, false, 2);
			
			sImgSelPath = Utils.getAbsolutePath(xoneApp.getApplication().getAppName(),
											xoneApp.getApplication().getExecutionPath(),
											sImgSelPath, false, 2);
			
			Button bt = new Button(getContext());
			
			// Ids: 1-9 digits, 10 decimal point, 0 zero, 11 clear
			if (i == 10){
				bt.setId(0);
			}else if (i == 11){
				bt.setId(11);
			}else{
				bt.setId(i+1);
			}

			StateListDrawable buttonStatesDrawables = new StateListDrawable();
   
            // The pressed state must be added before the empty state set. StateListDrawable uses
            // the first entry that matches, and an empty set matches every state, so in the
            // reverse order the pressed image would never show.
            buttonStatesDrawables.addState(new int[] {android.R.attr.state_pressed}, Drawable.createFromPath(sImgSelPath));
            buttonStatesDrawables.addState(new int[] {}, Drawable.createFromPath(sImgPath));
           

            bt.setBackgroundDrawable(buttonStatesDrawables);
			bt.setOnClickListener(this);
			
			addView(bt, nEachCellWidth, nEachCellHeight);
		}
	}
	
	/**
	 * Both strings are comma-separated lists of twelve image paths. A list of any other length
	 * throws, e.g. "a.png,b.png" gives two entries. Java's split drops trailing empty entries, so
	 * a list ending in commas also comes up short.
	 */
	private void addKeypadButtonsCustomDesign(String sImgUnparsed, String sImgSelUnparsed) throws Exception{
		
		String[] lstImg = sImgUnparsed.split(",");
		String[] lstImgSel = sImgSelUnparsed.split(",");

		if (lstImg == null || lstImgSel == null)
			throw new Exception("Error, lstImg == null");
		
		if (lstImg.length != 12 || lstImgSel.length != 12)
			throw new Exception("Error, incorrect length for lstImg");
		
		addCustomButtons(lstImg, lstImgSel);
	}

	/**
	 * Builds the default keypad from the framework's drawable resources, using the same id scheme
	 * and grid order as addCustomButtons. Each key pairs a "sel" drawable for the pressed state
	 * with a normal drawable.
	 */
	private void addKeypadButtonsFirstDesign() {
		Button bt = new Button(getContext());
		bt.setId(1);
		
		StateListDrawable buttonStatesDrawables = new StateListDrawable();
		 
        buttonStatesDrawables.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key1sel));
        buttonStatesDrawables.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key1));
       

        bt.setBackgroundDrawable(buttonStatesDrawables);
		bt.setOnClickListener(this);
		
		addView(bt, nEachCellWidth, nEachCellHeight);

		Button bt1 = new Button(getContext());
		bt1.setId(2);
		
		StateListDrawable buttonStatesDrawables1 = new StateListDrawable();
		 
        buttonStatesDrawables1.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key2sel));
        buttonStatesDrawables1.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key2));
       

        bt1.setBackgroundDrawable(buttonStatesDrawables1);
		bt1.setOnClickListener(this);
		
		addView(bt1, nEachCellWidth, nEachCellHeight);

		Button bt2 = new Button(getContext());
		bt2.setId(3);
		
		StateListDrawable buttonStatesDrawables2 = new StateListDrawable();
		 
        buttonStatesDrawables2.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key3sel));
        buttonStatesDrawables2.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key3));
       

        bt2.setBackgroundDrawable(buttonStatesDrawables2);
		bt2.setOnClickListener(this);
		
		addView(bt2, nEachCellWidth, nEachCellHeight);

		Button bt3 = new Button(getContext());
		bt3.setId(4);
		
		StateListDrawable buttonStatesDrawables3 = new StateListDrawable();
		 
        buttonStatesDrawables3.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key4sel));
        buttonStatesDrawables3.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key4));
       

        bt3.setBackgroundDrawable(buttonStatesDrawables3);
		bt3.setOnClickListener(this);
		
		addView(bt3, nEachCellWidth, nEachCellHeight);

		Button bt4 = new Button(getContext());
		bt4.setId(5);
		
		StateListDrawable buttonStatesDrawables4 = new StateListDrawable();
		 
        buttonStatesDrawables4.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key5sel));
        buttonStatesDrawables4.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key5));
       

        bt4.setBackgroundDrawable(buttonStatesDrawables4);
		bt4.setOnClickListener(this);
		
		addView(bt4, nEachCellWidth, nEachCellHeight);

		Button bt5 = new Button(getContext());
		bt5.setId(6);
		
		StateListDrawable buttonStatesDrawables5 = new StateListDrawable();
		 
        buttonStatesDrawables5.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key6sel));
        buttonStatesDrawables5.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key6));
       

        bt5.setBackgroundDrawable(buttonStatesDrawables5);
		bt5.setOnClickListener(this);
		
		addView(bt5, nEachCellWidth, nEachCellHeight);

		Button bt6 = new Button(getContext());
		bt6.setId(7);
		
		StateListDrawable buttonStatesDrawables6 = new StateListDrawable();
		 
        buttonStatesDrawables6.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key7sel));
        buttonStatesDrawables6.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key7));
       

        bt6.setBackgroundDrawable(buttonStatesDrawables6);
		bt6.setOnClickListener(this);
		
		addView(bt6, nEachCellWidth, nEachCellHeight);

		Button bt7 = new Button(getContext());
		bt7.setId(8);
		
		StateListDrawable buttonStatesDrawables7 = new StateListDrawable();
		 
        buttonStatesDrawables7.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key8sel));
        buttonStatesDrawables7.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key8));
       

        bt7.setBackgroundDrawable(buttonStatesDrawables7);
		bt7.setOnClickListener(this);
		
		addView(bt7, nEachCellWidth, nEachCellHeight);

		Button bt8 = new Button(getContext());
		bt8.setId(9);
		
		StateListDrawable buttonStatesDrawables8 = new StateListDrawable();
		 
        buttonStatesDrawables8.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key9sel));
        buttonStatesDrawables8.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key9));
       

        bt8.setBackgroundDrawable(buttonStatesDrawables8);
		bt8.setOnClickListener(this);
		
		addView(bt8, nEachCellWidth, nEachCellHeight);

		Button bt9 = new Button(getContext());
		// Id 10 marks the decimal point key, first cell of the bottom row.
		bt9.setId(10);
		
		StateListDrawable buttonStatesDrawables9 = new StateListDrawable();
		 
        buttonStatesDrawables9.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.keydecimalsel));
        buttonStatesDrawables9.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.keydecimal));
       

        bt9.setBackgroundDrawable(buttonStatesDrawables9);
		bt9.setOnClickListener(this);
		
		addView(bt9, nEachCellWidth, nEachCellHeight);

		Button bt10 = new Button(getContext());
		// Zero gets id 0 but sits in the middle of the bottom row, after the decimal point,
		// because grid position follows the order of the addView calls.
		bt10.setId(0);
		
		StateListDrawable buttonStatesDrawables10 = new StateListDrawable();
		 
        buttonStatesDrawables10.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key0sel));
        buttonStatesDrawables10.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.key0));
       

        bt10.setBackgroundDrawable(buttonStatesDrawables10);
		bt10.setOnClickListener(this);
		
		addView(bt10, nEachCellWidth, nEachCellHeight);

		Button bt11 = new Button(getContext());
		// Id 11 is the clear key, last cell of the grid.
		bt11.setId(11);
		
		StateListDrawable buttonStatesDrawables11 = new StateListDrawable();
		 
        buttonStatesDrawables11.addState(new int[] {android.R.attr.state_pressed}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.keyclrsel));
        buttonStatesDrawables11.addState(new int[] {}, xoneApp.getAndroidFrameworkApplicationContext().getResources().getDrawable(R.drawable.keyclr));
       

        bt11.setBackgroundDrawable(buttonStatesDrawables11);
		bt11.setOnClickListener(this);
		
		addView(bt11, nEachCellWidth, nEachCellHeight);

	}
	
	/**
	 * Text-label variant of the keypad, with the same ids, order and cell sizes as the drawable
	 * designs but with no background images.
	 */
	private void addKeypadButtonsSimpleDesign() {
		Button bt = new Button(getContext());
		bt.setId(1);
		bt.setText("1");
		bt.setOnClickListener(this);
		
		addView(bt, nEachCellWidth, nEachCellHeight);

		Button bt1 = new Button(getContext());
		bt1.setId(2);
		bt1.setText("2");
		bt1.setOnClickListener(this);
		
		addView(bt1, nEachCellWidth, nEachCellHeight);

		Button bt2 = new Button(getContext());
		bt2.setId(3);
		bt2.setText("3");
		bt2.setOnClickListener(this);
		
		addView(bt2, nEachCellWidth, nEachCellHeight);

		Button bt3 = new Button(getContext());
		bt3.setId(4);
		bt3.setText("4");
		bt3.setOnClickListener(this);
		
		addView(bt3, nEachCellWidth, nEachCellHeight);

		Button bt4 = new Button(getContext());
		bt4.setId(5);
		bt4.setText("5");
		bt4.setOnClickListener(this);
		
		addView(bt4, nEachCellWidth, nEachCellHeight);

		Button bt5 = new Button(getContext());
		bt5.setId(6);
		bt5.setText("6");
		bt5.setOnClickListener(this);
		
		addView(bt5, nEachCellWidth, nEachCellHeight);

		Button bt6 = new Button(getContext());
		bt6.setId(7);
		bt6.setText("7");
		bt6.setOnClickListener(this);
		
		addView(bt6, nEachCellWidth, nEachCellHeight);

		Button bt7 = new Button(getContext());
		bt7.setId(8);
		bt7.setText("8");
		bt7.setOnClickListener(this);
		
		addView(bt7, nEachCellWidth, nEachCellHeight);

		Button bt8 = new Button(getContext());
		bt8.setId(9);
		bt8.setText("9");
		bt8.setOnClickListener(this);
		
		addView(bt8, nEachCellWidth, nEachCellHeight);

		Button bt9 = new Button(getContext());
		bt9.setId(10);
		bt9.setText(".");
		bt9.setOnClickListener(this);
		
		addView(bt9, nEachCellWidth, nEachCellHeight);

		Button bt10 = new Button(getContext());
		bt10.setId(0);
		bt10.setText("0");
		bt10.setOnClickListener(this);
		
		addView(bt10, nEachCellWidth, nEachCellHeight);

		Button bt11 = new Button(getContext());
		bt11.setId(11);
		bt11.setText("CLR");
		bt11.setOnClickListener(this);
		
		addView(bt11, nEachCellWidth, nEachCellHeight);
		
	}
	
	/**
	 * Appends a digit and keeps the cursor at the end. A field holding exactly "0" is replaced
	 * rather than extended, so pressing 5 gives "5" and not "05". Only the exact text "0" is
	 * replaced, so "0." followed by 5 gives "0.5".
	 */
	private static void addNumber(Number nNumber, EditText vTargetEditText){
		if (vTargetEditText == null)
			return;
		
		String sText = vTargetEditText.getText().toString();
		
		if (TextUtils.isEmpty(sText)){
			// String.valueOf on the boxed Integer gives the plain digit, e.g. "7".
			vTargetEditText.setText(String.valueOf(nNumber));
		}else{
			if (sText.compareTo("0") == 0){
				vTargetEditText.setText(String.valueOf(nNumber));
			}else{
				vTargetEditText.setText(sText + nNumber);
			}
		}
		
		// setText moves the cursor to the start, so it is put back at the end for the next key
		// press.
		vTargetEditText.setSelection(vTargetEditText.getText().toString().length());
	}
	
	/**
	 * Adds at most one decimal point. An empty field becomes "0.", "12" becomes "12." and "1.5"
	 * stays unchanged.
	 */
	private static void addDecimalPoint(EditText vTargetEditText){
		if (vTargetEditText == null)
			return;
		
		String sText = vTargetEditText.getText().toString();
		
		if (TextUtils.isEmpty(sText)){
			vTargetEditText.setText("0.");
		}else{
			if (!sText.contains(".")){
				vTargetEditText.setText(sText + ".");
			}
		}
		
		// The cursor is moved to the end even when the text did not change.
		vTargetEditText.setSelection(vTargetEditText.getText().toString().length());
	}
	
	private static void clearText(EditText vTargetEditText){
		if (vTargetEditText == null)
			return;
		
		vTargetEditText.setText("");
	}
	
	/**
	 * Finds the EditText that has focus in the activity the application last recorded as its edit
	 * view. It returns null when there is no such activity or when the focused view is not an
	 * EditText.
	 */
	public static EditText getFocusedView(){
		Activity currentEditView = xoneApp.getAndroidFrameworkApplication().getLastEditView();
		EditText vTargetEditText = null;
		
		if (currentEditView == null){
			Utils.DebugLog("XoneAndroidFramework", "Error getting current EditView");
			return null;
		}
		
		View vFocus = currentEditView.getCurrentFocus();
		if (vFocus instanceof EditText)
			vTargetEditText = (EditText)vFocus;
			
		return vTargetEditText;
	}
	
	/**
	 * With no target property, this falls back to the focused field. Otherwise it finds the view
	 * tagged "##ITEM##" plus the property name under the activity's content root, e.g. "amount"
	 * gives the tag "##ITEM##amount". It then takes that view's child with id R.id.edittext. Each
	 * failed step logs a message and returns null.
	 */
	public static EditText getAndFocusTargetEditText(String sTargetProperty){
		if (TextUtils.isEmpty(sTargetProperty)){
			return getFocusedView();
		}
		
		Activity currentEditView = xoneApp.getAndroidFrameworkApplication().getLastEditView();
		String sTargetPropertyTag = "##ITEM##" + sTargetProperty;
		View vTargetEditText = null;
		
		if (currentEditView == null){
			Utils.DebugLog("XoneAndroidFramework", "Error getting current EditView");
			return null;
		}
		
		View vRootView =  currentEditView.findViewById(android.R.id.content);
		
		if (vRootView == null){
			Utils.DebugLog("XoneAndroidFramework", "Error getting root view");
			return null;
		}
		
		View vPropertyView = vRootView.findViewWithTag(sTargetPropertyTag);
		
		if (vPropertyView == null){
			Utils.DebugLog("XoneAndroidFramework", "Error getting property view");
			return null;
		}
		
		vTargetEditText = vPropertyView.findViewById(R.id.edittext);
		
		if (vTargetEditText == null){
			Utils.DebugLog("XoneAndroidFramework", "Error getting target EditText view");
			return null;
		}
		
		// Focus is requested before the type check, so a matching view that is not an EditText
		// still receives focus but no text.
		vTargetEditText.requestFocus();
		
		if (vTargetEditText instanceof EditText){
			return (EditText)vTargetEditText;
		}else{
			Utils.DebugLog("XoneAndroidFramework", "Error, target view is not a instance of EditText");
			return null;
		}
		
	}
	
	@Override
	public void onClick(View vClickedButton) {
		// The target is looked up on every click rather than stored, so the keys follow the
		// current focus and any re-created views.
		EditText vTargetEditText = getAndFocusTargetEditText(sTargetProperty);
		
		if (vTargetEditText != null){
			int nClickedButtonId = vClickedButton.getId();
			
			// Digit ids map straight to their value, so id 7 appends "7". Ids outside 0 to 11
			// match no branch and are ignored.
			if (nClickedButtonId >= 0 && nClickedButtonId <= 9){
				addNumber(nClickedButtonId, vTargetEditText);
			}else{
				switch (nClickedButtonId) {
					case 10:
						addDecimalPoint(vTargetEditText);
						break;

					case 11:
						clearText(vTargetEditText);
						break;
				}
			}
		}
		
	}

}
