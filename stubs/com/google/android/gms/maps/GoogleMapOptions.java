// Stand-in for com.google.android.gms.maps.GoogleMapOptions (the settings a map fragment is made with; Parcelable, as it travels in the fragment arguments) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on this plain map: it keeps markers, lines and camera and draws them on a web-mercator
// graticule (no tiles are fetched).
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
	int m_nMapType = GoogleMap.MAP_TYPE_NORMAL;
	boolean m_bCompassEnabled = true;
	boolean m_bZoomControlsEnabled = true;
	boolean m_bRotateGesturesEnabled = true;
	boolean m_bTiltGesturesEnabled = true;
	boolean m_bUseViewLifecycleInFragment = false;

	public GoogleMapOptions() {
	}

	public GoogleMapOptions mapType(int mapType) {
		m_nMapType = mapType;
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		m_bCompassEnabled = enabled;
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		m_bZoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		m_bRotateGesturesEnabled = enabled;
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		m_bTiltGesturesEnabled = enabled;
		return this;
	}

	public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
		m_bUseViewLifecycleInFragment = useViewLifecycleInFragment;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(m_nMapType);
		out.writeInt(m_bCompassEnabled ? 1 : 0);
		out.writeInt(m_bZoomControlsEnabled ? 1 : 0);
		out.writeInt(m_bRotateGesturesEnabled ? 1 : 0);
		out.writeInt(m_bTiltGesturesEnabled ? 1 : 0);
		out.writeInt(m_bUseViewLifecycleInFragment ? 1 : 0);
	}

	public static final Parcelable.Creator<GoogleMapOptions> CREATOR = new Parcelable.Creator<GoogleMapOptions>() {
		@Override
		public GoogleMapOptions createFromParcel(Parcel in) {
			GoogleMapOptions options = new GoogleMapOptions();
			options.m_nMapType = in.readInt();
			options.m_bCompassEnabled = in.readInt() != 0;
			options.m_bZoomControlsEnabled = in.readInt() != 0;
			options.m_bRotateGesturesEnabled = in.readInt() != 0;
			options.m_bTiltGesturesEnabled = in.readInt() != 0;
			options.m_bUseViewLifecycleInFragment = in.readInt() != 0;
			return options;
		}

		@Override
		public GoogleMapOptions[] newArray(int size) {
			return new GoogleMapOptions[size];
		}
	};
}
