// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (marker images) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/**
	 * The image of the file at the absolute path.
	 */
	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor(BitmapFactory.decodeFile(absolutePath));
	}
}
