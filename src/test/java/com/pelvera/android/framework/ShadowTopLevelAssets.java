package com.pelvera.android.framework;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix, not part of the program: Robolectric's asset manager lists the root of the assets
 * ({@code list("")}) as every file below it with its path ("app_demo/license.ini"), where Android
 * lists the top-level names ("app_demo"), as CreateAppFromAssetsAsyncTask expects. This shadow
 * gives the root listing the Android form; every other listing is Robolectric's own.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowTopLevelAssets extends ShadowArscAssetManager14 {

	@Implementation(minSdk = 34)
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] lst = ShadowArscAssetManager14.nativeList(ptr, path);
		if (lst == null || (path != null && path.length() != 0))
			return lst;
		Set<String> names = new LinkedHashSet<String>();
		for (String s : lst) {
			int n = s.indexOf('/');
			names.add(n > 0 ? s.substring(0, n) : s);
		}
		return names.toArray(new String[0]);
	}
}
