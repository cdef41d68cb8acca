/*
 * Callback receiving an exception on completion; the nested class simply ignores it.
 */
package com.koushikdutta.async.callback;

public interface CompletedCallback {
	public void onCompleted(Exception ex);

	public class NullCompletedCallback implements CompletedCallback {

		@Override
		public void onCompleted(Exception ex) {
		}

	}
}
