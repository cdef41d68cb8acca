// Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (Google APIs add-on), which no package
// registry serves. A plain map view: it keeps a camera (centre and zoom level), draws a web-mercator graticule (no
// tiles are fetched), then its overlays, places child views (MapView.LayoutParams) at their points, pans on drag,
// zooms with its built-in +/- controls and hands touches and taps to the overlays from the top one down.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = 81;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private final String m_sApiKey;
	private final List<Overlay> m_lstOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController m_controller = new MapController(this);
	private final Projection m_projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(lonToWorldX(in.getLongitudeE6() / 1E6) - worldCenterX() + getWidth() / 2.0);
			out.y = (int) Math.round(latToWorldY(in.getLatitudeE6() / 1E6) - worldCenterY() + getHeight() / 2.0);
			return out;
		}
	};
	private double m_dCenterLat = 0;
	private double m_dCenterLon = 0;
	private int m_nZoom = 3;
	private boolean m_bBuiltInZoomControls;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float m_fDownX, m_fDownY, m_fLastX, m_fLastY;
	private boolean m_bDragging;
	private boolean m_bTouchConsumed;

	public MapView(Context context, String apiKey) {
		super(context);
		m_sApiKey = apiKey;
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_sApiKey = attrs == null ? null : attrs.getAttributeValue(null, "apiKey");
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return m_controller;
	}

	/**
	 * The overlays, drawn in list order. Callers add, remove and reorder them directly.
	 */
	public List<Overlay> getOverlays() {
		return m_lstOverlays;
	}

	public Projection getProjection() {
		return m_projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		m_bBuiltInZoomControls = on;
		invalidate();
	}

	void setCenter(double dLatitude, double dLongitude) {
		m_dCenterLat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, dLatitude));
		m_dCenterLon = dLongitude;
		requestLayout();
		invalidate();
	}

	int setZoom(int nZoom) {
		m_nZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, nZoom));
		requestLayout();
		invalidate();
		return m_nZoom;
	}

	void zoomToSpan(double dLatSpan, double dLonSpan) {
		int nWidth = getWidth() > 0 ? getWidth() : TILE_SIZE;
		int nHeight = getHeight() > 0 ? getHeight() : TILE_SIZE;
		int nZoom = MAX_ZOOM;
		while (nZoom > MIN_ZOOM) {
			double dScale = worldSize(nZoom);
			double dLatTop = Math.min(MAX_LATITUDE, m_dCenterLat + dLatSpan / 2);
			double dLatBottom = Math.max(-MAX_LATITUDE, m_dCenterLat - dLatSpan / 2);
			double dHeightPx = (latToUnitY(dLatBottom) - latToUnitY(dLatTop)) * dScale;
			double dWidthPx = dLonSpan / 360.0 * dScale;
			if (dWidthPx <= nWidth && dHeightPx <= nHeight)
				break;
			nZoom--;
		}
		setZoom(nZoom);
	}

	private static double worldSize(int nZoom) {
		return TILE_SIZE * Math.pow(2, nZoom);
	}

	private static double latToUnitY(double dLat) {
		double dSin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, dLat))));
		return 0.5 - Math.log((1 + dSin) / (1 - dSin)) / (4 * Math.PI);
	}

	private double lonToWorldX(double dLon) {
		return (dLon + 180.0) / 360.0 * worldSize(m_nZoom);
	}

	private double latToWorldY(double dLat) {
		return latToUnitY(dLat) * worldSize(m_nZoom);
	}

	private double worldCenterX() {
		return lonToWorldX(m_dCenterLon);
	}

	private double worldCenterY() {
		return latToWorldY(m_dCenterLat);
	}

	private GeoPoint fromPixels(float x, float y) {
		double dWorldX = x - getWidth() / 2.0 + worldCenterX();
		double dWorldY = y - getHeight() / 2.0 + worldCenterY();
		double dLon = dWorldX / worldSize(m_nZoom) * 360.0 - 180.0;
		double dN = Math.PI - 2.0 * Math.PI * dWorldY / worldSize(m_nZoom);
		double dLat = Math.toDegrees(Math.atan(Math.sinh(dN)));
		return new GeoPoint((int) Math.round(dLat * 1E6), (int) Math.round(dLon * 1E6));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int nHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(nWidth, nHeight);
		measureChildren(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int nWidth = child.getMeasuredWidth(), nHeight = child.getMeasuredHeight();
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				LayoutParams mapParams = (LayoutParams) params;
				m_projection.toPixels(mapParams.point, pt);
				int nLeft = pt.x - nWidth / 2;
				int nTop = (mapParams.alignment & 0x70) == 0x50 ? pt.y - nHeight : pt.y - nHeight / 2;
				child.layout(nLeft, nTop, nLeft + nWidth, nTop + nHeight);
			} else {
				child.layout(0, 0, nWidth, nHeight);
			}
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p != null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(232, 236, 224));
		drawGraticule(canvas);
		Overlay[] overlays;
		synchronized (m_lstOverlays) {
			overlays = m_lstOverlays.toArray(new Overlay[0]);
		}
		long when = System.currentTimeMillis();
		for (boolean bShadow : new boolean[] { true, false }) {
			for (Overlay overlay : overlays) {
				try {
					overlay.draw(canvas, this, bShadow, when);
				} catch (Exception ex) {
					// One failing overlay must not keep the others from being drawn.
					Log.w("MapView", "Overlay draw failed: " + ex);
				}
			}
		}
		if (m_bBuiltInZoomControls)
			drawZoomControls(canvas);
	}

	private void drawGraticule(Canvas canvas) {
		double dStep = 30;
		while (dStep > 0.001 && dStep / 360.0 * worldSize(m_nZoom) > 200)
			dStep /= dStep > 1 ? 3 : 2;
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(Color.rgb(200, 205, 190));
		GeoPoint topLeft = fromPixels(0, 0), bottomRight = fromPixels(getWidth(), getHeight());
		double dLonStart = Math.floor(topLeft.getLongitudeE6() / 1E6 / dStep) * dStep;
		Point pt = new Point();
		for (double dLon = dLonStart; dLon <= bottomRight.getLongitudeE6() / 1E6; dLon += dStep) {
			m_projection.toPixels(new GeoPoint(0, (int) Math.round(dLon * 1E6)), pt);
			canvas.drawLine(pt.x, 0, pt.x, getHeight(), m_paint);
		}
		double dLatStart = Math.floor(bottomRight.getLatitudeE6() / 1E6 / dStep) * dStep;
		for (double dLat = dLatStart; dLat <= topLeft.getLatitudeE6() / 1E6; dLat += dStep) {
			m_projection.toPixels(new GeoPoint((int) Math.round(dLat * 1E6), 0), pt);
			canvas.drawLine(0, pt.y, getWidth(), pt.y, m_paint);
		}
	}

	private RectF zoomButtonRect(boolean bZoomIn) {
		float fSize = 48 * getResources().getDisplayMetrics().density;
		float fRight = getWidth() - fSize / 4;
		float fBottom = getHeight() - fSize / 4;
		return bZoomIn ? new RectF(fRight - fSize * 2 - 4, fBottom - fSize, fRight - fSize - 4, fBottom)
				: new RectF(fRight - fSize, fBottom - fSize, fRight, fBottom);
	}

	private void drawZoomControls(Canvas canvas) {
		for (boolean bZoomIn : new boolean[] { true, false }) {
			RectF rect = zoomButtonRect(bZoomIn);
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(Color.argb(200, 255, 255, 255));
			canvas.drawRect(rect, m_paint);
			m_paint.setColor(Color.DKGRAY);
			m_paint.setStrokeWidth(4);
			canvas.drawLine(rect.left + rect.width() / 4, rect.centerY(), rect.right - rect.width() / 4, rect.centerY(), m_paint);
			if (bZoomIn)
				canvas.drawLine(rect.centerX(), rect.top + rect.height() / 4, rect.centerX(), rect.bottom - rect.height() / 4, m_paint);
		}
	}

	private boolean dispatchOverlayTouch(MotionEvent event) {
		Overlay[] overlays;
		synchronized (m_lstOverlays) {
			overlays = m_lstOverlays.toArray(new Overlay[0]);
		}
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this))
				return true;
		}
		return false;
	}

	private void dispatchOverlayTap(float x, float y) {
		GeoPoint point = fromPixels(x, y);
		Overlay[] overlays;
		synchronized (m_lstOverlays) {
			overlays = m_lstOverlays.toArray(new Overlay[0]);
		}
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTap(point, this))
				return;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dispatchOverlayTouch(event)) {
			m_bTouchConsumed = true;
			return true;
		}
		int nSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = m_fLastX = event.getX();
			m_fDownY = m_fLastY = event.getY();
			m_bDragging = false;
			m_bTouchConsumed = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!m_bDragging && (Math.abs(event.getX() - m_fDownX) > nSlop || Math.abs(event.getY() - m_fDownY) > nSlop))
				m_bDragging = true;
			if (m_bDragging) {
				GeoPoint center = fromPixels(getWidth() / 2f - (event.getX() - m_fLastX), getHeight() / 2f - (event.getY() - m_fLastY));
				setCenter(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6);
				m_fLastX = event.getX();
				m_fLastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!m_bDragging && !m_bTouchConsumed) {
				if (m_bBuiltInZoomControls && zoomButtonRect(true).contains(event.getX(), event.getY()))
					setZoom(m_nZoom + 1);
				else if (m_bBuiltInZoomControls && zoomButtonRect(false).contains(event.getX(), event.getY()))
					setZoom(m_nZoom - 1);
				else
					dispatchOverlayTap(event.getX(), event.getY());
				performClick();
			}
			m_bDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			m_bDragging = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
