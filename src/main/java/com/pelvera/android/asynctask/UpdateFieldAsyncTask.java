/*
 * Runs a Callback's update() on a background thread and reports back on the UI thread.
 * onSuccessfulUpdate is called when update() returns normally, and onError receives the caught
 * exception otherwise. The exception is carried as the task result, so null means success. run()
 * starts the task, on the parallel thread pool executor on Honeycomb and later.
 */
package com.pelvera.android.asynctask;

import android.os.AsyncTask;
import android.os.Build;

public class UpdateFieldAsyncTask extends AsyncTask<Void, Void, Exception> {
	
	private Callback mCallback;

	public UpdateFieldAsyncTask(Callback mCallback) {
		
		if(mCallback==null) 
			throw new NullPointerException("mCallback == null");
		
		this.mCallback = mCallback;
	}

	public static abstract class Callback {		
        public abstract void onError(Exception ex);
        public abstract void onSuccessfulUpdate();
        public abstract void update() throws Exception;
    }
		

	@Override
	protected void onPostExecute(Exception ex) {
		
		if(ex==null)
			mCallback.onSuccessfulUpdate();
		else
			mCallback.onError(ex);		
	}

	@Override
	protected Exception doInBackground(Void... mParams) {
		
		try {
			mCallback.update();
			
		} catch (Exception ex) {
			return ex;
		}
		
		return null;
	}
	
	public void run() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 
				new Void[0]);
		else
			execute(new Void[0]);
	}
}
