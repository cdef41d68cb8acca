/*
 * Plays either a sound file or the default notification sound through one MediaPlayer, can vibrate
 * the device, and reads or sets the music stream volume. The constructor creates the player and
 * hooks up a completion listener that counts repeats, with this class as the error handler. Each
 * play method resets, loads, prepares and starts that same player. A negative repeat loops until
 * dispose; otherwise the listener replays and then disposes. dispose and onError release the
 * player and set it to null.
 */
package com.pelvera.android.framework.soundmanager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IDisposable;

import java.io.File;

public class SoundManager implements IDisposable, OnErrorListener {
	
	private	String _sound;
	private	String _vibrate;
	private	int _repeat;
	
	private MediaPlayer _mp;
	
	public SoundManager(String sound, String vibrate, int repeat)
	{
		_sound = sound;
		_vibrate = vibrate;
		_repeat = repeat;
		_mp = new MediaPlayer();
		_mp.setOnCompletionListener(new XOneOnCompletionListener(this, repeat));
		_mp.setOnErrorListener(this);
	}
	
	/**
	 * Maps a 0–100 percentage onto the stream's own scale with integer division, e.g. 50 with a
	 * max of 15 gives 750/100 = 7; values above 100 are capped at the max.
	 */
	synchronized public static void setVolume(int nVolume)
	{
		AudioManager mAudioManager = (AudioManager)xoneApp.getContext().getSystemService(Context.AUDIO_SERVICE);
							
		int nMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int nScaled = (nVolume * nMax) / 100;
		
		if (nScaled > nMax)
			nScaled = nMax;
			
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nScaled, 0);
	}
	
	public int getCurrentVolumen() {
		AudioManager mAudioManager = (AudioManager)xoneApp.getAndroidFrameworkApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getMaxVolumen() {
		AudioManager mAudioManager = (AudioManager)xoneApp.getAndroidFrameworkApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Vibrate phone
	 */
	public void createDefaultVibration()
	{
		try
		{
			// Vibrates for one second only when the flag is "true" in any case or exactly
			// "##DEFAULT##".
			if (!TextUtils.isEmpty(_vibrate) && ((_vibrate.compareToIgnoreCase("true") == 0) || (_vibrate.compareTo("##DEFAULT##") == 0)))
			{
				Context mContext = xoneApp.getAndroidFrameworkApplicationContext();
				Vibrator v = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		        v.vibrate(1000);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void createDefaultSound()
	{
		try
		{
			final Uri ringtoneUri;
			final AudioManager mAndroidAudioManager = (AudioManager) xoneApp.getAndroidFrameworkApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Forces normal audio mode before playing the default notification sound on the
			// notification stream.
			mAndroidAudioManager.setMode(AudioManager.MODE_NORMAL);
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);	        
			
			// The player is reused, so reset is needed before a new data source can be set;
			// prepare below is synchronous and blocks until the source is ready.
			_mp.reset();
			_mp.setDataSource(xoneApp.getContext(), ringtoneUri);
			// A negative repeat loops forever; while looping, the player does not report
			// completion, so only dispose ends playback.
			_mp.setLooping((_repeat < 0));
			_mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			_mp.prepare();
			
			_mp.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void createSound(String sPath)
	{
		try
		{
	        File fSound = new File(sPath);
			Uri uriSound = Uri.fromFile(fSound);
			
			_mp.reset();
			_mp.setDataSource(xoneApp.getContext(), uriSound);
			_mp.setLooping((_repeat < 0));
			_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mp.prepare();
			
			_mp.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Plays the configured sound, or the default notification sound
	 */
	public void createSoundPlay()
	{
		try
		{
			// A null or empty sound does nothing; "##DEFAULT##" must match exactly, and any other
			// value is treated as a file path.
			if (!TextUtils.isEmpty(_sound))
			{
				if (TextUtils.equals("##DEFAULT##", _sound))
				{
					createDefaultSound();
				}
				else
					createSound(_sound);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void blockUntilPlayingIsFinished()
	{
		try
		{
			// Polls every 100 ms and returns once playback stops or dispose has cleared the
			// player.
			while (_mp != null)
			{
				if (_mp.isPlaying())
				{
					Thread.sleep(100);
				}
				else
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		dispose();
		// Returning false lets the framework also call the completion listener after the player
		// has been disposed.
		return false;
	}
	
	@Override
	public boolean dispose() {
		
		boolean bResult = false;
		
		try
		{
			_sound = null;
			_vibrate = null;
			
			if (_mp != null)
			{
				// Looping playback is stopped and unlooped before reset; reset has its own try so
				// that release still runs if it fails.
				if (_repeat < 0)
				{
					if (_mp.isPlaying())
						_mp.stop();
					if (_mp.isLooping())
						_mp.setLooping(false);
				}
				try
				{
					_mp.reset();
				}
				catch (Exception s)
				{
					s.printStackTrace();
				}
				_mp.release();
				// Clearing the field ends the polling in blockUntilPlayingIsFinished and makes a
				// second dispose skip the release.
				_mp = null;
			}
			
			bResult = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bResult;
	}
}
