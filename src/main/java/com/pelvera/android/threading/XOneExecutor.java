package com.pelvera.android.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Executors shared by the screens. The tab focus executor runs one task at a time, in the order
 * given, so a tab's onlostfocus node always ends before the next tab's onfocus node starts.
 */
public class XOneExecutor {

	private static ExecutorService mTabFocusExecutor = null;

	public static synchronized Executor getTabFocusExecutor() {
		if (mTabFocusExecutor == null || mTabFocusExecutor.isShutdown()) {
			mTabFocusExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "XOneTabFocusThread");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return mTabFocusExecutor;
	}
}
