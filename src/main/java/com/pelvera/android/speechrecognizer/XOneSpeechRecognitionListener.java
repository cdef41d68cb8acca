/*
 * Receives speech recognizer callbacks and logs each one. Only onResults acts: it writes the top
 * candidate into the target property of the data object, then finds the view tagged "##ITEM##"
 * plus the property name under the last edit view and puts the same text in its edit text. Errors
 * and partial results only log.
 */
package com.pelvera.android.speechrecognizer;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

import xone.runtime.core.XoneDataObject;

public class XOneSpeechRecognitionListener implements RecognitionListener {

	private XoneDataObject mDataObject = null;
	private String sTargetProperty = null;
	private String sTag = null;

	/**
	 * Both checks throw NullPointerException, including when the property name is an empty string.
	 */
	public XOneSpeechRecognitionListener(XoneDataObject mDataObject,
			String sTargetProperty) {
		super();
		if (mDataObject == null)
			throw new NullPointerException("mDataObject == null");
		else if (TextUtils.isEmpty(sTargetProperty))
			throw new NullPointerException("sTargetProperty == null");
		this.mDataObject = mDataObject;
		this.sTargetProperty = sTargetProperty;
		// This tag must match the tag set on the property's view, or findViewWithTag returns null.
		this.sTag = "##ITEM##" + this.sTargetProperty;
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Utils.DebugLog("XoneAndroidFramework", "onReadyForSpeech()");
	}

	@Override
	public void onBeginningOfSpeech() {
		Utils.DebugLog("XoneAndroidFramework", "onBeginningOfSpeech()");
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		Utils.DebugLog("XoneAndroidFramework", "onRmsChanged()");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Utils.DebugLog("XoneAndroidFramework", "onBufferReceived()");
	}

	@Override
	public void onEndOfSpeech() {
		Utils.DebugLog("XoneAndroidFramework", "onEndOfSpeech()");
	}

	@Override
	public void onError(int error) {
		// Errors are only logged, so the property keeps its old value.
		Utils.DebugLog("XoneAndroidFramework", "onError()");
	}

	@Override
	public void onResults(Bundle results) {
		Utils.DebugLog("XoneAndroidFramework", "onResults()");
		// Android orders RESULTS_RECOGNITION by confidence, so index 0 is the most likely phrase.
		ArrayList<String> mResults = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (mResults != null) {
			// An empty list would throw here, outside the try block.
			String sMostLikelyResult = mResults.get(0);
			try {
				// The property is written first, so it is kept even if the view lookup below
				// fails; a missing view makes a later call throw, and the catch only prints it.
				this.mDataObject.put(this.sTargetProperty, sMostLikelyResult);
				View vContentView = xoneApp.getApplication().getLastEditView()
						.findViewById(android.R.id.content);
				View vTemp = vContentView.findViewWithTag(sTag);
				EditText vEditText = (EditText) Utils.getViewFirstID(vTemp,
						R.id.edittext);
				vEditText.setText(sMostLikelyResult);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Utils.DebugLog("XoneAndroidFramework", "onPartialResults()");
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Utils.DebugLog("XoneAndroidFramework", "onEvent()");
	}
}
