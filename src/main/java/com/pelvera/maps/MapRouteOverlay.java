package com.pelvera.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One piece of a route drawn on a v1 map. Mode 1 marks the start point, 2 draws the segment from the first to the
 * second point, and 3 draws the segment and marks its end point. XoneDrawPath adds one overlay per segment and
 * removes them all by type.
 */
public class MapRouteOverlay extends Overlay {
	private static final int MODE_START = 1;
	private static final int MODE_PATH = 2;
	private static final int MODE_END = 3;

	private static final int RADIUS = 6;

	private final GeoPoint m_gp1;
	private final GeoPoint m_gp2;
	private final int m_nMode;
	private final int m_nDefaultColor;

	public MapRouteOverlay(GeoPoint gp1, GeoPoint gp2, int mode, int defaultColor) {
		m_gp1 = gp1;
		m_gp2 = gp2;
		m_nMode = mode;
		m_nDefaultColor = defaultColor;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// Routes have no shadow; only the normal pass draws.
		if (shadow || m_gp1 == null)
			return false;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(m_nDefaultColor);
		Point point1 = new Point();
		mapView.getProjection().toPixels(m_gp1, point1);

		if (m_nMode == MODE_START) {
			canvas.drawOval(new RectF(point1.x - RADIUS, point1.y - RADIUS, point1.x + RADIUS, point1.y + RADIUS), paint);
		} else if (m_gp2 != null && (m_nMode == MODE_PATH || m_nMode == MODE_END)) {
			Point point2 = new Point();
			mapView.getProjection().toPixels(m_gp2, point2);
			paint.setStrokeWidth(5);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// Half transparent, so the map below the route stays readable.
			paint.setAlpha(120);
			canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
			if (m_nMode == MODE_END) {
				paint.setAlpha(255);
				canvas.drawOval(new RectF(point2.x - RADIUS, point2.y - RADIUS, point2.x + RADIUS, point2.y + RADIUS), paint);
			}
		}
		return false;
	}
}
