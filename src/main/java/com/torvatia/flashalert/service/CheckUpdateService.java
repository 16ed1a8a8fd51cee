/*
 * Runs on IntentService's worker thread, one intent at a time. It streams the download into a file
 * named after the url, then either starts the installer or posts a toast with the path. A failed
 * download reports through tell and stops before the installer step.
 */
package com.torvatia.flashalert.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the intent's "url" into the external storage directory; with "auto" it then opens the
 * package installer on the file, else it tells where the file is.
 */
public class CheckUpdateService extends IntentService {

	public CheckUpdateService() {
		super("CheckUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		String name = Uri.parse(url).getLastPathSegment();
		File file = new File(Environment.getExternalStorageDirectory(), name == null ? "update.apk" : name);
		// Try-with-resources closes both streams on every exit, including the failure path.
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			tell("更新包下载失败，请稍后再试！");
			return;
		}
		if (intent.getBooleanExtra("auto", true)) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// A service has no activity task of its own, so the installer needs a new task.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} else {
			tell("更新包已下载至: " + file.getPath());
		}
	}

	private void tell(final String text) {
		// Toasts are posted to the main looper because this worker thread has no looper of its
		// own.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
