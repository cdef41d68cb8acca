// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps. The Play services app can't run here, and
// the one served play-services-maps (19.0.0) no longer fits the code, so this fragment shows a plain view (MapCanvasView) that draws the GoogleMap's camera,
// lines, markers and device position on a web-mercator graticule (no tiles are fetched), pans on drag, zooms with
// +/- controls and hands taps to the marker click and map click listeners.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private static final String MAP_OPTIONS = "MapOptions";

	private GoogleMap m_map;

	public SupportMapFragment() {
	}

	/**
	 * A frame holding the map view; the map is made with the GoogleMapOptions of the arguments ("MapOptions").
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (m_map == null) {
			GoogleMapOptions options = null;
			Bundle arguments = getArguments();
			if (arguments != null) {
				arguments.setClassLoader(GoogleMapOptions.class.getClassLoader());
				options = arguments.getParcelable(MAP_OPTIONS);
			}
			m_map = new GoogleMap(inflater.getContext(), options);
		}
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.addView(new MapCanvasView(inflater.getContext(), m_map),
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return frame;
	}

	/**
	 * The map, once the fragment's view has been made; null before.
	 */
	public final GoogleMap getMap() {
		return m_map;
	}
}
