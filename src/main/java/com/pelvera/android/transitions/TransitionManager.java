/*
 * Turns macro names such as "##BOUNCE##" into Animation objects. The name-to-resource map is
 * static, filled on the first call and then shared. Two names, "##ROTATE3D_IN##" and
 * "##ROTATE3D_OUT##", are built in code by SpecialMacros; all others are loaded from animation
 * resources. Each animation gets the requested duration, or 600 ms when that is negative.
 * createAnimationWithListener also posts start and end messages to a Handler.
 */
package com.pelvera.android.transitions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvera.android.utils.Res;

import java.util.HashMap;

public class TransitionManager {
	private static HashMap<String, Integer> mAnimations = null;

	/**
	 * Filled only once, so every resource id is resolved from the first context passed in; LEFT
	 * and LEFT_IN share one resource, as do RIGHT and RIGHT_IN.
	 */
	private static void loadAnimationsMap(Context mContext) {
		if (mAnimations == null) {
			mAnimations = new HashMap<String, Integer>();
			mAnimations.put("##BOUNCE##",
					Res.getAnimId(mContext, "bounce"));
			mAnimations.put("##MOVE_AWAY##",
					Res.getAnimId(mContext, "move_away"));
			mAnimations.put("##GROW##",
					Res.getAnimId(mContext, "grow"));
			mAnimations.put("##SHRINK##",
					Res.getAnimId(mContext, "shrink"));
			mAnimations.put("##ALPHA_IN##",
					Res.getAnimId(mContext, "alpha_in"));
			mAnimations.put("##ALPHA_OUT##",
					Res.getAnimId(mContext, "alpha_out"));
			mAnimations.put("##BOTTOM_IN##",
					Res.getAnimId(mContext, "bottom_in"));
			mAnimations.put("##BOTTOM_OUT##",
					Res.getAnimId(mContext, "bottom_out"));
			mAnimations.put("##BOUNCE_BOTTOM##",
					Res.getAnimId(mContext, "bounce_bottom"));
			mAnimations.put("##BOUNCE_TOP##",
					Res.getAnimId(mContext, "bounce_top"));
			mAnimations.put("##LEFT##",
					Res.getAnimId(mContext, "to_left"));
			mAnimations.put("##LEFT_IN##",
					Res.getAnimId(mContext, "to_left"));
			mAnimations.put("##LEFT_OUT##",
					Res.getAnimId(mContext, "to_left_out"));
			mAnimations.put("##PUSH_IN##",
					Res.getAnimId(mContext, "push_up_in"));
			mAnimations.put("##PUSH_OUT##",
					Res.getAnimId(mContext, "push_up_out"));
			mAnimations.put("##RIGHT##",
					Res.getAnimId(mContext, "to_right"));
			mAnimations.put("##RIGHT_IN##",
					Res.getAnimId(mContext, "to_right"));
			mAnimations.put("##RIGHT_OUT##",
					Res.getAnimId(mContext, "to_right_out"));
			mAnimations.put("##ROTATE_IN##",
					Res.getAnimId(mContext, "rotate_in"));
			mAnimations.put("##ROTATE_OUT##",
					Res.getAnimId(mContext, "rotate_out"));
			mAnimations.put("##TOP_IN##",
					Res.getAnimId(mContext, "top_in"));
			mAnimations.put("##TOP_OUT##",
					Res.getAnimId(mContext, "top_out"));
			mAnimations.put("##ZOOM_IN##",
					Res.getAnimId(mContext, "zoom_enter"));
			mAnimations.put("##ZOOM_OUT##",
					Res.getAnimId(mContext, "zoom_exit"));
			mAnimations.put("##PUSH_DOWN_IN##",
					Res.getAnimId(mContext, "push_down_in"));
			mAnimations.put("##PUSH_DOWN_OUT##",
					Res.getAnimId(mContext, "push_down_out"));
		}
	}

