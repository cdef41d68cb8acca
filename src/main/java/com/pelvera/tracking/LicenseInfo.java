package com.pelvera.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

public class LicenseInfo {
	private String sDeviceId;
	private String sLicenseNumber;
	
	private int nMid;
	private int nDbId;

	/**
	 * An empty number throws NullPointerException and a length other than 24 throws
	 * IllegalArgumentException.
	 */
	public LicenseInfo(final Context mContext, final String sLicenseNumber_) {
		if (TextUtils.isEmpty(sLicenseNumber_)) {
			throw new NullPointerException("sLicenseNumber == null");
		}
		
		if (sLicenseNumber_.length() != 24) {
			throw new IllegalArgumentException("sLicenseNumber.length() != 24");
		}

		this.sDeviceId = Utils.getDeviceID(mContext);
		this.sLicenseNumber = sLicenseNumber_;

		final int nMidStart = 18;
		final int nMidEnd = 22;		
		// Characters 18 to 21 give mid and 22 to 23 give dbId, so an ending of "012305" yields mid
		// 123 and dbId 5. Non-digits there throw NumberFormatException.
		this.nMid = Integer.parseInt(sLicenseNumber.substring(nMidStart, nMidEnd));

		final int nDbIdStart = 22;
		final int nDbIdEnd = 24;
		this.nDbId = Integer.parseInt(sLicenseNumber.substring(nDbIdStart, nDbIdEnd));
	}

	public int getDbId() {
		return nDbId;
	}

	public int getMid() {
		return nMid;
	}

	public String getLicenseNumber() {
		return sLicenseNumber;
	}
	
	public Object getDeviceId() {
		return sDeviceId;
	}
}
