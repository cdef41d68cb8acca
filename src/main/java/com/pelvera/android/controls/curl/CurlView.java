package com.pelvera.android.controls.curl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A transparent surface above the pages that draws a page being curled. A drag that starts near
 * the right edge curls the current page away to the left (CURL_RIGHT); one that starts near the
 * left edge, while a page lies before the current one, brings that page back (CURL_LEFT). The
 * page picture comes from the BitmapProvider; the observer hears when a curl starts and whether,
 * when released, the page turned.
 */
public class CurlView extends SurfaceView implements SurfaceHolder.Callback {

	public interface BitmapProvider {
		int getBitmapCount();

		Bitmap getBitmap(int width, int height, int index);
	}

	public interface CurlActionsObserver {
		void onStartCurl(int direction);

		void onEndCurl(boolean bDoCurl);
	}

	public static final int CURL_NONE = 0;
	public static final int CURL_LEFT = 1;
	public static final int CURL_RIGHT = 2;
	/** Share of the width, at each side, where a drag may start a curl. */
	private static final float EDGE_SHARE = 0.2f;

	private BitmapProvider _bitmapProvider;
	private CurlActionsObserver _observer;
	private int _currentIndex;
	private final RectF _margins = new RectF();
	private int _direction = CURL_NONE;
	private Bitmap _page;
	private float _pointerX;
	private boolean _surfaceReady;
	private ValueAnimator _finishAnim;
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint _backPaint = new Paint();
	private final Paint _shadowPaint = new Paint();

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		getHolder().addCallback(this);
		_backPaint.setColor(0xB0FFFFFF);
	}

	public void setBitmapProvider(BitmapProvider provider) {
		_bitmapProvider = provider;
	}

	public void setCurlActionsObserver(CurlActionsObserver observer) {
		_observer = observer;
	}

	/** Index of the page shown below the curl; pages before it can be curled back. */
	public void setCurrentIndex(int nIndex) {
		_currentIndex = Math.max(0, nIndex);
	}

	public int getCurrentIndex() {
		return _currentIndex;
	}

	/** Margins of the page inside the view, as shares (0 to 1) of its width and height. */
	public void setMargins(float left, float top, float right, float bottom) {
		_margins.set(left, top, right, bottom);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_surfaceReady = true;
		drawFrame();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		drawFrame();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_surfaceReady = false;
	}

	private RectF pageRect() {
		float w = getWidth(), h = getHeight();
		return new RectF(w * _margins.left, h * _margins.top, w * (1f - _margins.right), h * (1f - _margins.bottom));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || _bitmapProvider == null || _finishAnim != null)
			return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			int nWidth = getWidth();
			int nDirection = CURL_NONE;
			if (x > nWidth * (1f - EDGE_SHARE) && _currentIndex < _bitmapProvider.getBitmapCount())
				nDirection = CURL_RIGHT;
			else if (x < nWidth * EDGE_SHARE && _currentIndex > 0)
				nDirection = CURL_LEFT;
			if (nDirection == CURL_NONE)
				return false;
			int nPageIndex = nDirection == CURL_RIGHT ? _currentIndex : _currentIndex - 1;
			_direction = nDirection;
			if (_observer != null)
				_observer.onStartCurl(nDirection);
			RectF rect = pageRect();
			_page = _bitmapProvider.getBitmap((int) rect.width(), (int) rect.height(), nPageIndex);
			_pointerX = x;
			drawFrame();
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			if (_direction == CURL_NONE)
				return false;
			_pointerX = Math.max(0, Math.min(getWidth(), x));
			drawFrame();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (_direction == CURL_NONE)
				return false;
			boolean bDoCurl = event.getActionMasked() == MotionEvent.ACTION_UP
					&& (_direction == CURL_RIGHT ? _pointerX < getWidth() / 2f : _pointerX > getWidth() / 2f);
			finishCurl(bDoCurl);
			return true;
		}
		default:
			return true;
		}
	}

	/** Moves the page to its end (turned or back in place), then clears the surface and tells the observer. */
	private void finishCurl(final boolean bDoCurl) {
		float nTarget = (_direction == CURL_RIGHT) == bDoCurl ? -getWidth() : getWidth();
		_finishAnim = ValueAnimator.ofFloat(_pointerX, nTarget).setDuration(250);
		_finishAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				_pointerX = (Float) animation.getAnimatedValue();
				drawFrame();
			}
		});
		_finishAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				_finishAnim = null;
				_direction = CURL_NONE;
				_page = null;
				drawFrame();
				if (_observer != null)
					_observer.onEndCurl(bDoCurl);
			}
		});
		_finishAnim.start();
	}

	private void drawFrame() {
		if (!_surfaceReady)
			return;
		Canvas canvas = getHolder().lockCanvas();
		if (canvas == null)
			return;
		try {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (_direction != CURL_NONE && _page != null && !_page.isRecycled())
				drawCurl(canvas);
		} finally {
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * The page's free edge follows the finger; the fold lies halfway between the finger and the
	 * page's fixed edge. The page is drawn up to the fold, and the folded part shows its back (the
	 * page mirrored, paled) between the fold and the finger, with a shadow along the fold.
	 */
	private void drawCurl(Canvas canvas) {
		RectF rect = pageRect();
		float nEdge = Math.max(rect.left - rect.width(), Math.min(rect.right, _pointerX));
		float nFold = (nEdge + rect.right) / 2f;
		if (_direction == CURL_LEFT) {
			// The earlier page comes back over the left edge: its flat part ends at the finger.
			nFold = Math.max(rect.left, Math.min(rect.right, _pointerX));
			canvas.save();
			canvas.clipRect(rect.left, rect.top, nFold, rect.bottom);
			canvas.drawBitmap(_page, null, rect, _paint);
			canvas.restore();
			drawShadow(canvas, nFold, rect, true);
			return;
		}
		canvas.save();
		canvas.clipRect(rect.left, rect.top, Math.max(rect.left, nFold), rect.bottom);
		canvas.drawBitmap(_page, null, rect, _paint);
		canvas.restore();

		float nBackLeft = Math.max(rect.left, nEdge);
		if (nBackLeft < nFold) {
			canvas.save();
			canvas.clipRect(nBackLeft, rect.top, nFold, rect.bottom);
			// Mirror about the fold line: the part right of the fold shows, reversed, left of it.
			canvas.scale(-1f, 1f, nFold, 0);
			canvas.drawBitmap(_page, null, rect, _paint);
			canvas.restore();
			canvas.drawRect(nBackLeft, rect.top, nFold, rect.bottom, _backPaint);
		}
		drawShadow(canvas, nFold, rect, false);
	}

	private void drawShadow(Canvas canvas, float nX, RectF rect, boolean bRightSide) {
		float nWidth = Math.min(30f, rect.width() / 10f);
		float nFrom = bRightSide ? nX : nX - nWidth;
		_shadowPaint.setShader(new LinearGradient(nFrom, 0, nFrom + nWidth, 0,
				bRightSide ? 0x60000000 : 0x00000000, bRightSide ? 0x00000000 : 0x60000000, Shader.TileMode.CLAMP));
		canvas.drawRect(nFrom, rect.top, nFrom + nWidth, rect.bottom, _shadowPaint);
	}
}
