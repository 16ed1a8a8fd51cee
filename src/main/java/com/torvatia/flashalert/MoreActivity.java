/*
 * Drives the "more" settings screen: an auto-start toggle saved as "auto_start", plus entries for
 * feedback, sharing, market rating, update checking and an about dialog. An update check goes
 * through MainConnect, whose callback wraps any result in an UpdateObject and posts it to
 * UIHandler. The handler then shows either an update dialog or an "already latest" toast. The
 * update dialog either starts CheckUpdateService with the download URL, or only shows the link
 * text when it is not a valid URL. What 2 messages hide the R.id.rec view.
 */
package com.torvatia.flashalert;

import and.update.connect.MainConnect;
import and.update.connect.UpdateMsg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvatia.flashalert.service.CheckUpdateService;
import com.torvatia.flashalert.ui.CheckPreference;
import com.torvatia.flashalert.ui.MorePreference;
import com.torvatia.flashalert.util.APNUtil;
import com.torvatia.flashalert.util.StringUtils;
import com.umeng.fb.UMFeedbackService;
import com.wfyrd.rsuhy.R;

import java.io.Serializable;

/**
 * 更多
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener, CheckPreference.CheckPreferenceChanged {

	private MorePreference feedbackPref, sharePref, ratePref, updatePref, aboutPref;
	private CheckPreference startPref;
	/**
	 * Created during construction on the UI thread, so it is bound to the main looper; whatever
	 * thread the update callback runs on, the dialog and toast work in handleMessage happens on
	 * the main thread.
	 */
	private UIHandler updateUIHandler = new UIHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);

		startPref = (CheckPreference) findViewById(R.id.start);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		startPref.initValue("开机自启动", sp.getBoolean("auto_start", true), this);
		
		feedbackPref = (MorePreference) findViewById(R.id.feedback);
		feedbackPref.initValue("意见反馈");
		feedbackPref.setOnClickListener(this);

		sharePref = (MorePreference) findViewById(R.id.share);
		sharePref.initValue("软件分享");
		sharePref.setOnClickListener(this);

		ratePref = (MorePreference) findViewById(R.id.rate);
		ratePref.initValue("软件评价");
		ratePref.setOnClickListener(this);

		updatePref = (MorePreference) findViewById(R.id.update);
		updatePref.initValue("检测更新");
		updatePref.setOnClickListener(this);

		aboutPref = (MorePreference) findViewById(R.id.about);
		aboutPref.initValue("关于我们");
		aboutPref.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.feedback:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.share:
			share();
			break;
		case R.id.rate: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		}
			break;
		case R.id.update:
			// true marks a check the user asked for: it is passed to APNUtil.isConnect, it skips
			// hiding R.id.rec, and it makes the handler show a toast when no update exists.
			checkUpdate(true);
			break;
		case R.id.about:
			showAboutAlert();
			break;
		default:
			break;
		}
	}

	private void share() {
		String name = getString(R.string.app_name);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享:" + name);
		intent.putExtra(Intent.EXTRA_TEXT, name
				+ "，能帮助您在黑暗中找到你的手机，不管来电或者是来信息都同样有效哦，建议你也一起使用！下载地址: http://downloads.example/apps/"
				+ "flashalert.apk");
		startActivity(Intent.createChooser(intent, "分享:" + name));
	}

	private void showAboutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("一款来电、来短信息时自动打开闪光灯提醒的工具，能在黑暗中快速找到你的手机。软件可以自由设置提醒事件，满足你不同的需要，并且能自由设置提醒的时段，有效节省电量！");
		builder.setNegativeButton("确定", null);
		builder.show();
	}

	/**
	 * Posts what 2, which makes the handler hide R.id.rec.
	 */
	private void checkRec() {
		updateUIHandler.sendEmptyMessage(2);
	}

	private void checkUpdate(final boolean forceUpdate) {
		if (!APNUtil.isConnect(this, forceUpdate)) {
			// Without a connection, a check the user did not ask for still hides R.id.rec; a check
			// the user asked for posts nothing.
			if (!forceUpdate) {
				checkRec();
			}
		} else {
			try {
				MainConnect.getInstance(this).update(this, new MainConnect.IUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus) {
						if (!forceUpdate) {
							checkRec();
						}
						UpdateMsg us = null;
						// Status 0 is the only case that reads the update details; any other
						// status leaves us null, which the handler treats as "no new version".
						switch (updateStatus) {
						case 0:
							us = MainConnect.getInstance(getParent()).getUpdateMsg();
							break;
						default:
							break;
						}

						UpdateObject uo = null;
						if (us != null) {
							uo = new UpdateObject(us.softVer, us.memo, us.softUrl);
						}

						Message msg = updateUIHandler.obtainMessage();
						msg.obj = uo;
						msg.what = 1;
						// arg1 encodes the flag for the handler: 0 means the user asked, 1 means
						// not.
						msg.arg1 = forceUpdate ? 0 : 1;
						msg.sendToTarget();
					}
				});
			} catch (Throwable e) {
				// Any failure while starting the check is only printed and no message is posted,
				// so the user sees no response.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the update dialog. When linkString passes validateUrl, a positive button downloads
	 * through CheckUpdateService; otherwise the raw link is shown in R.id.ud_link and only the
	 * close button exists.
	 */
	private void showUpdateAlert(String newVersion, String descString, final String linkString) {
		View view = LayoutInflater.from(this).inflate(R.layout.update_detected, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("有新版本:" + newVersion);
		alert.setView(view);

		TextView desc = (TextView) view.findViewById(R.id.ud_desc);
		final CheckBox noauto = (CheckBox) view.findViewById(R.id.ud_noauto);

		desc.setText(Html.fromHtml(descString));

		boolean isUrl = StringUtils.validateUrl(linkString);
		if (!isUrl) {
			TextView link = (TextView) view.findViewById(R.id.ud_link);
			link.setText(linkString);
		}

		alert.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences statusSp = PreferenceManager.getDefaultSharedPreferences(MoreActivity.this);
				SharedPreferences.Editor editor = statusSp.edit();
				// Ticking the checkbox records the current time in "lastATime"; leaving it
				// unticked resets the value to 0.
				editor.putLong("lastATime", noauto.isChecked() ? System.currentTimeMillis() : 0L);
				editor.commit();
			}
		});
		if (isUrl) {
			alert.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String storagePath = getExternalStoragePath();
					// The download needs mounted, writable external storage; otherwise a toast
					// explains this and no service starts.
					if (storagePath == null) {
						showToast("更新包需要保存至SD卡,请检查您的SD卡是否准备就绪!");
					} else {
						Intent intent = new Intent(MoreActivity.this, CheckUpdateService.class);
						intent.putExtra("url", linkString);
						// The service's "auto" extra is the inverse of the checkbox: unticked
						// sends true.
						intent.putExtra("auto", !noauto.isChecked());
						startService(intent);
					}
				}
			});
		}
		alert.show();
	}

	/** 获得sd卡路径 */
	public static String getExternalStoragePath() {
		// Returns the storage root path only when the state is MEDIA_MOUNTED and the directory is
		// writable, otherwise null.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite())
			return Environment.getExternalStorageDirectory().getPath();
		return null;
	}
	
	@Override
	public void changed(int id, boolean checked) {
		switch (id) {
		case R.id.start: {
			// Stored synchronously under the same "auto_start" key that onCreate reads, with true
			// as the default there.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_start", checked).commit();
		}
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			boolean isUpdate = true;
			switch (msg.what) {
			case 1: {
				try {
					// arg1 == 0 means the user asked, see checkUpdate().
					boolean forceUpdate = msg.arg1 == 0;
					UpdateObject us = (UpdateObject) msg.obj;
					// A null obj means no new version. A toast is shown only for a check the user
					// asked for, so background checks stay silent.
					if (us == null)
						isUpdate = false;
					if (isUpdate) {
						// The memo marks line breaks as "(br/)"; these become "<br/>" for
						// Html.fromHtml, so "a(br/)b" shows as two lines.
						showUpdateAlert(us.softVer, us.memo.replace("(br/)", "<br/>"), us.softUrl);
					} else if (forceUpdate) {
						showToast("您安装的" + getString(R.string.app_name) + "已是最新版本！");
					}
				} catch (Exception e) {
				}
			}
				break;
			case 2: {
				findViewById(R.id.rec).setVisibility(View.GONE);
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Carries the version, memo text and download URL from UpdateMsg to the handler through
	 * Message.obj.
	 */
	class UpdateObject implements Serializable {
		private static final long serialVersionUID = -6458709911526607468L;
		private String softVer, memo, softUrl;

		public UpdateObject(String softVer, String memo, String softUrl) {
			this.softVer = softVer;
			this.memo = memo;
			this.softUrl = softUrl;
		}
	}
}
