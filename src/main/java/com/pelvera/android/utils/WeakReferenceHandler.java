package com.pelvera.android.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its owner weakly, so a pending message doesn't keep a finished activity or
 * view alive. A message that arrives after the owner has been collected is dropped.
 */
public abstract class WeakReferenceHandler<T> extends Handler {

	private final WeakReference<T> mReference;

	public WeakReferenceHandler(T reference) {
		super();
		mReference = new WeakReference<T>(reference);
	}

	@Override
	public void handleMessage(Message msg) {
		T reference = mReference.get();
		if (reference == null) {
			return;
		}
		handleMessage(reference, msg);
	}

	protected abstract void handleMessage(T reference, Message msg);
}
