/*
 * Keeps one shared thread, made through getInstance, that on run schedules a TimerTask on its own
 * Timer to fire after _time minutes.
 */
package com.pelvera.android.framework;

import java.util.Timer;
import java.util.TimerTask;

public class InactivityThread extends Thread {
	private int _time=90;
	private Timer _theTimer;
	private static InactivityThread _instance=null;
	
	/**
	 * The time is used only on the first call; later calls return the existing instance whatever
	 * time they pass.
	 */
	public static synchronized InactivityThread getInstance(int time) {
	         if (_instance == null) {
	            _instance = new InactivityThread(time);
	         }
	         return _instance;
	}
	
	public InactivityThread(int nTime)
	{
		_time=nTime;
		_theTimer=new Timer();
	}
	
	private void startTimer()
	{
		//_time se expresa en minutos
		_theTimer.schedule(new TimerTask() {
			   @Override
			   public void run() {
			   }
			}, _time*60*1000);
	}
	
	public void run() {
		super.run();
		startTimer();
		
	}

}
