package xone.localization.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * Picks the file names an app definition is read from: the encrypted variant of a file, and the
 * translated variant for the device language.
 */
public class XoneFileManager {

	/** Suffix of the encrypted variant of an app file, e.g. "mappings.xml.sec". */
	public static final String CRYPTO_FILE_EXTENSION = ".sec";

	private XoneFileManager() {
	}

	/**
	 * "appwizard.xml" becomes "appwizard.xml.sec" when IsCryptoFile is set. Without the flag the
	 * name is returned unchanged.
	 */
	public static String getCryptoFormatFile(String FileName, boolean IsCryptoFile) {
		if (!IsCryptoFile || TextUtils.isEmpty(FileName))
			return FileName;
		return FileName + CRYPTO_FILE_EXTENSION;
	}

	/**
	 * With UseTranslation set, a translated copy of the file in a language folder beside it wins:
	 * for "/x/app_demo/mappings.xml" on a device in es_ES, "/x/app_demo/es_ES/mappings.xml" is
	 * tried first, then "/x/app_demo/es/mappings.xml". When neither exists, or translation is
	 * off, the path is returned unchanged, so callers always get a name to open.
	 */
	public static String getLocaleFileName(Context context, String FilePath, boolean UseTranslation) {
		if (!UseTranslation || TextUtils.isEmpty(FilePath))
			return FilePath;

		Locale locale = getLocale(context);
		if (locale == null || TextUtils.isEmpty(locale.getLanguage()))
			return FilePath;

		File file = new File(FilePath);
		String sParent = file.getParent();
		String sName = file.getName();

		String sCountry = locale.getCountry();
		if (!TextUtils.isEmpty(sCountry)) {
			File fLocale = new File(sParent, locale.getLanguage() + "_" + sCountry + File.separator + sName);
			if (fLocale.isFile())
				return fLocale.getAbsolutePath();
		}

		File fLanguage = new File(sParent, locale.getLanguage() + File.separator + sName);
		if (fLanguage.isFile())
			return fLanguage.getAbsolutePath();

		return FilePath;
	}

	/**
	 * The language of the context's configuration, else the JVM default.
	 */
	@SuppressWarnings("deprecation")
	private static Locale getLocale(Context context) {
		try {
			if (context != null && context.getResources() != null) {
				Configuration config = context.getResources().getConfiguration();
				if (config != null && config.locale != null)
					return config.locale;
			}
		} catch (Exception e) {
			// A context without resources falls back to the default locale.
		}
		return Locale.getDefault();
	}
}
