package com.pelvera.android.framework;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix, not part of the program: Robolectric's asset manager lists a folder of the assets
 * ({@code list("")}, {@code list("app_demo")}) as every file below it with its path
 * ("app_demo/license.ini", "files/a.txt"), where Android lists the names in the folder itself
 * ("app_demo", "files"), as CreateAppFromAssetsAsyncTask expects. This shadow gives every listing
 * the Android form.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowTopLevelAssets extends ShadowArscAssetManager14 {

	@Implementation(minSdk = 34)
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] lst = ShadowArscAssetManager14.nativeList(ptr, path);
		if (lst == null)
			return lst;
		Set<String> names = new LinkedHashSet<String>();
		for (String s : lst) {
			int n = s.indexOf('/');
			names.add(n > 0 ? s.substring(0, n) : s);
		}
		return names.toArray(new String[0]);
	}
}
