/*
 * Shows a dimmed loading screen with a splash video or image while a LoadAppAsyncTask runs in the
 * background. The task is stored on the framework application object, and a new one is launched
 * from onCreate only when none is stored or its loadAppFinish flag is false. The splash search
 * tries videos before images: getVideoSplash supplies a path, and only when it finds none does
 * loadSplashImage look for a picture. LoadAppWeakHandler ends the activity with a result code when
 * a finish message reaches the public handler. The progress bar and message text are kept across
 * state save and restore through a Bundle.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvera.android.asynctask.LoadAppAsyncTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;

/**
 * The deprecation suppression covers FILL_PARENT, setBackgroundDrawable, the
 * BitmapDrawable(Bitmap) constructor and FLAG_BLUR_BEHIND used below.
 */
@SuppressWarnings("deprecation")
public class loadapp extends Activity 
{
	/**
	 * Bundle key for the progress message text, written only when that text is non-empty.
	 */
	private static final String NAME = "loadapp_message";
	/**
	 * Bundle key for the progress bar's current value.
	 */
	private static final String PGVALUE = "pgvalue";
	/**
	 * Receives load completion messages and closes the activity
	 */
	public Handler handler = new LoadAppWeakHandler(this);

	/**
	 * Holds the activity weakly, so a pending message doesn't keep a finished activity alive.
	 * FINISH_ACTIVITY ends the activity with RESULT_OK and FINISH_ACTIVITY_ERROR with
	 * RESULT_CANCELED. Any other code is ignored.
	 */
	static class LoadAppWeakHandler extends WeakReferenceHandler<loadapp>{

        public LoadAppWeakHandler(loadapp reference) {
            super(reference);
        }
        
        @Override
        protected void handleMessage(loadapp reference, Message msg) {
            if(msg.what == Utils.FINISH_ACTIVITY){
            	// Both branches set loadAppFinish before finishing; onCreate reads a loadAppFinish
            	// flag to decide whether to launch a new load task.
            	xoneApp.getApplication().loadAppFinish = true;
				reference.setResult(Activity.RESULT_OK);
				reference.finish();
			}else if(msg.what == Utils.FINISH_ACTIVITY_ERROR){
				xoneApp.getApplication().loadAppFinish = true;
				reference.setResult(Activity.RESULT_CANCELED);
				reference.finish();
			}
		}		
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState); 
        
        this.setContentView(R.layout.loadapp);   

        // The blur flag is only requested on SDK levels below GINGERBREAD_MR1; the dim below
        // applies on every level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){  
           getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
        		   WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
    	// The dim amount is set on the attributes before setFlags, which pushes the updated
    	// attributes to the window.
    	getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
		ProgressBar _progress = (ProgressBar)this.findViewById(R.id.loadappprogress); 	
		TextView _message = (TextView)this.findViewById(R.id.loadappmessage);
		
		// Boolean.parseBoolean gives false for a null or any value other than a case-insensitive
		// "true", so a missing app.ini key leaves the progress views visible.
		if(Boolean.parseBoolean(Utils.getFieldFromFile(xoneApp.getApplication().getExecutionPath(), "app.ini", "HideLoadAppProgressBar"))){
			_progress.setVisibility(View.GONE);
			_message.setVisibility(View.GONE);
		}else{
			_progress.setVisibility(View.VISIBLE);
			_message.setVisibility(View.VISIBLE);
		}
		
		_progress.setMax(5);
		
