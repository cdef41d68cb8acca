/*
 * Activity that shows a dialog built from the intent extras "options", "title" and "message", and
 * plays sound or vibration from "sound", "vibrate" and "repeat". Each button this code makes
 * visible gets a string tag. onClick parses that tag to an int and reports it to XoneGlobalUI,
 * then finishes. _isSetValue records that a result was reported; when none was, onStop reports 0.
 * The lifecycle methods keep the application's message-box-created flag, current activity,
 * background flag and message intent in step with this screen.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.utils.Utils;

import xone.utils.NumberUtils;

/**
 * Interfaz que implementa un mensaje genérico basado en un activity.
 * 
 *
 */
public class XoneMessageBox extends Activity implements android.view.View.OnClickListener
{
	private String _message;
	private String _title;
	private boolean _input;
	/**
	 * Becomes true once onClick or onUserLeaveHint has reported a result; onStop reads it so it
	 * does not overwrite that result with 0.
	 */
	private Boolean _isSetValue;
	/**
	 * Defaults to 0 when the extra is missing, which shows the single accept button; 10 switches
	 * to text input mode.
	 */
	private int _options;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagebox);
		
		// The blur-behind flag is applied only below API level GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox OnCreate");
		_isSetValue = false;
		// Marks the box as showing; onStop clears the flag again.
		xoneApp.getAndroidFrameworkApplication().setMessageBoxCreated(true);
		
		_options = getIntent().getIntExtra(("options"), 0);
		_title = getIntent().getStringExtra(("title"));
		_message = getIntent().getStringExtra(("message"));
		_input = _options == 10?true:false;
		
		TextView txt = (TextView) findViewById(R.id.mbtitle);
		if(txt != null)
			txt.setText(_title);

		TextView txtMessage = (TextView) findViewById(R.id.mbmessage);
		if(txtMessage != null)
		{
			txtMessage.setText(_message);
			txtMessage.setMovementMethod(new ScrollingMovementMethod());
		}
		
		
		//Creamos las acciones asociadas a cada boton
		Button btPositive = (Button) findViewById(R.id.mbpositive);
		Button btNegative = (Button) findViewById(R.id.mbnegative);
		Button btCancel = (Button) findViewById(R.id.mbcancel);
		
		// All three buttons share this listener, and their visibility decides which ones the user
		// can press. An option value not listed below, such as 2, sets up no button in this block.
		btPositive.setOnClickListener(this);
		btNegative.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		
		if (!_input)
		{
			//0		Aceptar
			//1		Aceptar	Cancelar
			//3		Sí	No	Cancelar
			//4		Sí	No
			//5		Cancelar
			if (_options == 0 || _options == 1)
			{
				btPositive.setVisibility(View.VISIBLE);
				btPositive.setText(getString(R.string.aceptar));
				btPositive.setTag("1");
			}
			
			if (_options == 3 || _options == 4)
			{
				btPositive.setVisibility(View.VISIBLE);
				btPositive.setText(getString(R.string.yes));
				btPositive.setTag("6");
				btNegative.setVisibility(View.VISIBLE);
				btNegative.setText(getString(R.string.no));			
				btNegative.setTag("7");
			}
			// This combines with the blocks above: option 3 shows yes and no plus cancel, and
			// option 1 shows accept plus cancel.
			if (_options == 1 || _options == 5 || _options == 3)
			{
				btCancel.setVisibility(View.VISIBLE);
				btCancel.setText(getString(R.string.cancel));
				btCancel.setTag("2");
			}
		}
		else
		{
			//1		Aceptar	Cancelar
			btPositive.setVisibility(View.VISIBLE);
			btPositive.setText(getString(R.string.aceptar));
			btPositive.setTag("1");
			btCancel.setVisibility(View.VISIBLE);
			btCancel.setText(getString(R.string.cancel));
			btCancel.setTag("2");
			
			EditText txtinput = (EditText) findViewById(R.id.mbtxtinput);
			if(txtinput != null)
				txtinput.setVisibility(View.VISIBLE);

		}
		
	    // Playback runs on its own thread, so blocking until the sound finishes does not hold up
	    // the UI thread; "repeat" defaults to 1.
	    new Thread(new Runnable() {

	        public void run() {
	            SoundManager _smanager = new SoundManager(getIntent().getStringExtra("sound"),
	            								  getIntent().getStringExtra("vibrate"),
	            								  getIntent().getIntExtra("repeat", 1));
	            _smanager.createSoundPlay();
	            _smanager.createDefaultVibration();
	            _smanager.blockUntilPlayingIsFinished();
	        }
	    }).start();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Al destruir la interfaz borramos los textos de la interfaz
     * Ademas borramos el Intent a la aplicacion
     */
	protected void onDestroy()
	{
		super.onDestroy();
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox OnDestroy");
     	TextView txt = (TextView) findViewById(R.id.mbtitle);
		if(txt != null)
			txt.setText(null);

		TextView txtMessage = (TextView) findViewById(R.id.mbmessage);
		if(txtMessage != null)
			txtMessage.setText(null);
		
			xoneApp.getAndroidFrameworkApplication().setMsgIntent(null);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }
	
	protected void onStop()
	{
		super.onStop();
    	try {
			
			Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox OnStop");
    		// When the box closes without a reported result, 0 is recorded as the button value.
    		if (!_isSetValue)
    			((XoneGlobalUI)((xoneApp)getApplication()).appData().getUserInterface()).setMessageBoxButtonClick(0);
    	
    		// Sits inside the try, so an exception in the reporting call above skips clearing this
    		// flag.
    		xoneApp.getAndroidFrameworkApplication().setMessageBoxCreated(false);
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
	}

	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onNewIntent");
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onWindowFocusChanged hasFocus=" + String.valueOf(hasFocus));
	}

	protected void onPause()
	{
		super.onPause();
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onPause");
	}

	protected void onPostResume()
	{
		super.onPostResume();
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onPostResume");
	}

	protected void onResume()
	{
		super.onResume();
		Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onResume");
		// Registers this box as the application's current activity and marks the application as
		// being in the foreground.
		xoneApp.getAndroidFrameworkApplication().setCurrentActivity(this);
		xoneApp.getAndroidFrameworkApplication().setIsInBackground(false);
	}

	/**
	 * When the user leaves the screen, 0 is reported, the application is marked as in the
	 * background and the box finishes. Setting _isSetValue stops onStop from reporting a second
	 * time, and finish runs even if the reporting fails.
	 */
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	    try 
	    { 
			Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onUserLeaveHint");
	    	xoneApp.getAndroidFrameworkApplication().setMsgIntent(null);
	    	xoneApp.getAndroidFrameworkApplication().setIsInBackground(true);
			((XoneGlobalUI)((xoneApp)getApplication()).appData().getUserInterface()).setMessageBoxButtonClick(0);
			_isSetValue = true;
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
		finish();
	}

	@Override
	public void onClick(View v) {
		try
		{
			Utils.DebugLog("XoneAndroidFramework", "+++ XoneMessageBox onClick");
			xoneApp.getAndroidFrameworkApplication().setMsgIntent(null);
   			// In input mode the typed text is stored before the button value is reported.
   			if (_input)
   				((XoneGlobalUI)((xoneApp)getApplication()).appData().getUserInterface()).setMessageBoxText(Utils.getValueFromView(findViewById(R.id.mbtxtinput)));
   			((XoneGlobalUI)((xoneApp)getApplication()).appData().getUserInterface()).setMessageBoxButtonClick(NumberUtils.SafeToInt(v.getTag()));
			_isSetValue = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Finishes even when reporting throws, so a failed report still closes the box.
		finish();
		
	}
	
}
