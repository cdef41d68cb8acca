/*
 * Starts Android speech recognition and sends the best result to a property of a data object
 * through XOneSpeechRecognitionListener. One SpeechRecognizer is shared by all calls and created
 * on first use. Each call installs a new listener, so only the latest request gets callbacks.
 */
package com.pelvera.android.speechrecognizer;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import xone.runtime.core.XoneDataObject;

public class XOneSpeechRecognition {

	private static SpeechRecognizer mRecognizer = null;

	private XOneSpeechRecognition() {

	}

	private static void init() {
		if (mRecognizer == null) {
			mRecognizer = SpeechRecognizer.createSpeechRecognizer(xoneApp
					.getContext());
		}
	}

	public static void recognize(Activity mActivity,
			final XoneDataObject mDataObject, final String sTargetProperty) {
		// The listener is built before the hop to the UI thread, so its argument checks throw in
		// the caller.
		final XOneSpeechRecognitionListener mListener = new XOneSpeechRecognitionListener(
				mDataObject, sTargetProperty);
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// init and the recognizer calls run inside the UI-thread runnable, since Android
				// requires SpeechRecognizer to be used from the main thread.
				init();

				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
						xoneApp.getContext().getPackageName());

				mRecognizer.setRecognitionListener(mListener);
				mRecognizer.startListening(intent);
			}
		}, mActivity);
	}
}