		// A failure while loading the splash is only printed, so the load task below still starts.
		try{
			String sVideo = getVideoSplash();
			if(TextUtils.isEmpty(sVideo)){
				loadSplashImage();
			}else{
				loadSplashVideo(sVideo, _progress, _message);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		 	
		// The task is skipped only when one is already stored and loadAppFinish is true; in every
		// other case a fresh task replaces any stored one and executes.
		if(xoneApp.getAndroidFrameworkApplication().getLoadAppAsyncTask() == null || xoneApp.getAndroidFrameworkApplication().loadAppFinish == false){
			//Novo loadApp
			xoneApp.getAndroidFrameworkApplication().setLoadAppAsyncTask(new LoadAppAsyncTask(this));		    
			xoneApp.getAndroidFrameworkApplication().getLoadAppAsyncTask().execute();  
		}
    }

	/**
	 * Always returns true. Progress and message become INVISIBLE, so they keep their layout space,
	 * even when no playable file is found later.
	 */
	private boolean loadSplashVideo(final String sVideo, ProgressBar _progress, TextView _message) {		
		final RelativeLayout splashLayout = (RelativeLayout)this.findViewById(R.id.loadappsplash);
        
		splashLayout.setBackgroundDrawable(null);		
		_progress.setVisibility(View.INVISIBLE);
		_message.setVisibility(View.INVISIBLE);
		
		//Mostrar em full screen
	    LayoutParams ly =  splashLayout.getLayoutParams();
	    // The fill-parent sizes are written into the existing params object in place, without a
	    // setLayoutParams call.
	    ly.height = LayoutParams.FILL_PARENT;
	    ly.width = LayoutParams.FILL_PARENT;
	    
        addVideotoLayout(sVideo); 
		
		return true;
	}
	
	/**
	 * Tries splash.jpg, splash.png, splash.gif and then splash.bmp, keeping the first that exists.
	 * It returns false when none exist, and onCreate ignores the return value.
	 */
	private boolean loadSplashImage() throws Exception {   
		
		final RelativeLayout splashLayout = (RelativeLayout)this.findViewById(R.id.loadappsplash);
        
		File fSplash = new File(
				Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().getAppName(),xoneApp.getAndroidFrameworkApplication().getExecutionPath(),"./splash.jpg"));
		
		if(!fSplash.exists()){
			fSplash = new File(
					Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().getAppName(),xoneApp.getAndroidFrameworkApplication().getExecutionPath(),"./splash.png"));
		}
		if(!fSplash.exists()){
			fSplash = new File(
					Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().getAppName(),xoneApp.getAndroidFrameworkApplication().getExecutionPath(),"./splash.gif"));
		}
		if(!fSplash.exists()){
			fSplash = new File(
					Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().getAppName(),xoneApp.getAndroidFrameworkApplication().getExecutionPath(),"./splash.bmp",true));
		}
		
		if(fSplash.exists()){
			// The screen width in pixels is handed to PicturesUtils.getPicture together with the
			// found file.
			int nScreenWidth = getResources().getDisplayMetrics().widthPixels;
			BitmapDrawable drawableSplash = new BitmapDrawable(PicturesUtils.getPicture(fSplash,nScreenWidth,0,false)); 	
			splashLayout.setBackgroundDrawable(drawableSplash);
			
			LayoutParams ly =  splashLayout.getLayoutParams();
			// The layout takes the bitmap's own size: a 1080 by 600 bitmap makes the splash layout
			// exactly 1080 by 600 pixels.
			ly.width = drawableSplash.getBitmap().getWidth();
			ly.height = drawableSplash.getBitmap().getHeight();
			
			splashLayout.setLayoutParams(ly);
			
			return true;
		}else{			
			return false;
		}			
	}
	
	/**
	 * An online resource is played by URI, a local path only if the file exists. A missing local
	 * file returns without showing the video view.
	 */
	private void addVideotoLayout(final String sVideo){
		
		if(TextUtils.isEmpty(sVideo)){
			return;
		}
		
		try {
			// Get our VideoView instance and associate a MediaController. 
			final VideoView mVideoView = getVideoView();
	
			//Internet resource
			Uri uri = FrameworkUtils.checkisOnlineResource(sVideo);
			if(uri != null){
				mVideoView.setVideoURI(uri);
			}else{
				File file = new File(sVideo);
				if(file.exists()){
					mVideoView.setVideoPath(sVideo);
				}else{
					return;
				}
			}

			final MediaController mMediaController = new MediaController(this);
			
			// The controller is attached but kept GONE, so no playback controls appear over the
			// splash.
			mMediaController
			.setVisibility(View.GONE);
			
			mMediaController.setAnchorView(mVideoView);
			mVideoView.setMediaController(mMediaController); 	
			
			mVideoView.setOnPreparedListener(new OnPreparedListener() {  
				public void onPrepared(MediaPlayer mp) {  
					
				}  
			});  
	    
			mVideoView.setOnCompletionListener(new OnCompletionListener() {  
				public void onCompletion(MediaPlayer mp) {  	        	
					// Hides the video once playback ends, uncovering the layout underneath.
					mVideoView.setVisibility(View.GONE);
				}      
			}); 
	    
			mVideoView.setOnErrorListener(new OnErrorListener() {  
				public boolean onError(MediaPlayer mp, int what, int extra) {					
					// Returning false does not consume the error, leaving it to VideoView's
					// default handling.
					return false;  
				}    
			});  
	    
			mVideoView.requestFocus();  
			mVideoView.setVisibility(View.VISIBLE);  
			mVideoView.start();             
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reuses a video view already in the hierarchy under loadappvideoruntime, so repeated calls
	 * don't add a second one.
	 */
	private VideoView getVideoView() {
		VideoView mVideoView = (VideoView) this.findViewById(R.id.loadappvideoruntime);

		return (mVideoView != null) ? mVideoView : createVideoView();
	}
	
	private VideoView createVideoView() {
		ViewGroup vContentView = (ViewGroup) this
				.findViewById(android.R.id.content);
		VideoView mVideoView = new VideoView(this);
		// This id is what lets getVideoView find the view on later calls.
		mVideoView.setId(R.id.loadappvideoruntime);

		RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mVideoView.setLayoutParams(videoLayoutParams);
		mVideoView.setBackgroundColor(0x00000000);
		// The view starts GONE; addVideotoLayout makes it visible only after a source has been
		// set.
		mVideoView.setVisibility(View.GONE);

		vContentView.addView(mVideoView);
		return mVideoView;
	}
	
	/**
	 * Order tried: splash.3gp, then splash.mp4 in the execution path, then the same two names
	 * under xone/app_<app name> on external storage. It returns null when none is found or when an
	 * exception is thrown before a match.
	 */
	private static String getVideoSplash(){
		String s = null;
		
		try{    
			File faux = new File(xoneApp.getAndroidFrameworkApplication().getExecutionPath(), "splash.3gp");
			if(faux.exists() && faux.isFile()){
				s = faux.getAbsolutePath();    
			}else{
				File fSplashVideo = new File(xoneApp.getAndroidFrameworkApplication().getExecutionPath(), "splash.mp4");
				if(fSplashVideo.exists() && fSplashVideo.isFile()){
					s = fSplashVideo.getAbsolutePath();
				}else{
					// The external-storage candidates are checked with exists() only, without the
					// isFile test used for the execution path.
					File file =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/xone/app_" + xoneApp.getAndroidFrameworkApplication().getAppName() , "splash.3gp");    
					if(!file.exists()){
						file =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/xone/app_" + xoneApp.getAndroidFrameworkApplication().getAppName() , "splash.mp4");   
					}
					if(file.exists()){
						s = file.getAbsolutePath();
					}
				}
			}
		}catch(Exception ex){ 
			ex.printStackTrace();
		} 
		
		return s;
	}
	
	/**
	 * Only delegates to the superclass; the lifecycle overrides below likewise add no behavior.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig ){ 
		super.onConfigurationChanged(newConfig); 		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		ProgressBar _progress = (ProgressBar)this.findViewById(R.id.loadappprogress);
		TextView _message = (TextView)this.findViewById(R.id.loadappmessage);
		
		// Empty text is not stored, so restore leaves the message as the layout set it.
		if(_message.getText()!= null && _message.getText().toString() != null && _message.getText().toString().length() > 0){
			outState.putString(NAME, _message.getText().toString());
		}
		   
		outState.putInt(PGVALUE, _progress.getProgress());
	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		
		ProgressBar _progress = (ProgressBar)this.findViewById(R.id.loadappprogress); 
		TextView _message = (TextView)this.findViewById(R.id.loadappmessage);
		
		String name = inState.getString(NAME);
		
		if(name != null)
			_message.setText(name);
		
		// getInt yields 0 when the key is absent.
		_progress.setProgress(inState.getInt(PGVALUE));
		
		// Indeterminate progress is shown whenever a load task is still stored on the application,
		// whether or not it has finished.
		if(xoneApp.getAndroidFrameworkApplication().getLoadAppAsyncTask()!= null)
			setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
