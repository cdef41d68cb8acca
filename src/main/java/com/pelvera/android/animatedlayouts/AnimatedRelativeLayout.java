/*
 * Gives a RelativeLayout entrance and exit animations on visibility changes, built once in the
 * constructor from the given names and durations. Showing sets the view visible and plays the in
 * animation. Hiding starts the out animation and defers the real hidden state to its end callback.
 * Attaching to a window plays the in animation and clears bFirstTime; a hide before that becomes
 * an immediate GONE.
 */
package com.pelvera.android.animatedlayouts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.pelvera.android.transitions.TransitionManager;

public class AnimatedRelativeLayout extends RelativeLayout
{
	/**
	 * Milliseconds used when an in or out duration of 0 is passed.
	 */
	private static final int nDefaultDuration = 250;
	private String sInAnimation = null;
	private int nInDuration = 0;
	private String sOutAnimation = null;
	private int nOutDuration = 0;
	private Animation animationIn = null;
	private Animation animationOut = null;
	/**
	 * True until the in animation first starts or the first hide; while it is set, hiding skips
	 * the animation.
	 */
	private Boolean bFirstTime = true; 
	
	public AnimatedRelativeLayout(Context context, String sInAnimation, int nInDuration, String sOutAnimation, int nOutDuration)
	{
		super(context);
		this.sInAnimation = sInAnimation;
		this.sOutAnimation = sOutAnimation;
		if(nInDuration == 0)
			this.nInDuration = nDefaultDuration;
		else
			this.nInDuration = nInDuration;
		if(nOutDuration == 0)
			this.nOutDuration = nDefaultDuration;
		else
			this.nOutDuration = nOutDuration;
		// This is the only place animations are created, so they cannot change later. An empty or
		// null name leaves that direction without animation, and setVisibility then applies it
		// directly.
		setAnimations();
	}	
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		startAnimationIn();
	}
	
	private void setAnimations()
	{
		if(!TextUtils.isEmpty(sInAnimation))
		{
			animationIn = TransitionManager.createAnimation(getContext(), sInAnimation, nInDuration);
			if(animationIn != null)
				animationIn.setDuration(nInDuration);
		}
		if(!TextUtils.isEmpty(sOutAnimation))
		{
			animationOut = TransitionManager.createAnimation(getContext(), sOutAnimation,nOutDuration);
			if(animationOut != null)
				animationOut.setDuration(nOutDuration);
		}
	}
	
	public void startAnimationIn()
	{
		if(animationIn != null)
			startAnimation(animationIn);
		bFirstTime = false;
	}
	
	public void startAnimationOut()
	{
		if(bFirstTime)
		{
			bFirstTime = false;
			super.setVisibility(View.GONE);
			return;
		}
		if(animationOut != null)
			startAnimation(animationOut);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		// A show while the out animation runs drops it, so its end no longer hides the view.
		if(visibility == View.VISIBLE && animationOut != null && getAnimation() == animationOut)
		{
			animationOut.setAnimationListener(null);
			clearAnimation();
		}
		// Requests matching the current state are ignored, so a second hide does not restart the
		// out animation.
		if(getVisibility() != visibility)
		{
			if(animationIn == null && visibility == View.VISIBLE)
			{
				super.setVisibility(visibility);
				return;
			}
			if(animationOut == null && (visibility == View.INVISIBLE || visibility == View.GONE))
			{
				super.setVisibility(visibility);
				return;
			}
			if(visibility == View.VISIBLE)
			{
				super.setVisibility(visibility);
				startAnimationIn();
				return;
			}
			if((visibility == View.GONE || visibility == View.INVISIBLE))
			{
				// If bFirstTime is still set, this applies GONE immediately, even for an INVISIBLE
				// request.
				startAnimationOut();
				// This overwrites any earlier listener on the out animation. On end it calls back
				// here with the value plus 666.
				animationOut.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						setVisibility(visibility+666);
					}
					
				});
				return;
			}
			// Only that callback produces these values. INVISIBLE is 4, so 670 passes every
			// earlier branch and 4 is applied through super.
			if(visibility == (View.GONE+666) || visibility == (View.INVISIBLE+666)) //Force el valor
			{
				super.setVisibility(visibility - 666);
			}
		}
	}
	
}
