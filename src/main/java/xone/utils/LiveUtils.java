package xone.utils;

import android.content.Context;

import com.pelvera.android.utils.CustomLog;

/**
 * Helpers for running inside the Live host, which embeds this framework in its own package.
 */
public class LiveUtils {

	private static final String TAG = "XOneLive";

	/** A class of the Live host's services library; it is present only when embedded. */
	private static final String LIVE_SERVICES_CLASS = "com.pelvera.live.services.XOneLiveServicesApplication";

	private LiveUtils() {
	}

	/**
	 * True when the Live host's services library is on the context's class path, i.e. the
	 * framework runs embedded in the host package rather than as its own app.
	 */
	public static boolean isXOneLiveEmbedded(Context context) {
		ClassLoader loader = null;
		if (context != null)
			loader = context.getClassLoader();
		if (loader == null)
			loader = LiveUtils.class.getClassLoader();

		try {
			Class.forName(LIVE_SERVICES_CLASS, false, loader);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	public static void DebugLog(String Message) {
		CustomLog.v(TAG, Message);
	}
}
