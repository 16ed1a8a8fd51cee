/*
 * Stand-in for the update server's SDK: a small working replacement that reads the server's
 * answer, a properties file (version, memo, url, and optionally bind.title and bind.url), from the
 * address in the system property update.url.
 */
package and.update.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class MainConnect {

	public interface IUpdateListener {
		public void onUpdateReturned(int mode);
	}

	private static final MainConnect instance = new MainConnect();
	private UpdateMsg updateMsg;
	private BindInfo bindInfo;

	public static MainConnect getInstance(Context context) {
		return instance;
	}

	/**
	 * Reads the answer off the main thread, then calls onUpdateReturned(0) when the served version
	 * is newer than the installed one, 1 when it is not, 2 when nothing could be read.
	 */
	public void update(final Context context, final IUpdateListener listener) {
		new Thread() {
			@Override
			public void run() {
				int mode;
				try (InputStream in = new URL(System.getProperty("update.url")).openStream()) {
					Properties answer = new Properties();
					answer.load(new InputStreamReader(in, "UTF-8"));
					UpdateMsg msg = new UpdateMsg();
					msg.softVer = answer.getProperty("version");
					msg.memo = answer.getProperty("memo", "");
					msg.softUrl = answer.getProperty("url", "");
					BindInfo bind = new BindInfo();
					bind.title = answer.getProperty("bind.title");
					bind.url = answer.getProperty("bind.url");
					updateMsg = msg;
					bindInfo = bind.title == null ? null : bind;
					String installed = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionName;
					mode = isNewer(msg.softVer, installed) ? 0 : 1;
				} catch (Exception e) {
					mode = 2;
				}
				listener.onUpdateReturned(mode);
			}
		}.start();
	}

	private static boolean isNewer(String served, String installed) {
		String[] a = served.trim().split("\\."), b = installed.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	public UpdateMsg getUpdateMsg() {
		return updateMsg;
	}

	public boolean isBindEnable() {
		return bindInfo != null;
	}

	public BindInfo getBindInfo() {
		return bindInfo;
	}

	/** Hands the bound app's address on to be downloaded. */
	public void downloadBind(Activity activity, BindInfo bind) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bind.url)));
	}
}
