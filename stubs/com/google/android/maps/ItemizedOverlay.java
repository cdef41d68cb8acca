// Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on, which no package registry
// serves. It draws one marker per item (the default marker, or a filled circle when there is none) and turns a
// tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private static final int DEFAULT_MARKER_SIZE = 32;

	private final Drawable m_defaultMarker;
	private final ArrayList<Item> m_lstItems = new ArrayList<Item>();
	private int m_nLastFocusedIndex = -1;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ItemizedOverlay(Drawable defaultMarker) {
		m_defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through size() and createItem(), after the subclass changed them.
	 */
	protected final void populate() {
		synchronized (m_lstItems) {
			m_lstItems.clear();
			int nCount = size();
			for (int i = 0; i < nCount; i++)
				m_lstItems.add(createItem(i));
		}
		if (m_nLastFocusedIndex >= m_lstItems.size())
			m_nLastFocusedIndex = -1;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		m_nLastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * Called when the marker of the item at index is tapped. Returns true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Puts the drawable's bounds around its centre, so it is drawn centred on the item's point.
	 */
	protected static Drawable boundCenter(Drawable balloon) {
		if (balloon != null) {
			int nWidth = markerWidth(balloon), nHeight = markerHeight(balloon);
			balloon.setBounds(-nWidth / 2, -nHeight / 2, nWidth - nWidth / 2, nHeight - nHeight / 2);
		}
		return balloon;
	}

	private static int markerWidth(Drawable d) {
		return d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : DEFAULT_MARKER_SIZE;
	}

	private static int markerHeight(Drawable d) {
		return d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : DEFAULT_MARKER_SIZE;
	}

	/**
	 * The marker bounds of a point drawn at (x, y).
	 */
	private Rect getMarkerRect(int x, int y) {
		Rect rect;
		if (m_defaultMarker != null && !m_defaultMarker.getBounds().isEmpty())
			rect = new Rect(m_defaultMarker.getBounds());
		else
			rect = new Rect(-DEFAULT_MARKER_SIZE / 2, -DEFAULT_MARKER_SIZE / 2, DEFAULT_MARKER_SIZE / 2, DEFAULT_MARKER_SIZE / 2);
		rect.offset(x, y);
		return rect;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		ArrayList<Item> lstItems;
		synchronized (m_lstItems) {
			lstItems = new ArrayList<Item>(m_lstItems);
		}
		Point pt = new Point();
		for (int i = 0; i < lstItems.size(); i++) {
			Item item = lstItems.get(i);
			if (item == null || item.getPoint() == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), pt);
			if (m_defaultMarker != null) {
				Rect old = new Rect(m_defaultMarker.getBounds());
				m_defaultMarker.setBounds(getMarkerRect(pt.x, pt.y));
				m_defaultMarker.draw(canvas);
				m_defaultMarker.setBounds(old);
			} else {
				m_paint.setStyle(Paint.Style.FILL);
				m_paint.setColor(i == m_nLastFocusedIndex ? Color.rgb(255, 140, 0) : Color.RED);
				canvas.drawCircle(pt.x, pt.y, DEFAULT_MARKER_SIZE / 4f, m_paint);
				m_paint.setStyle(Paint.Style.STROKE);
				m_paint.setColor(Color.WHITE);
				canvas.drawCircle(pt.x, pt.y, DEFAULT_MARKER_SIZE / 4f, m_paint);
			}
		}
	}

	/**
	 * Hit-tests the markers from the top one down and hands a hit to onTap(index).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		ArrayList<Item> lstItems;
		synchronized (m_lstItems) {
			lstItems = new ArrayList<Item>(m_lstItems);
		}
		Point ptTap = new Point();
		mapView.getProjection().toPixels(p, ptTap);
		Point pt = new Point();
		for (int i = lstItems.size() - 1; i >= 0; i--) {
			Item item = lstItems.get(i);
			if (item == null || item.getPoint() == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), pt);
			Rect rect = getMarkerRect(pt.x, pt.y);
			rect.inset(-8, -8);
			if (rect.contains(ptTap.x, ptTap.y)) {
				m_nLastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}
}
