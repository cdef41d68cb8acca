// Stand-in for the map view inside SupportMapFragment of Google Play services maps. The Play services app can't run here, and
// the one served play-services-maps (19.0.0) no longer fits the code, so this plain view draws the GoogleMap's camera,
// lines, markers and device position on a web-mercator graticule (no tiles are fetched), pans on drag, zooms with
// +/- controls and hands taps to the marker click and map click listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

final class MapCanvasView extends View {
	static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final GoogleMap m_map;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float m_fDensity;
	private float m_fDownX, m_fDownY, m_fLastX, m_fLastY;
	private boolean m_bDragging;

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		m_map = map;
		m_fDensity = context.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	static double lonToUnitX(double dLon) {
		return (dLon + 180.0) / 360.0;
	}

	static double latToUnitY(double dLat) {
		double dSin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, dLat))));
		return 0.5 - Math.log((1 + dSin) / (1 - dSin)) / (4 * Math.PI);
	}

	static double unitXToLon(double dX) {
		return dX * 360.0 - 180.0;
	}

	static double unitYToLat(double dY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * dY)));
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, m_map.getZoom()) * m_fDensity;
	}

	PointF toScreen(LatLng point) {
		double dWorld = worldSize();
		LatLng target = m_map.getTarget();
		float x = (float) ((lonToUnitX(point.longitude) - lonToUnitX(target.longitude)) * dWorld + getWidth() / 2.0);
		float y = (float) ((latToUnitY(point.latitude) - latToUnitY(target.latitude)) * dWorld + getHeight() / 2.0);
		return new PointF(x, y);
	}

	LatLng fromScreen(float x, float y) {
		double dWorld = worldSize();
		LatLng target = m_map.getTarget();
		double dX = lonToUnitX(target.longitude) + (x - getWidth() / 2.0) / dWorld;
		double dY = latToUnitY(target.latitude) + (y - getHeight() / 2.0) / dWorld;
		return new LatLng(unitYToLat(dY), unitXToLon(dX));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		m_map.attachView(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		m_map.detachView(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int nType = m_map.getMapType();
		if (nType == GoogleMap.MAP_TYPE_NONE) {
			canvas.drawColor(Color.rgb(240, 240, 240));
		} else {
			canvas.drawColor(nType == GoogleMap.MAP_TYPE_SATELLITE || nType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(60, 70, 60)
					: nType == GoogleMap.MAP_TYPE_TERRAIN ? Color.rgb(222, 230, 205) : Color.rgb(232, 236, 224));
			if (nType != GoogleMap.MAP_TYPE_SATELLITE)
				drawGraticule(canvas, nType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(120, 130, 120) : Color.rgb(200, 205, 190));
		}
		drawPolylines(canvas);
		drawMarkers(canvas);
		drawMyLocation(canvas);
		if (m_map.getOptions().m_bZoomControlsEnabled)
			drawZoomControls(canvas);
	}

	private void drawGraticule(Canvas canvas, int nColor) {
		double dStep = 30;
		while (dStep > 0.0001 && dStep / 360.0 * worldSize() > 200 * m_fDensity)
			dStep /= dStep > 1 ? 3 : 2;
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		m_paint.setColor(nColor);
		LatLng topLeft = fromScreen(0, 0), bottomRight = fromScreen(getWidth(), getHeight());
		for (double dLon = Math.floor(topLeft.longitude / dStep) * dStep; dLon <= bottomRight.longitude; dLon += dStep) {
			float x = toScreen(new LatLng(0, dLon)).x;
			canvas.drawLine(x, 0, x, getHeight(), m_paint);
		}
		for (double dLat = Math.floor(bottomRight.latitude / dStep) * dStep; dLat <= topLeft.latitude; dLat += dStep) {
			float y = toScreen(new LatLng(dLat, 0)).y;
			canvas.drawLine(0, y, getWidth(), y, m_paint);
		}
	}

	private void drawPolylines(Canvas canvas) {
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline polyline : m_map.getPolylines()) {
			List<LatLng> lstPoints = polyline.getPoints();
			if (lstPoints.size() < 2)
				continue;
			Path path = new Path();
			for (int i = 0; i < lstPoints.size(); i++) {
				PointF pt = toScreen(lstPoints.get(i));
				if (i == 0)
					path.moveTo(pt.x, pt.y);
				else
					path.lineTo(pt.x, pt.y);
			}
			m_paint.setColor(polyline.getColor());
			m_paint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, m_paint);
		}
	}

	/**
	 * The box a marker is drawn in: its icon (or a default pin) with the bottom centre on the position.
	 */
	private RectF markerRect(Marker marker) {
		PointF pt = toScreen(marker.getPosition());
		Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
		float fWidth = icon != null ? icon.getWidth() : 24 * m_fDensity;
		float fHeight = icon != null ? icon.getHeight() : 36 * m_fDensity;
		return new RectF(pt.x - fWidth / 2, pt.y - fHeight, pt.x + fWidth / 2, pt.y);
	}

	private void drawMarkers(Canvas canvas) {
		for (Marker marker : m_map.getMarkers()) {
			if (!marker.isVisible())
				continue;
			RectF rect = markerRect(marker);
			Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
			if (icon != null) {
				canvas.drawBitmap(icon, rect.left, rect.top, null);
				continue;
			}
			float fRadius = rect.width() / 2;
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(Color.rgb(234, 67, 53));
			Path pin = new Path();
			pin.moveTo(rect.centerX(), rect.bottom);
			pin.lineTo(rect.left + fRadius * 0.3f, rect.top + fRadius * 1.4f);
			pin.lineTo(rect.right - fRadius * 0.3f, rect.top + fRadius * 1.4f);
			pin.close();
			canvas.drawPath(pin, m_paint);
			canvas.drawCircle(rect.centerX(), rect.top + fRadius, fRadius, m_paint);
			m_paint.setColor(Color.rgb(120, 20, 15));
			canvas.drawCircle(rect.centerX(), rect.top + fRadius, fRadius / 3, m_paint);
		}
	}

	private void drawMyLocation(Canvas canvas) {
		Location location = m_map.getMyLocation();
		if (location == null)
			return;
		PointF pt = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.WHITE);
		canvas.drawCircle(pt.x, pt.y, 9 * m_fDensity, m_paint);
		m_paint.setColor(Color.rgb(66, 133, 244));
		canvas.drawCircle(pt.x, pt.y, 7 * m_fDensity, m_paint);
	}

	private RectF zoomButtonRect(boolean bZoomIn) {
		float fSize = 40 * m_fDensity;
		float fRight = getWidth() - 10 * m_fDensity;
		float fBottom = getHeight() - 10 * m_fDensity - (bZoomIn ? fSize + 2 : 0);
		return new RectF(fRight - fSize, fBottom - fSize, fRight, fBottom);
	}

	private void drawZoomControls(Canvas canvas) {
		for (boolean bZoomIn : new boolean[] { true, false }) {
			RectF rect = zoomButtonRect(bZoomIn);
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setColor(Color.argb(220, 255, 255, 255));
			canvas.drawRect(rect, m_paint);
			m_paint.setColor(Color.DKGRAY);
			m_paint.setStrokeWidth(3 * m_fDensity);
			canvas.drawLine(rect.left + rect.width() / 4, rect.centerY(), rect.right - rect.width() / 4, rect.centerY(), m_paint);
			if (bZoomIn)
				canvas.drawLine(rect.centerX(), rect.top + rect.height() / 4, rect.centerX(), rect.bottom - rect.height() / 4, m_paint);
		}
	}

	private void onTap(float x, float y) {
		if (m_map.getOptions().m_bZoomControlsEnabled) {
			if (zoomButtonRect(true).contains(x, y)) {
				m_map.setCamera(null, m_map.getZoom() + 1);
				return;
			}
			if (zoomButtonRect(false).contains(x, y)) {
				m_map.setCamera(null, m_map.getZoom() - 1);
				return;
			}
		}
		List<Marker> lstMarkers = m_map.getMarkers();
		float fSlop = 6 * m_fDensity;
		for (int i = lstMarkers.size() - 1; i >= 0; i--) {
			Marker marker = lstMarkers.get(i);
			if (!marker.isVisible())
				continue;
			RectF rect = markerRect(marker);
			rect.inset(-fSlop, -fSlop);
			if (rect.contains(x, y)) {
				m_map.onMarkerTapped(marker);
				return;
			}
		}
		m_map.onMapTapped(fromScreen(x, y));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int nSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = m_fLastX = event.getX();
			m_fDownY = m_fLastY = event.getY();
			m_bDragging = false;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!m_bDragging && (Math.abs(event.getX() - m_fDownX) > nSlop || Math.abs(event.getY() - m_fDownY) > nSlop))
				m_bDragging = true;
			if (m_bDragging) {
				m_map.setCamera(fromScreen(getWidth() / 2f - (event.getX() - m_fLastX), getHeight() / 2f - (event.getY() - m_fLastY)), m_map.getZoom());
				m_fLastX = event.getX();
				m_fLastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!m_bDragging) {
				onTap(event.getX(), event.getY());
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
