/*
 * Modal, non-cancelable message box that reuses one inflated layout with a title, a message, an
 * optional text input and three buttons (positive, negative, cancel). Each refresh call resets the
 * texts, picks which buttons appear from an options code, tags each visible button with a numeric
 * result, and starts sound and vibration on a background thread. A click hands the typed text and
 * the clicked button's tag to the application's global UI object, clears the application's
 * message-box flag and closes the dialog.
 */
package com.pelvera.android.framework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;

public class MessageBoxDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * True when the dialog is in input mode; onClick copies the input text only then.
	 */
	private boolean _input;
	private String _msgSound;
	private String _msgVibrate;
	private int _msgRepeat;
	private Button btPositive;
	private Button btNegative;
	private Button btCancel;
	private TextView txtTitle;
	private TextView txtMessage;
	private EditText vInput;
	
	public MessageBoxDialog(Context mContext){
		super(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		
		// Window features must be requested before setContentView, which the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(Res.getId(mContext.getPackageName(), "layout", "messagebox"));
		setCancelable(false);
		
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.CENTER);
        
        txtTitle = (TextView)findViewById(Res.getId(getContext().getPackageName(), "id", "mbtitle")); 
		txtMessage = (TextView)findViewById(Res.getId(getContext().getPackageName(), "id", "mbmessage"));
		
		// Title and message scroll within at most 5 and 15 lines; refresh scrolls both back to the
		// top for each new text.
		if (txtTitle != null){
	        txtTitle.setMaxLines(5);
	        txtTitle.setMovementMethod(new ScrollingMovementMethod());			
		}
		
		if (txtMessage != null){
			txtMessage.setMaxLines(15);
			txtMessage.setMovementMethod(new ScrollingMovementMethod());
		}

		vInput = (EditText)findViewById(Res.getId(getContext(), "id", "mbtxtinput"));
		
	    LinearLayout vButtonContainer = (LinearLayout)findViewById(Res.getId(getContext().getPackageName(), "id", "msgboxbuttoncontainer"));
	    
	    // The three buttons are looked up and used without null checks, so the layout must contain
	    // all of them.
	    btPositive = (Button)vButtonContainer.findViewById(Res.getId(getContext().getPackageName(), "id", "mbpositive"));
	    btNegative = (Button)vButtonContainer.findViewById(Res.getId(getContext().getPackageName(), "id", "mbnegative"));
	    btCancel = (Button)vButtonContainer.findViewById(Res.getId(getContext().getPackageName(), "id", "mbcancel"));
	    
	    btPositive.setOnClickListener(this);
	    btNegative.setOnClickListener(this);
	    btCancel.setOnClickListener(this);
	}
	
	public void refresh(int options, boolean input, String msgSound, String msgVibrate, int msgRepeat, CharSequence titleMessage, CharSequence textMessage)
	{
        xoneApp.getApplication().setMessageBoxCreated(true);
        // This value is overwritten just below: input mode depends only on the options code being
        // 10.
        _input = input;
        _msgSound = msgSound;
        _msgVibrate = msgVibrate;
        _msgRepeat = msgRepeat;
        
        // Option 10 is the input box
        if (options == 10) 
        	_input = true;
        else
        	_input = false;
        
        if (txtTitle != null) {
        	txtTitle.scrollTo(0, 0);				        	
        	txtTitle.setText(titleMessage);
        }
        
        if (txtMessage != null) {
            txtMessage.scrollTo(0, 0);
        	txtMessage.setText(textMessage);
        }
            
        if (!_input) {           
        	if (vInput != null)
        		vInput.setVisibility(View.GONE);
        	// Codes 0 and 1 show an OK button with result 1; code 1 also keeps Cancel.
        	if ((options == 0) || (options == 1)) 
        	{
   	            btPositive.setText(Res.getString(getContext(), "aceptar"));
   	            btPositive.setTag("1");
   	            hideButton(btNegative);
   	            showButton(btPositive);
   	            if (options == 1)
   	            	showButton(btCancel);
   	            else
   	            	hideButton(btCancel);
            }                

    	    // Option 5 shows only Cancel, so Positive and Negative are hidden.
    	    if (options == 5)
    	    {
    	    	hideButton(btPositive);
    	    	hideButton(btNegative);
    	    }
    	    // Codes 3 and 4 show Yes and No with results 6 and 7.
    	    if ((options == 3) || (options == 4))
    	    {
    	    	showButtons(btPositive, btNegative);
    	        
    	        btPositive.setText(Res.getString(getContext(), "yes"));
    	        btPositive.setTag("6");
    	        btNegative.setText(Res.getString(getContext(), "no"));
    	        btNegative.setTag("7");
    	    }
            
            // Cancel, with result 2, is shown for codes 1, 5 and 3 and hidden for every other
            // code, so 3 gives Yes/No/Cancel, 4 gives Yes/No and 5 gives Cancel alone. Other
            // codes, such as 2, leave Positive and Negative as the previous refresh set them.
            if ((options == 1) || 
            	(options == 5) || 
            	(options == 3)) {
	            showButton(btCancel);
	            btCancel.setText(Res.getString(getContext(), "cancel"));
	            btCancel.setTag("2");
        	}
           else
           	    hideButton(btCancel);
        } else
        {
	        // Input mode shows the text field with OK (result 1) and Cancel (result 2).
	        showButtons(btPositive, btCancel);
	        hideButton(btNegative);
	        btPositive.setText(Res.getString(getContext(), "aceptar"));	        
	        btPositive.setTag("1");
	        btCancel.setText(Res.getString(getContext(), "cancel"));
	        btCancel.setTag("2");
	        	        
	        if (vInput != null)
	        	vInput.setVisibility(View.VISIBLE);
        }
        
        // Runs after visibility is settled so that only the visible Negative and Cancel buttons
        // get spacing.
        addNeededLeftMargins();
	        
        // Sound and vibration run on their own thread, which blocks until playback ends, so the
        // dialog is not held up.
        new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				SoundManager _smanager = new SoundManager(_msgSound, _msgVibrate, _msgRepeat);
				_smanager.createSoundPlay();
				_smanager.createDefaultVibration();
				_smanager.blockUntilPlayingIsFinished();
			}
        }).start();
	}

	private void addNeededLeftMargins()
	{
		// The 16 is raw pixels, not dp, and is written directly into the existing layout params.
		if (btNegative.getVisibility() == View.VISIBLE)
			((LinearLayout.LayoutParams)btNegative.getLayoutParams()).leftMargin = 16;
		
		if (btCancel.getVisibility() == View.VISIBLE)
			((LinearLayout.LayoutParams)btCancel.getLayoutParams()).leftMargin = 16;
		
	}
	
	private static void showButtons(Button... buttonsArray)
	{
		for (Button button : buttonsArray)
		{
			if ((button != null) && (button.getVisibility() != View.VISIBLE))
				button.setVisibility(View.VISIBLE);	
		}
	}
	
	private static void hideButton(Button vButton)
	{
		if ((vButton != null) && (vButton.getVisibility() != View.GONE))
			vButton.setVisibility(View.GONE);	
	}
	
	private static void showButton(Button vButton)
	{
		if ((vButton != null) && (vButton.getVisibility() != View.VISIBLE))
			vButton.setVisibility(View.VISIBLE);	
	}
	
	@Override   
	public void onClick(View v) {
		try {
			Utils.DebugLog("XoneAndroidFramework", "+++ Edit Dialog Message Box OnClick");
	        xoneApp.getApplication().setMsgIntent(null);
	        
	        if (_input)
	        	((XoneGlobalUI)xoneApp.getAppData().getUserInterface()).setMessageBoxText(Utils.getValueFromView(findViewById(Res.getId(getContext().getPackageName(), "id", "mbtxtinput"))));
	        
	        String sTag = (String)v.getTag();
	        
	        // The tag string is parsed as the clicked result, for example "6" for Yes; a button
	        // without a tag reports 0.
	        if (!TextUtils.isEmpty(sTag))	        	
	        	((XoneGlobalUI)xoneApp.getAppData().getUserInterface()).setMessageBoxButtonClick(Integer.valueOf((String)v.getTag()));
	        else
	        	((XoneGlobalUI)xoneApp.getAppData().getUserInterface()).setMessageBoxButtonClick(0);
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    
        // Reached even when the handoff throws, so the flag is cleared and the dialog always
        // closes.
        xoneApp.getApplication().setMessageBoxCreated(false);
        dismiss();
	}
}
