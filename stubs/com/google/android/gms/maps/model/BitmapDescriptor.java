// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (a marker image) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap m_bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		m_bitmap = bitmap;
	}

	/**
	 * The image, or null when it could not be read (the map then draws its default marker).
	 */
	public Bitmap getBitmap() {
		return m_bitmap;
	}
}
