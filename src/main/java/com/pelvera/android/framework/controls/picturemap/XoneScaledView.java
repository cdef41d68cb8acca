package com.pelvera.android.framework.controls.picturemap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * The zoomable, tiled picture view of the picture map (subsampling-scale-image-view), which also
 * reports confirmed single taps and double taps to an OnGestureEventListener.
 */
public class XoneScaledView extends SubsamplingScaleImageView {

	public interface OnGestureEventListener {
		boolean onSingleTap(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);
	}

	private OnGestureEventListener _gestureListener;
	private final GestureDetector _tapDetector;

	public XoneScaledView(Context context) {
		this(context, null);
	}

	public XoneScaledView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return _gestureListener != null && _gestureListener.onSingleTap(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return _gestureListener != null && _gestureListener.onDoubleTap(e);
			}
		});
	}

	public void setOnGestureEventListener(OnGestureEventListener listener) {
		_gestureListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_tapDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
