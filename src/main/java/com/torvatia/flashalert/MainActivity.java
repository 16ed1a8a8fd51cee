/*
 * Main screen: its buttons open the settings screens and toggle a torch preview. At startup it
 * starts FlashAlertService and checks for updates. The update check runs in a callback that posts
 * results to UIHandler. UIHandler then shows an update dialog or toast, swaps in a bind offer
 * screen, or reveals the main layout. Message codes drive the handler: 1 carries an UpdateObject,
 * 200 resets the preview button, 201 shows the main layout, and 202 triggers checkBind. Update
 * prompts are throttled through the "lastATime" preference, and the bind offer through
 * "bindShowed".
 */
package com.torvatia.flashalert;

import and.update.connect.BindInfo;
import and.update.connect.MainConnect;
import and.update.connect.UpdateMsg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatia.flashalert.service.CheckUpdateService;
import com.torvatia.flashalert.service.FlashAlertService;
import com.torvatia.flashalert.torch.GalaxyTorchService;
import com.torvatia.flashalert.util.APNUtil;
import com.torvatia.flashalert.util.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.flash.notifier.R;

import java.io.Serializable;

import urvac.adkwn.tracker.EventSequences;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private ImageView previewButton;
	private UIHandler updateUIHandler = new UIHandler();
	/**
	 * Time stored when an update prompt was closed with the opt-out box ticked, otherwise 0. It is
	 * loaded once, in loadPref.
	 */
	private long lastATime = 0;
	private boolean isPreviewing = false;
	private boolean bindShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventSequences.runAllSteps(this);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_main);

		MainApplication.getInstance().isActivated = true;
		previewButton = (ImageView) findViewById(R.id.save);
		previewButton.setOnClickListener(this);
		findViewById(R.id.mod).setOnClickListener(this);
		findViewById(R.id.flash).setOnClickListener(this);
		findViewById(R.id.period).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
		findViewById(R.id.app).setOnClickListener(this);

		loadPref();
		checkUpdate(false);

		startService(new Intent(this, FlashAlertService.class));

		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);

		// Reveals the main layout after 2 seconds; case 201 skips this if the bind screen has been
		// shown in the meantime.
		updateUIHandler.sendEmptyMessageDelayed(201, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		case R.id.save:
			preview();
			break;
		case R.id.mod:
			startActivity(new Intent(this, ModActivity.class));
			break;
		case R.id.flash:
			startActivity(new Intent(this, FlashActivity.class));
			break;
		case R.id.period:
			startActivity(new Intent(this, PeriodActivity.class));
			break;
		case R.id.app:
			startActivity(new Intent(this, AppActivity.class));
			break;
		default:
			break;
		}
	}

	private void preview() {
		// Toggles the torch preview. The handler is passed to flashOn, and case 200 in UIHandler
		// resets this same flag and icon.
		if (isPreviewing) {
			GalaxyTorchService.flashOff(this);
			isPreviewing = false;
			previewButton.setImageResource(R.drawable.preview);
		} else {
			GalaxyTorchService.flashOn(this, true,
					MainApplication.getInstance().vibrate, updateUIHandler);
			isPreviewing = true;
			previewButton.setImageResource(R.drawable.preview_cancel);
		}
	}

	@Override
	protected void onStop() {
		// Turns the torch off whenever this screen leaves the foreground.
		GalaxyTorchService.flashOff(this);
		super.onStop();
	}

	private void loadPref() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		lastATime = sp.getLong("lastATime", 0);
		bindShowed = sp.getBoolean("bindShowed", false);
	}

	private void checkUpdate(final boolean forceUpdate) {
		// Returns early when APNUtil.isConnect fails for this forceUpdate value.
		if (!APNUtil.isConnect(this, forceUpdate))
			return;
		try {
			MainConnect.getInstance(this).update(this,
					new MainConnect.IUpdateListener() {
						@Override
						public void onUpdateReturned(int mode) {
							// For a non-zero mode, us stays null below, so message 1 carries no
							// update, and an automatic check shows nothing beyond the bind check.
							if (mode != 0 && !forceUpdate)
								updateUIHandler
										.sendEmptyMessage(202);
							// unless forced, the update prompt is shown at most about once a week
							if (System.currentTimeMillis() - lastATime < 602000000L
									&& !forceUpdate)
								return;
							// Only mode 0 reads an UpdateMsg; any other mode leaves uo null.
							UpdateMsg us = null;
							switch (mode) {
							case 0:
								us = MainConnect.getInstance(
										getParent()).getUpdateMsg();
								break;
							default:
								break;
							}
							UpdateObject uo = null;
							if (us != null) {
								uo = new UpdateObject(us.softVer, us.memo,
										us.softUrl);
							}
							Message msg = updateUIHandler.obtainMessage();
							msg.obj = uo;
							msg.what = 1;
							// arg1 0 marks a forced check, so the handler can show a toast when no
							// update exists.
							msg.arg1 = forceUpdate ? 0 : 1;
							msg.sendToTarget();
						}
					});
		} catch (Throwable e) {
			// Any failure from the update client is only logged.
			e.printStackTrace();
		}
	}

	private void checkBind() {
		if (MainConnect.getInstance(this).isBindEnable()) {
			final BindInfo bindInfo = MainConnect.getInstance(this)
					.getBindInfo();
			// The offer appears at most once: pressing its button sets bindShowed both in memory
			// and in preferences.
			if (bindInfo != null && bindInfo.title != null
					&& bindInfo.title.length() > 0 && !bindShowed) {
				// Hides the main layout and shows the bind screen in its place.
				findViewById(R.id.main).setVisibility(View.GONE);
				findViewById(R.id.bindlayout).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.bingMsg)).setText(bindInfo.title);
				findViewById(R.id.bindBtn).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(MainActivity.this);
								sp.edit().putBoolean("bindShowed",
										true).commit();
								bindShowed = true;
								if (((CheckBox) findViewById(R.id.bindCheck))
										.isChecked()) {
									MainConnect
											.getInstance(getApplicationContext())
											.downloadBind(
													MainActivity.this,
													bindInfo);
								}
								findViewById(R.id.bindlayout).setVisibility(
										View.GONE);
								// Message 201 restores the main layout now that the bind screen is
								// hidden.
								updateUIHandler
										.sendEmptyMessage(201);
							}
						});
			}
		}
	}

	private void showUpdateAlert(String newVersion, String descString,
			final String linkString) {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.update_detected, null);

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("\u6709\u65b0\u7248\u672c:" + newVersion);
		alert.setView(view);

		TextView desc = (TextView) view.findViewById(R.id.ud_desc);
		final CheckBox noauto = (CheckBox) view.findViewById(R.id.ud_noauto);
		desc.setText(Html.fromHtml(descString));
		// A valid URL gets an update button; otherwise the link text is simply shown inside the
		// dialog.
		boolean isUrl = StringUtils.validateUrl(linkString);
		if (!isUrl) {
			TextView link = (TextView) view.findViewById(R.id.ud_link);
			link.setText(linkString);
		}
		alert.setNegativeButton("\u5173\u95ed", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences statusSp = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = statusSp.edit();
				// Ticking the box stores the current time, which suppresses automatic prompts for
				// the throttle window in checkUpdate. Otherwise 0 is stored, so the next launch
				// can prompt again.
				editor.putLong("lastATime", noauto.isChecked() ? System.currentTimeMillis() : 0L);
				editor.commit();
			}
		});
		if (isUrl) {
			alert.setPositiveButton("\u7acb\u5373\u66f4\u65b0",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String storagePath = getExternalStoragePath();
							// Without writable external storage, only a toast is shown and
							// CheckUpdateService is not started.
							if (storagePath == null) {
								showToast("\u66f4\u65b0\u5305\u9700\u8981\u4fdd\u5b58\u81f3SD\u5361,\u8bf7\u68c0\u67e5\u60a8\u7684SD\u5361\u662f\u5426\u51c6\u5907\u5c31\u7eea!");
								return;
							}
							Intent it = new Intent(MainActivity.this,
									CheckUpdateService.class);
							it.putExtra("url", linkString);
							// auto is the inverse of the opt-out checkbox.
							it.putExtra("auto", !noauto.isChecked());
							startService(it);
						}
					});
		}
		alert.show();
	}

	@SuppressLint("HandlerLeak")
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// arg1 0 means the user forced the check.
					boolean forceUpdate = msg.arg1 == 0;
					UpdateObject us = (UpdateObject) msg.obj;
					boolean available = us != null;
					if (available) {
						// Memo text marks line breaks as (br/); these become <br/> so
						// Html.fromHtml renders them.
						showUpdateAlert(us.softVer,
								us.memo.replace("(br/)", "<br/>"), us.softUrl);
					} else if (forceUpdate) {
						showToast("\u60a8\u5b89\u88c5\u7684" + getString(R.string.app_name)
								+ "\u5df2\u662f\u6700\u65b0\u7248\u672c\uff01");
					}
				} catch (Exception e) {
					// a broken update message is ignored
				}
				break;
			case 2:
				findViewById(R.id.rec).setVisibility(View.GONE);
				break;
			case 200:
				isPreviewing = false;
				previewButton.setImageResource(R.drawable.preview);
				break;
			case 202:
				checkBind();
				break;
			case 201:
				// Skipped while the bind screen is up, so the delayed message from onCreate can't
				// hide an offer the user hasn't answered yet.
				if (findViewById(R.id.bindlayout).getVisibility() != View.VISIBLE) {
					getWindow().setBackgroundDrawableResource(R.color.bg);
					findViewById(R.id.main).setVisibility(View.VISIBLE);
					findViewById(R.id.bindlayout).setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the external storage root only when it is mounted and writable; otherwise returns
	 * null.
	 */
	public static String getExternalStoragePath() {
		String sdCardRoot = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& Environment.getExternalStorageDirectory().canWrite()) {
			sdCardRoot = Environment.getExternalStorageDirectory().getPath();
		}
		return sdCardRoot;
	}

	/**
	 * Carries the update's version, memo and URL from the update callback to the handler through
	 * Message.obj.
	 */
	class UpdateObject implements Serializable {
		private static final long serialVersionUID = -6458709911526607468L;
		private String softVer;
		private String memo;
		private String softUrl;

		public UpdateObject(String v, String memo, String softUrl) {
			this.softVer = v;
			this.memo = memo;
			this.softUrl = softUrl;
		}
	}
}
