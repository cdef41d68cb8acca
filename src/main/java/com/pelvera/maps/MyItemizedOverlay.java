/*
 * Marker overlay whose items live in m_overlays. addOverlay and clearOverlay call populate() after
 * each change so the overlay rebuilds its items through size() and createItem(). Tapping an item's
 * balloon shows that item's snippet as a long toast.
 */
package com.pelvera.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	  
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	  
	private Context mContext = null;
	  
	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenter(defaultMarker), mapView);
		mContext = mapView.getContext();
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}
	  
	public void clearOverlay() {
		m_overlays.clear();
		// The focused index is reset before repopulating so no focus points at a removed item.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// An out-of-range index gives null instead of throwing.
		return (m_overlays != null && m_overlays.size() > i) ? m_overlays
				.get(i) : null;
	}

	public int size() {
		return (m_overlays == null) ? 0 : m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index) {
		if (m_overlays != null && m_overlays.size() > index)
			Toast.makeText(mContext, m_overlays.get(index).getSnippet(), Toast.LENGTH_LONG).show();
		return true;
	}

}
