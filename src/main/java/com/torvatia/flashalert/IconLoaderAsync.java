/*
 * Queues icon loads for list rows on one background thread and hands each icon to the listener on
 * the main thread. A shared lock flag and a row window, both guarded by this object's monitor,
 * gate every load. Callers lock while the list scrolls, set the window to the visible rows, then
 * unlock. A waiting task then wakes, and a task whose position lies outside the window is dropped
 * without calling the listener.
 */
package com.torvatia.flashalert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads app icons on a background thread and hands each to the listener on the main thread.
 * While locked (the list is scrolling) the loads wait; once unlocked, only the rows inside the
 * load limit are loaded.
 */
public class IconLoaderAsync {

	public interface OnIconLoadListener {
		public void onIconLoad(Drawable drawable, String packageName);
	}

	private final PackageManager packageManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** One loading thread, which ends when idle, so that a closed list leaves none behind. */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private boolean locked = false;
	/**
	 * The defaults let every row with a non-negative position load.
	 */
	private int startLimit = 0, endLimit = Integer.MAX_VALUE;

	public IconLoaderAsync(Context context) {
		packageManager = context.getPackageManager();
		executor.allowCoreThreadTimeOut(true);
	}

	public void loadIcon(final int position, final ApplicationInfo appInfo, final OnIconLoadListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Only one task can wait here, since the pool has a single thread; the rest stay
				// queued in order.
				synchronized (IconLoaderAsync.this) {
					while (locked) {
						try {
							IconLoaderAsync.this.wait();
						} catch (InterruptedException e) {
							// An interrupted wait drops this row's load.
							return;
						}
					}
					// The window is inclusive: with 10..20, rows 10 and 20 load and row 25 is
					// skipped, never retried.
					if (position < startLimit || position > endLimit)
						return;
				}
				// The icon is loaded outside the monitor, so lock and setLoadLimit are not held up
				// by a slow load.
				final Drawable icon = appInfo.loadIcon(packageManager);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onIconLoad(icon, appInfo.packageName);
					}
				});
			}
		});
	}

	public synchronized void lock() {
		locked = true;
	}

	public synchronized void unlock() {
		locked = false;
		notifyAll();
	}

	public synchronized void setLoadLimit(int start, int end) {
		startLimit = start;
		endLimit = end;
	}
}
