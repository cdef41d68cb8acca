/*
 * Counts down the repeats on each completion, restarting the player until one play is left and
 * then disposing the owner.
 */
package com.pelvera.android.framework.soundmanager;

import android.media.MediaPlayer;

public class XOneOnCompletionListener implements MediaPlayer.OnCompletionListener 
{
	private int		nRepeat = 0;
	private SoundManager mSoundManager = null;
	
	public XOneOnCompletionListener(SoundManager mSoundManager, int nRepeat)
	{
		this.nRepeat = nRepeat;
		this.mSoundManager = mSoundManager;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// nRepeat 3 gives three plays: 3→2 restart, 2→1 restart, then dispose. A value of 0 or 1
		// disposes after the first play.
		if (nRepeat > 1)
		{
			nRepeat--;
			mp.start();
		}
		else if (nRepeat >= 0)
		{
			mSoundManager.dispose();
			mSoundManager = null;
		}
	}
}
