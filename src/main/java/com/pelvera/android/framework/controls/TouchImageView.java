package com.pelvera.android.framework.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture and then lets the user pinch to zoom (1x to 4x) and drag the
 * zoomed picture, never past its edges.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix _matrix = new Matrix();
	private float _scale = 1f;
	private float _baseScale = 1f;
	private final PointF _last = new PointF();
	private final ScaleGestureDetector _scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float nFactor = detector.getScaleFactor();
				float nNew = Math.max(1f, Math.min(MAX_SCALE, _scale * nFactor));
				nFactor = nNew / _scale;
				_scale = nNew;
				_matrix.postScale(nFactor, nFactor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setImageMatrix(_matrix);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	/** Centres the picture scaled to fit the view; zoom goes back to 1. */
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		_baseScale = Math.min(getWidth() / dw, getHeight() / dh);
		_scale = 1f;
		_matrix.reset();
		_matrix.postScale(_baseScale, _baseScale);
		_matrix.postTranslate((getWidth() - dw * _baseScale) / 2f, (getHeight() - dh * _baseScale) / 2f);
		setImageMatrix(_matrix);
	}

	/** Keeps the picture inside the view, centred on an axis where it is smaller than the view. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		float[] values = new float[9];
		_matrix.getValues(values);
		float nW = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float nH = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		float tx = values[Matrix.MTRANS_X], ty = values[Matrix.MTRANS_Y];
		float dx = nW <= getWidth() ? (getWidth() - nW) / 2f - tx : Math.min(0, Math.max(getWidth() - nW, tx)) - tx;
		float dy = nH <= getHeight() ? (getHeight() - nH) / 2f - ty : Math.min(0, Math.max(getHeight() - nH, ty)) - ty;
		_matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_last.set(event.getX(), event.getY());
			getParent().requestDisallowInterceptTouchEvent(_scale > 1f);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!_scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				_matrix.postTranslate(event.getX() - _last.x, event.getY() - _last.y);
				fixTranslation();
				setImageMatrix(_matrix);
			}
			_last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			_last.set(event.getX(event.getActionIndex() == 0 ? 1 : 0), event.getY(event.getActionIndex() == 0 ? 1 : 0));
			break;
		default:
			break;
		}
		return true;
	}
}
