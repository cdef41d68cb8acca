package com.pelvera.android.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.sms.SmsDatabase;
import com.pelvera.android.framework.sms.SmsSenderService;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-callable device functions: SMS, calls, message boxes, sound and vibration, shortcuts,
 * location, GPS tracking and audio recording. Instance fields hold the pending message box answer,
 * the active recorder and every sound played.
 */
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject, IDisposable {
	private String sCallbackNode;
	private int _nResponse;
	private Boolean _isExecuting;
	private String _nResponseText;
	private MediaRecorder mRecorder;
	private ArrayList<SoundManager> lstSoundManagers;

	/**
	 * Queues an SMS and starts the sender service
	 * @param FunctionParams[0] Phone number to send the SMS to
	 * @param FunctionParams[1] Text to send. Ex: "Hello World"
	 * @return 0 Always 
	 * @throws Exception
	 */
	@ScriptAllowed
	public static int sendSMSRetryIfNetworkIsDown(Object... FunctionParams) throws Exception {
		final String FunctionName = "SendSMSRetryIfNetworkIsDown";
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		String sPhone = StringUtils.SafeToString(FunctionParams[0]);
		String sText = StringUtils.SafeToString(FunctionParams[1]);
		
		// The message is stored before the service starts, so that service run can find it.
		SmsDatabase.addNewSms(sPhone, sText);
		SmsSenderService.start(0L);
		return 0;
	}
	
	/**
	 * Makes a phone call
	 * @param FunctionParams[0] Phone to call
	 * @return true Always, throws if the phone number is empty
	 * @throws Exception
	 */
	@ScriptAllowed
	public static boolean makePhoneCall(Object... FunctionParams) throws Exception {
		final String FunctionName = "MakePhoneCall";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sNumber = StringUtils.SafeToString(FunctionParams[0]);
		if(TextUtils.isEmpty(sNumber)) {
			throw new Exception(FunctionName + "(): Empty phone number");
		}
		
		// ACTION_CALL needs the CALL_PHONE permission. No exception is caught here, so a refusal
		// reaches the script.
		Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sNumber));
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		xoneApp.get().getMainEntry().startActivity(mIntent);
		
		// Runs only after the call activity has been started.
		xoneApp.setupOnCallNodes(sNumber);
		return true;
	}
	
	/**
	 * Can device make phone calls?
	 * @return True if simcard is ready for calling and signal is OK 
	 * False is otherwise
	 * @throws Exception
	 */
	@ScriptAllowed
	public static boolean canMakePhoneCall() throws Exception {
		boolean bResult = false;
		final String FunctionName = "CanMakePhoneCall";
		
		// The checks run in order: telephony feature, SIM ready, then network in service. Any
		// exception, including one from the service listener, gives false.
		try {
			PackageManager pm = xoneApp.getContext().getPackageManager();
			if(!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Device does not have phone capabilities");
			} else {
				TelephonyManager mTelephonyManager = (TelephonyManager)xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				int nSimStatusCode = mTelephonyManager.getSimState();
				if(nSimStatusCode != TelephonyManager.SIM_STATE_READY) {
					Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Sim is not ready for calls. Status code: " + nSimStatusCode);
				} else {
					int nPhoneServiceState = XOnePhoneServiceListener.getInstance().getServiceState().getState();
					if(nPhoneServiceState != ServiceState.STATE_IN_SERVICE) {
						Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Phone network is not ready for calls. Status code: " + nPhoneServiceState);						
					} else {
						bResult = true;
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * MessageBox binding
	 * @param nButton, container for button pressed
	 */
	public void setMessageBoxButtonClick(int nButton) {
		_nResponse = nButton;
	}
	
	/**
	 * Stores the text entered in the message box
	 * @param text
	 */
	public void setMessageBoxText(String text) {
		_nResponseText = text;
	}
	
	/**
	 * MessageBox with the default sound
	 * @param message message to show in messageBox
	 * @param caption capiton to show in MessageBox
	 * @param options Visible and enabled buttons
	 * @return button pressed
	 */
	public synchronized int MessageBox(String message, String caption, int options) {
		// This blocks the calling thread until an answer arrives, so setMessageBoxButtonClick has
		// to be called from another thread. Because the method is synchronized, only one message
		// box per instance waits at a time.
		int nResult;
        
		try {
			_isExecuting = true;
			// Reset to -1 so the loop waits. setMessageBoxButtonClick must store a value of 0 or
			// more to release it, and a negative value counts as no answer.
			_nResponse = -1;				
			xoneApp.get().ShowMessageBox(options, caption, message, "##DEFAULT##", null, 1);
			int nCount = 0;
			// Wait for a response, giving up after 1000 polls without a message box on screen
			while((_nResponse < 0) && (_isExecuting) && (nCount < 1000)) {
			    Thread.sleep(100);
			    Thread.yield();
			    
				// Polls count only while no message box is shown, so the wait has no limit while
				// the box stays on screen. With a 100 ms sleep, 1000 polls is about 100 seconds
				// without a box.
				if(!xoneApp.get().isMessageBoxCreated())
					nCount++;
			}
			_isExecuting = false;
			// Stays -1 when the loop ends without a button press.
			nResult = _nResponse; 	
		}
        catch (Exception ex) {
        	ex.printStackTrace();
        	_isExecuting = false;
        	nResult = -1;
        }
		
		return nResult;
	}
	
	/**
	 * MessageBox with sound or vibrate
	 * @param message message to show in messageBox
	 * @param caption capiton to show in MessageBox
	 * @param options Visible and enabled buttons
	 * @param sound Sound to play
	 * @param vibrate Vibration pattern
	 * @param repetitions Vibration/Sound repetitions
	 * @return button pressed
	 */
	public synchronized int MessageBox(String message, String caption, int options,String sound, String vibrate, int repetitions) {
		int nResult;
        
		try {
			_isExecuting = true;
			// Same reset as the default-sound overload: the loop runs until a button value of 0 or
			// more is stored.
			_nResponse = -1;				
			xoneApp.get().ShowMessageBox(options, caption, message, sound, vibrate, repetitions);
			int nCount = 0;
			
			while((_nResponse < 0) && (_isExecuting) && (nCount < 1000)) {
			    Thread.sleep(100);
			    Thread.yield();
			}
			_isExecuting = false;
			nResult = _nResponse; 	
		}
        catch (Exception ex) {
        	ex.printStackTrace();
        	_isExecuting = false;
        	nResult = -1;
        }
		
		return nResult;
	}
	
	/**
	 * Plays a sound or vibrate
	 * @param sound sound file
	 * @param vibrate vibration pattern string E.j. "0 1000 200 1000"
	 * @param repetitions Vibration/Sound repetitions
	 * @return True if sound/vibration was played, false otherwise
	 */
	public Boolean PlaySoundAndVibrate(String sound,String vibrate, int repetitions) {
		Boolean bResult;
		
		try {
			if(TextUtils.isEmpty(sound)) {
				// An empty sound selects the default marker. Only other names are resolved to a
				// path under the app's execution path.
				sound = "##DEFAULT##";
			}
			
			String sPath = sound;
			if(sound.compareTo("##DEFAULT##")!=0) {
				sPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sound, false, 1);
			}
			SoundManager mSoundManager = new SoundManager(sPath, vibrate, repetitions);
			mSoundManager.createSoundPlay();
			mSoundManager.createDefaultVibration();
			if(lstSoundManagers == null) 
				lstSoundManagers = new ArrayList<SoundManager>();
			// The list is created on first use. The volume getters read only the first entry ever
			// added.
			lstSoundManagers.add(mSoundManager);
			Thread.sleep(50);
			Thread.yield(); 
			bResult = true;
		} catch (Exception e) {
			Utils.DebugLog("XoneAndroidFramework", "Error PlaySoundAndVibrate()");
			e.printStackTrace();
			bResult = false;
		}			
		
		return bResult;
	}
	
	/**
	 * Sets sound current sound volumen
	 * @param nVolumen
	 * @return True value if sound volumen set succesfully, false otherwise
	 */
	public Boolean PlaySoundVolumen(int nVolumen) {
		Boolean bResult;
		
		try {
			// Volume is set through the SoundManager class, not through one stored instance.
			SoundManager.setVolume(nVolumen);
			bResult = true;
		}
		catch(Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}
	

	/**
	 * Returns sound current sound volumen
	 * @return Current volumen of the first sound played, -1 if none or on error
	 */
	@ScriptAllowed
	public int getPlaySoundVolumen() throws Exception {
		int nVolumen;
		
		try {
			// -1 covers both no sound played yet and an error.
			nVolumen = lstSoundManagers == null ? -1 : lstSoundManagers.size() == 0 ? -1 : lstSoundManagers.get(0).getCurrentVolumen();
		}
		catch(Exception e) {
			e.printStackTrace();
			nVolumen = -1;
		}
		return nVolumen;
	}
	
	/**
	 * Returns sound current max sound volumen
	 * @return Max volumen of the first sound played, -1 if none or on error
	 */
	@ScriptAllowed
	public int getMaxPlaySoundVolumen(Object... FunctionParams) throws Exception {
		int nVolumen;
		
		try {
			nVolumen = lstSoundManagers == null ? -1 : lstSoundManagers.size() == 0 ? -1 : lstSoundManagers.get(0).getMaxVolumen();
		}
		catch(Exception e) {
			e.printStackTrace();
			nVolumen = -1;
		}
		return nVolumen;
	}
	
	/**
	 * Make the device vibrate
	 * @param FunctionParams[0] Optional, vibration time in milliseconds
	 * @return 0 if ok, -1 on error
	 * @throws Exception
	 */
	@ScriptAllowed
    public static int vibrate(Object... FunctionParams) throws Exception {
		int nResult = 0;
		try {
			Vibrator vibrator = (Vibrator) xoneApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Default 1000 ms. A value is read only when exactly one parameter is given; a
			// non-numeric value falls back to 1000.
			int nTime = 1000;//default 1 seg. time;
			if(FunctionParams != null) {
				if(FunctionParams.length == 1) {
					nTime = NumberUtils.SafeToInt(FunctionParams[0], 1000);
				}
			}

			vibrator.vibrate(nTime);
		} 
		catch(Exception e)
		{
			// Any exception, including a missing vibrator service, gives -1.
			nResult = -1;
		}
		
		return nResult;
	}
	
	/**
	 * Creates a desktop shortcut for the app
	 * @param FunctionParams[0] Application to create shortcut for.
	 * @param FunctionParams[1] 1 or true Multiple shortcuts allowed, 0 or False not uplicated.
	 * @param FunctionParams[2] Shortcut label.
	 * @param FunctionParams[3] Icon to show.
	 * @param FunctionParams[4] Optional, key=value extras for the intent, one per parameter
	 * @return Result of the shortcut creation
	 * @throws Exception
	 */
	@ScriptAllowed
	public static boolean createShortcut(Object... FunctionParams) throws Exception { 
		xoneApp mApp = xoneApp.get();
		String sApp = mApp.getAppName();
		boolean bNoRepeat = true;
		// With no parameters the shortcut uses the app name as label, no icon, and the no-repeat
		// flag.
		String sCaption = sApp;
		File fIcon = null;
		Bundle mExtras = new Bundle();
		
         // With parameters, indexes 0 to 3 are read without a length check, so fewer than four
         // parameters throws.
         if(FunctionParams != null) {
             sApp = StringUtils.SafeToString(FunctionParams[0]);
             // Text that is not a boolean keeps the default of true.
             bNoRepeat = StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[1]), true);
             sCaption = StringUtils.SafeToString(FunctionParams[2]);
            String sIconPath = Utils.getAbsolutePath( 
                    mApp, sApp, mApp.getExecutionPath(), 
                    StringUtils.SafeToString(FunctionParams[3]), 
                    false, 2);
            fIcon = new File(sIconPath);
             for(int nIndex=4;nIndex<FunctionParams.length;nIndex++){
             	String sValue = StringUtils.SafeToString(FunctionParams[nIndex], null);
             	if(sValue != null) {
             		// The limit of 2 keeps later '=' in the value: "a=b=c" gives key "a" and value
             		// "b=c". Null entries and entries without '=' are skipped.
             		String[] sKeyValuePair = sValue.split("=", 2);
             		if(sKeyValuePair.length == 2) {
             			mExtras.putString(sKeyValuePair[0], sKeyValuePair[1]);
             		}
             	}
             }
         }
          
         return Utils.createCustomShortcut(mApp, sApp, sCaption, fIcon, bNoRepeat, mExtras);
    }
	
	/**
	 * Returns if GPS is active or not
	 * @return 0 no location hardware, 1 GPS active, 2 Network active, 3 none active, -1 error
	 */
	@ScriptAllowed
    public static int checkGPSStatus() {
		int nStatus;
		try {
			PackageManager pm = xoneApp.getContext().getPackageManager();
			if(!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
				nStatus = 0;
			} else {
				LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
				// GPS is checked first, so 1 is returned when both GPS and network are enabled.
				if ( lm.isProviderEnabled(LocationManager.GPS_PROVIDER )) {
					nStatus = 1;
				} else if ( lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER )) {
					nStatus = 2;
				} else  {
					nStatus = 3;
				}
			}
		} catch(Exception ex) {
			Utils.DebugLog("XoneAndroidFramework", "CheckGPSStatus() ");
			ex.printStackTrace();
			nStatus = -1;
		}
		return nStatus;
	}

    /**
     * Asks user to turn on GPS so location is allowed
     * @return always 0.
     */
    @ScriptAllowed
    public static int askUserForGPSPermission() {

        // Different intent for newer versions
        Intent intent = null;
        try {
            // The location settings screen is used only on Ice Cream Sandwich or later and only
            // when an activity handles it. Any exception falls through to the next choice.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                    isIntentAvailable(xoneApp.getContext(), Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
        }
        catch(Exception e) {}

        if (intent == null) {
            // Use the setup wizard when that setting exists
            try {
                // getInt throws SettingNotFoundException when the setting does not exist, and that
                // is the test for using the setup wizard screen.
                Settings.System.getInt(xoneApp.getContext().getContentResolver(),
                        "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
                intent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            } catch (Settings.SettingNotFoundException e) {
                // Ignore
            }
        }

        if (intent == null) {
            // Otherwise, default to security setings
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        // NEW_TASK lets the start work whether or not the context is an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.getContext().startActivity(intent);

        return 0;
    }

	/**
	 * Returns string with latitude and longitude from last known location
	 * @return String with latitude and longitude separated by commas
	 */
	@ScriptAllowed
	public static String getLastKnownLocation() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			// With enabledOnly true, getBestProvider returns null when no provider is enabled.
			// getLastKnownLocation then throws, and the catch returns the same value as no fix.
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				// "0,0" stands for both no fix and error, so callers cannot tell these apart from
				// a real fix at 0,0.
				sLocation = "0,0";
			} else {
				sLocation = Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0,0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known latitude
	 * @return Last known latitude
	 */
	@ScriptAllowed
	public static String getLastKnownLocationLatitude() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			// The same lookup and fallback as getLastKnownLocation, but "0" is returned on no fix
			// or error.
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Double.toString(loc.getLatitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known longitude
	 * @return Last known longitude
	 */
	@ScriptAllowed
	public static String getLastKnownLocationLongitude() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Double.toString(loc.getLongitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known altitude
	 * @return Last known altitude
	 */
	@ScriptAllowed
	public static String getLastKnownLocationAltitude() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Double.toString(loc.getAltitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known accuracy
	 * @return Last known accuracy
	 */
	@ScriptAllowed
	public static String getLastKnownLocationAccuracy() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Float.toString(loc.getAccuracy());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known location bearing
	 * @return Last known location bearing
	 */
	@ScriptAllowed
	public static String getLastKnownLocationBearing() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Float.toString(loc.getBearing());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}	

	/**
	 * Returns Last known location speed
	 * @return Last known location speed
	 */
	@ScriptAllowed
	public static String getLastKnownLocationSpeed() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Float.toString(loc.getSpeed());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}	

	/**
	 * Returns Last known location provider name
	 * @return Last known location provider name
	 */
	@ScriptAllowed
	public static String getLastKnownLocationProvider() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			// An empty string means no fix or error.
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "";
			} else {
				sLocation = loc.getProvider();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "";
		}
		return sLocation;
	}	
	
	/**
	 * Returns Last known location date and time
	 * @return Last known location time formatted as yyyy-MM-dd HH:mm:ss
	 */
	@ScriptAllowed
	public static String getLastKnownLocationDateTime() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "";
			} else {
				GregorianCalendar mCalendar = new GregorianCalendar();
				mCalendar.setTimeInMillis(loc.getTime());
				// Formats in the device's default time zone and locale with a 24-hour clock. A fix
				// at 14:05:09 local time gives "2xxx-MM-dd 14:05:09".
				SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sLocation = mFormatter.format(mCalendar.getTime());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "";
		}
		return sLocation;
	}	


	/**
	 * Start tracking GPS data, updating the given node.
	 * @param FunctionParams[0] Node to update with current coordinate or properties
	 * @param FunctionParams[1] Time to tracing coordinates
	 * @param FunctionParams[2] Flags
	 * @return true if ok, false otherwise
	 * @throws Exception
	 */
	@ScriptAllowed
	public boolean startGps(Object... FunctionParams) throws Exception {
		boolean bResult;
		final String FunctionName = "StartGPS";
		
		if(FunctionParams == null || FunctionName.length() == 0) {
			bResult = xoneApp.get().StartGPS("", 30 * 1000, 0);
		} else {
			Utils.CheckNullParameters(FunctionName,FunctionParams);
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
			String nodeName = StringUtils.SafeToString(FunctionParams[0]);
			// 30 * 1000 is a 30-second interval in milliseconds.
			long nInterval = 30 * 1000;
			if(FunctionName.length() > 1) {
				nInterval = NumberUtils.SafeToLong(FunctionParams[1]);
			}
			int nFlags = 0;
			if(FunctionName.length() > 2) {
				nFlags = NumberUtils.SafeToInt(FunctionParams[2]);
			} 
			
			bResult = xoneApp.get().StartGPS(nodeName, nInterval, nFlags);
		}
		
		return bResult;
	}
	
	/**
	 * Stop updating the GPS
	 */
	@ScriptAllowed
	public boolean stopGps() {
		return xoneApp.get().StopGPS();
	}
	

	/**
	 * Records audio from the micro into the property
	 * @param FunctionParams[0] Callback node
	 * @param FunctionParams[1] Property that receives the recorded file name
	 * @param FunctionParams[2] Maximum duration in seconds, 0 for no limit
	 * @return 0 if recording started, -1 on error
	 */
	@ScriptAllowed
	public int startAudioRecord(Object... FunctionParams) throws Exception {
		int nResult = 0;
		final String FunctionName = "StartAudioRecord";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
		
		// Stored on the instance for the later callback. A new recording replaces both this node
		// and mRecorder.
		sCallbackNode = StringUtils.SafeToString(FunctionParams[0]);
		String sDestinationProperty = StringUtils.SafeToString(FunctionParams[1]);
		int nTimeout = NumberUtils.SafeToInt(FunctionParams[2]);

		// 0 means no limit. Negative values are rejected before any recorder is created.
		if(nTimeout < 0) {
			throw new Exception("StartAudioRecord(): Error, nTimeout < 0");
		}
		
		XoneBaseActivity mCurrentXOneActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if(mCurrentXOneActivity == null) {
			throw new Exception("StartAudioRecord(): Error, mCurrentXOneActivity == null");
		}

		// Checked before recording, so no file is created for a missing property.
		if(!mCurrentXOneActivity._objItem.FieldExists(sDestinationProperty)) {
			throw new Exception("StartAudioRecord(): Error, property " + sDestinationProperty + " does not exist");
		}
	
		try {
			// Find a new name for the file
			String sNewFileExtension;
			// The extension is added only after the output format is chosen below.
			String sNewFileName = "sound_" + System.currentTimeMillis();
			String sDestinationPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sNewFileName, false, 1);
			
			// Start media recording
			mRecorder = new MediaRecorder();
			// MediaRecorder requires this order: audio source, then output format, then encoder,
			// then output file, then prepare and start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// Output format depends on the SDK level
	         if (android.os.Build.VERSION.SDK_INT >= 16) {
	        	 mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		         mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		         sNewFileExtension = ".mp4";
	         } else {
	        	 mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		         mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		         sNewFileExtension = ".3gp";
	         }

			// The property gets only the file name. The recorder writes to the full path.
			sNewFileName += sNewFileExtension;
			sDestinationPath += sNewFileExtension;			
	         mRecorder.setOutputFile(sDestinationPath);

			if(nTimeout > 0) {
				// Seconds to milliseconds: 30 becomes 30000.
				mRecorder.setMaxDuration(nTimeout * 1000);
				mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							// Runs when the maximum duration is reached and uses the activity
							// captured at start, not the current edit view.
							finishRecordingAndExecuteCallback(mCurrentXOneActivity);
						}
					}
				});
			}
			
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				Utils.DebugLog("XoneAndroidFramework", "prepare() failed");
			}
	         
			// The property is written only after start returns, so a failed start leaves it
			// unchanged.
			mRecorder.start();

			// Store the new file name in the destination property
			mCurrentXOneActivity._objItem.put(sDestinationProperty, sNewFileName);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			// Releases the recorder on any failure before returning -1.
			stopAndRecycleMediaRecorder();
			nResult = -1;
		}

	    return nResult;
	}
	

	/**
	 * Stops the recording and runs the callback
	 */
	@ScriptAllowed
	public int stopAudioRecord() throws Exception {
		int nResult = 0;
		// Uses the current edit view, which can differ from the activity captured when recording
		// started.
		XoneBaseActivity mCurrentXOneActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
		finishRecordingAndExecuteCallback(mCurrentXOneActivity);
	    return nResult;
	}
}
