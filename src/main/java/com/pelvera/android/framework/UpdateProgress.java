/*
 * Sets a ProgressBar to a value fixed at construction when run, printing any exception instead of
 * throwing it.
 */
package com.pelvera.android.framework;

import android.widget.ProgressBar;

public class UpdateProgress implements Runnable{
	private int _progress;
	private final ProgressBar _pg;
	
	public UpdateProgress(ProgressBar pg, int progress)
	{
		_progress = progress;
		_pg  = pg;
	}
	
	public void run() 
	{
		try
		{
			_pg.setProgress(_progress);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();			
		}
	}

}
