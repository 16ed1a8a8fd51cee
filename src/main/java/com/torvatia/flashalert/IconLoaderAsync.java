package com.torvatia.flashalert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean locked = false;
	private int startLimit = 0, endLimit = Integer.MAX_VALUE;

	public IconLoaderAsync(Context context) {
		packageManager = context.getPackageManager();
	}

	public void loadIcon(final int position, final ApplicationInfo appInfo, final OnIconLoadListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (IconLoaderAsync.this) {
					while (locked) {
						try {
							IconLoaderAsync.this.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (position < startLimit || position > endLimit)
						return;
				}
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
