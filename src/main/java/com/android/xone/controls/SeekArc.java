package com.android.xone.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.utils.UtilsColors;

/**
 * A seek bar drawn as a circle: a track ring, a progress arc from the top (clockwise or not) and a
 * thumb at the progress end. Touching or dragging on the ring sets the progress, which goes to the
 * listener.
 */
public class SeekArc extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	private static final int START_ANGLE = -90;
	private int _max = 100;
	private int _progress = 0;
	private boolean _clockwise = true;
	private Drawable _thumb;
	private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _arcRect = new RectF();
	private float _thumbRadius;
	private OnSeekArcChangeListener _listener;

	public SeekArc(Context context) {
		super(context);
		float nDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		_trackPaint.setStyle(Paint.Style.STROKE);
		_trackPaint.setStrokeWidth(4 * nDp);
		_trackPaint.setColor(Color.LTGRAY);
		_progressPaint.setStyle(Paint.Style.STROKE);
		_progressPaint.setStrokeWidth(4 * nDp);
		_progressPaint.setStrokeCap(Paint.Cap.ROUND);
		_progressPaint.setColor(0xFF33B5E5);
		_thumbPaint.setColor(0xFF33B5E5);
		_thumbRadius = 10 * nDp;
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		_listener = listener;
	}

	public void setMax(int nMax) {
		_max = Math.max(1, nMax);
		if (_progress > _max)
			_progress = _max;
		invalidate();
	}

	public void setProgress(int nProgress) {
		updateProgress(nProgress, false);
	}

	public int getProgress() {
		return _progress;
	}

	public void setThumb(Drawable thumb) {
		_thumb = thumb;
		if (_thumb != null)
			_thumbRadius = Math.max(_thumb.getIntrinsicWidth(), _thumb.getIntrinsicHeight()) / 2f;
		requestLayout();
		invalidate();
	}

	/** Colour of the progress arc, as "#RRGGBB" or "#AARRGGBB". */
	public void setProgressBarColor(String sColor) {
		int nColor = UtilsColors.getintColor(sColor, Color.BLUE);
		_progressPaint.setColor(nColor);
		_thumbPaint.setColor(nColor);
		invalidate();
	}

	/** Colour of the ring behind the progress arc. */
	public void setTrackColor(String sColor) {
		_trackPaint.setColor(UtilsColors.getintColor(sColor, Color.LTGRAY));
		invalidate();
	}

	public void setClockwise(boolean bClockwise) {
		_clockwise = bClockwise;
		invalidate();
	}

	private void updateProgress(int nProgress, boolean bFromUser) {
		nProgress = Math.max(0, Math.min(_max, nProgress));
		_progress = nProgress;
		if (_listener != null)
			_listener.onProgressChanged(this, nProgress, bFromUser);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int nSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (nSize == 0)
			nSize = Math.max(getMeasuredWidth(), getMeasuredHeight());
		float nInset = Math.max(_thumbRadius, _progressPaint.getStrokeWidth());
		float nLeft = (getMeasuredWidth() - nSize) / 2f + getPaddingLeft() + nInset;
		float nTop = (getMeasuredHeight() - nSize) / 2f + getPaddingTop() + nInset;
		float nRight = (getMeasuredWidth() + nSize) / 2f - getPaddingRight() - nInset;
		float nBottom = (getMeasuredHeight() + nSize) / 2f - getPaddingBottom() - nInset;
		_arcRect.set(nLeft, nTop, Math.max(nLeft, nRight), Math.max(nTop, nBottom));
	}

	private float sweep() {
		float nSweep = 360f * _progress / _max;
		return _clockwise ? nSweep : -nSweep;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawArc(_arcRect, 0, 360, false, _trackPaint);
		float nSweep = sweep();
		canvas.drawArc(_arcRect, START_ANGLE, nSweep, false, _progressPaint);
		double nAngle = Math.toRadians(START_ANGLE + nSweep);
		float cx = _arcRect.centerX() + (float) (Math.cos(nAngle) * _arcRect.width() / 2);
		float cy = _arcRect.centerY() + (float) (Math.sin(nAngle) * _arcRect.height() / 2);
		if (_thumb != null) {
			int nW = _thumb.getIntrinsicWidth() / 2, nH = _thumb.getIntrinsicHeight() / 2;
			_thumb.setBounds((int) cx - nW, (int) cy - nH, (int) cx + nW, (int) cy + nH);
			_thumb.draw(canvas);
		} else {
			canvas.drawCircle(cx, cy, _thumbRadius, _thumbPaint);
		}
	}

	/** Progress at a touch point: the angle from the top, in the arc's direction. */
	private int progressAt(float x, float y) {
		double nAngle = Math.toDegrees(Math.atan2(y - _arcRect.centerY(), x - _arcRect.centerX())) - START_ANGLE;
		if (!_clockwise)
			nAngle = -nAngle;
		nAngle = ((nAngle % 360) + 360) % 360;
		return (int) Math.round(nAngle * _max / 360.0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			if (_listener != null)
				_listener.onStartTrackingTouch(this);
			updateProgress(progressAt(event.getX(), event.getY()), true);
			return true;
		case MotionEvent.ACTION_MOVE:
			updateProgress(progressAt(event.getX(), event.getY()), true);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (_listener != null)
				_listener.onStopTrackingTouch(this);
			setPressed(false);
			return true;
		default:
			return true;
		}
	}
}