	public static Animation createAnimation(Context mContext, String sName,
			int newDuration) {
		Animation a = null;
		// The application context is used so that the cached map and the loaded animation do not
		// hold on to an activity.
		mContext = mContext.getApplicationContext();
		loadAnimationsMap(mContext);
		sName = replaceMacroAliases(sName);
		a = SpecialMacros(mContext, sName, newDuration);
		try {
			if (a == null) {
				// An unknown name makes get return null, and unboxing it throws; the catch turns
				// this into a null result.
				a = AnimationUtils.loadAnimation(mContext,
						mAnimations.get(sName));
			}
			if (a != null) {
				// A duration of 0 is kept as 0; -1 becomes 600.
				if (newDuration >= 0)
					a.setDuration(newDuration);
				else
					a.setDuration(600);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			a = null;
		}
		return a;
	}

	/**
	 * The match is case-sensitive; since both pairs map to the same resource, the result does not
	 * change.
	 */
	private static String replaceMacroAliases(String sName) {
		if (sName.compareTo("##LEFT_IN##") == 0)
			sName = "##LEFT##";
		else if (sName.compareTo("##RIGHT_IN##") == 0)
			sName = "##RIGHT##";
		return sName;
	}

	/**
	 * Returns null for every name except the two ROTATE3D macros, which tells callers to fall back
	 * to the map.
	 */
	private static Animation SpecialMacros(Context mContext, String sName,
			int newDuration) {
		Animation a = null;
		mContext = mContext.getApplicationContext();
		loadAnimationsMap(mContext);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The IN half is delayed by newDuration while the OUT half starts at once; the caller
		// later sets both durations to newDuration.
		if (sName.equals("##ROTATE3D_IN##")) {
			a = new Rotate3dAnimation(270, 360, display.getWidth() / 2, 0, 0,
					false);
			a.setStartOffset(newDuration);
			a.setFillAfter(false);
		} else if (sName.equals("##ROTATE3D_OUT##")) {
			a = new Rotate3dAnimation(0, 90, display.getWidth() / 2, 0, 0,
					false);
			a.setStartOffset(0);
			a.setFillAfter(false);
		}
		return a;
	}

	/**
	 * Only "##BOUNCE##", matched case-insensitively, delays the given animation by newDuration;
	 * the same instance is returned.
	 */
	public static Animation setStartOffsetIfNeeded(Animation mInAnimation,
			String sAnimationMacro, int newDuration) {
		if (sAnimationMacro
				.compareToIgnoreCase("##BOUNCE##") == 0) {
			mInAnimation.setStartOffset(newDuration);
		}
		return mInAnimation;
	}

	/**
	 * Unlike createAnimation, this keeps the caller's context and applies no aliases, so
	 * "##LEFT_IN##" is looked up directly; an unknown name throws when the null id is unboxed, and
	 * the catch returns null.
	 */
	public static Animation createAnimationWithListener(Context mContext,
			String sName, int newDuration, final Handler mHandler,
			final int nWhatStart, final int nWhatEnd,
			final String sAnimationName) {
		Animation a = SpecialMacros(mContext, sName, newDuration);
		try {

			if (a == null) {
				loadAnimationsMap(mContext);
				a = AnimationUtils.loadAnimation(mContext,
						mAnimations.get(sName));
				if (a == null)
					a = AnimationUtils.loadAnimation(mContext,
							mAnimations.get("##LEFT##"));
			}
			if (a != null) {
				if (newDuration >= 0)
					a.setDuration(newDuration);
				else
					a.setDuration(600);
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation mAnimation) {
						// Message codes of 0 or less turn off posting; when a code is positive,
						// mHandler must be non-null.
						if (nWhatStart > 0) {
							Message msg = mHandler.obtainMessage();
							msg.what = nWhatStart;
							Bundle data = new Bundle();
							// The receiver reads the animation name from the "name" key.
							data.putString("name", sAnimationName);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}

					@Override
					public void onAnimationRepeat(Animation mAnimation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (nWhatEnd > 0) {
							Message msg = mHandler.obtainMessage();
							msg.what = nWhatEnd;
							Bundle data = new Bundle();
							data.putString("name", sAnimationName);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return a;
	}
}
