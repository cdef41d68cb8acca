/*
 * Base emitter storing the data and end callbacks, with report making the end callback fire at
 * most once.
 */
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

public abstract class DataEmitterBase implements DataEmitter {

	private boolean ended;
	/**
	 * Later calls are ignored; ended is set even without an end callback, so one set afterwards is
	 * never called.
	 */
	protected void report(Exception e) {
		if (ended)
			return;
		ended = true;
		if (getEndCallback() != null)
			getEndCallback().onCompleted(e);
	}
	CompletedCallback endCallback;
	@Override
	public final void setEndCallback(CompletedCallback callback) {
		endCallback = callback;
	}
	@Override
	public final CompletedCallback getEndCallback() {
		return endCallback;
	}

	DataCallback mDataCallback;
	@Override
	public void setDataCallback(DataCallback callback) {
		mDataCallback = callback;
	}
	@Override
	public DataCallback getDataCallback() {
		return mDataCallback;
	}

	@Override
	public String charset() {
		return null;
	}
}
