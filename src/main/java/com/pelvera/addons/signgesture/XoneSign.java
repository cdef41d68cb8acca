/*
 * Activity that collects a handwritten signature on a GestureOverlayView and writes it as JPEG to
 * xone/gesture.jpg under external storage. Intent extras set orientation, stroke colour, fade
 * interval, output size and a background image. The gesture listener records the latest gesture
 * and disables the done button while a stroke is in progress. The done button saves or finishes,
 * and the clear button wipes the overlay. Saving either captures the overlay with its background
 * or draws the gesture on white, then recycles the bitmaps and finishes.
 */
package com.pelvera.addons.signgesture;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.pelvera.android.framework.R;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class XoneSign extends Activity {
	private GestureOverlayView overlay;
	private ImageButton doneButton;
	private int desiredWidth;
	private int desiredHeight;
	private Gesture _Gesture;
	private Gesture _GestureAll;
	private Bitmap bm = null;
	private Bitmap newBitMap = null;
	private Bitmap bitmapBackground = null;
	private String sStrokeColor = null;
	private boolean isSomethingDrawn = false;
	
	public static String PROP_ATTR_STROKE_COLOR = "stroke-color";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setScreenOrientation();
		
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.gesturemain);
		
		// A value of 0 means "use the gesture's bounding-box size", which saveBitmap fills in.
		desiredWidth = getIntent().getIntExtra("file-maxwidth", 0);
		desiredHeight = getIntent().getIntExtra("file-maxheight", 0);
		
		sStrokeColor = getIntent().getStringExtra(PROP_ATTR_STROKE_COLOR);

		_GestureAll = null;

		doneButton = (ImageButton) findViewById(R.id.signok);

		overlay = (GestureOverlayView) findViewById(R.id.signgesture);
		
		if (!TextUtils.isEmpty(sStrokeColor)){
			try {
				// An unparsable colour string throws here; the catch only prints it, and the
				// overlay keeps its previous colour.
				overlay.setGestureColor(Color.parseColor(sStrokeColor));
				// The overlay's declared init method is called by reflection after the colour
				// change; any failure, including a missing method, is only printed.
				Method methodInit = GestureOverlayView.class.getDeclaredMethod("init");
				methodInit.setAccessible(true);
				methodInit.invoke(overlay);
				
			} catch (Exception ex) { 
				ex.printStackTrace();
			}
		}
		
		// With multiple strokes, pen lifts do not end the gesture, so a signature written in
		// several strokes stays one gesture.
		overlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		// The fade offset is in milliseconds; the default 120000 keeps strokes on screen for two
		// minutes.
		overlay.setFadeOffset(getIntent().getLongExtra("interval", 120000));
		
		overlay.addOnGestureListener(new GesturesProcessor());

		if (doneButton != null){
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isSomethingDrawn is set when a stroke starts, so with nothing drawn the
					// activity ends without writing a file.
					if (isSomethingDrawn){
						saveBitmap();
					}
					else{
						finish();
					}
				}
			});
		}

		ImageButton clearbutton = (ImageButton) findViewById(R.id.signclear);
		if (clearbutton != null){
			clearbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (overlay != null){
							// Any pending fade is cancelled before the animated clear starts.
							overlay.cancelClearAnimation();
							overlay.clear(true);
							isSomethingDrawn = false;
						}
						if ((_Gesture != null) && (_Gesture.getStrokes() != null)){
							_Gesture.getStrokes().clear();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		
		final String sBackground = getIntent().getStringExtra("imgbk");
		if (!TextUtils.isEmpty(sBackground)){
			File fBackgroundImage = new File(sBackground);
			if (fBackgroundImage.exists()){
				bitmapBackground = BitmapFactory.decodeFile(sBackground);
				overlay.setBackgroundDrawable(new BitmapDrawable(getResources(),bitmapBackground));
			}
		}		
	}
	
	private void setScreenOrientation() {
		String sScreenOrientation = getIntent().getStringExtra("screen-orientation");			
		if (!TextUtils.isEmpty(sScreenOrientation)){
			// Matching ignores case; any other value leaves the default orientation in place.
			if(sScreenOrientation.compareToIgnoreCase("portrait") == 0){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if(sScreenOrientation.compareToIgnoreCase("landscape") == 0){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if(sScreenOrientation.compareToIgnoreCase("sensor") == 0){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	private class GesturesProcessor implements GestureOverlayView.OnGestureListener {

		@Override
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureCancelled(GestureOverlayView overlay,
				MotionEvent event) {
		}

		@Override
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			_Gesture = overlay.getGesture();
			
			if (_GestureAll == null){
				_GestureAll = new Gesture();
			}
			
			// group the gestures together
			for (int i = 0; i < _Gesture.getStrokesCount(); i++){
				_GestureAll.addStroke(_Gesture.getStrokes().get(i));
			}
			
			// Done is re-enabled only here, so it cannot be pressed while onGestureStarted has set
			// _Gesture to null.
			doneButton.setEnabled(true);
		}

		@Override
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
			isSomethingDrawn = true;
			doneButton.setEnabled(false);
			_Gesture = null;
		}
	}

	private void saveBitmap() {
		
		
		FileOutputStream fos = null;
		try {
			
			// The float size is truncated: with no size extras, a 300.7 by 120.2 bounding box
			// gives a 300 by 120 image.
			int width = (int) _Gesture.getBoundingBox().width();
			int height = (int) _Gesture.getBoundingBox().height();
			
			if (desiredWidth == 0){
				desiredWidth = width;
			}
			
			if (desiredHeight == 0){
				desiredHeight = height;
			}			
			
			// The path is fixed, so each save overwrites the last; a missing folder makes the
			// stream throw, and the catch below handles it.
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/gesture.jpg");
			
			fos = new FileOutputStream(f);
			
			if (bitmapBackground != null){
				Utils.takeScreenshotFromView(overlay, Bitmap.CompressFormat.JPEG, desiredWidth, desiredHeight, f.getAbsolutePath());
			}
			else{				
	        	// toBitmap draws black strokes with an 8-pixel inset; copying the result onto a
	        	// white canvas gives JPEG, which has no alpha, a white page.
	        	bm = this._Gesture.toBitmap(desiredWidth,desiredHeight, 8, Color.parseColor("#FF000000"));
        	
	        	// Draw the signature on a white background.
	        	newBitMap = Bitmap.createBitmap(desiredWidth,desiredHeight, bm.getConfig());
	        	Canvas canvas = new Canvas(newBitMap);
	        	canvas.drawColor(Color.WHITE);
	                         
	        	canvas.drawBitmap(bm, 0, 0, null);
	        	newBitMap.compress(Bitmap.CompressFormat.JPEG,100,fos);	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The finally block always runs, so after done is pressed with something drawn, the
			// activity finishes whether saving worked or failed.
			Utils.closeSafely(fos);
			
			recycleBitmaps();
			finish();
		}
	}
	
	private void recycleBitmaps(){
		if (bm != null){
			bm.recycle();
			bm = null;
		}
		
		if (newBitMap != null){
			newBitMap.recycle();
			newBitMap = null;
		}
		
		if (bitmapBackground != null){
			// The background is detached from the overlay before it is recycled, so the view never
			// draws a recycled bitmap.
			overlay.setBackgroundDrawable(null);
			bitmapBackground.recycle();
			bitmapBackground = null;
		}
	}
}
