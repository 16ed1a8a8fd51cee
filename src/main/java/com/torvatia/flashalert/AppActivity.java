/*
 * Lists the installed apps other than this one, each with a checkbox, and stores the user's
 * choices in the default SharedPreferences. An AsyncTask builds one AppInfo per package off the UI
 * thread and publishes each item to the adapter while a percentage label updates. When loading
 * finishes, the list is sorted and every checked flag is worked out. Selection follows
 * MainApplication.appModel: 0 means none, 1 means all, and any other value reads per-app
 * "app_<package>" keys. AppAdapter is also the scroll and click listener: it pauses its
 * IconLoaderAsync during scrolling and swaps default icons for real ones as they arrive.
 */
package com.torvatia.flashalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flash.notifier.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppActivity extends BaseActivity implements View.OnClickListener {
	private ListView mListView;

	private AppAdapter mAdapter;
	private TextView loadingText;
	/**
	 * Last computed load percentage, written by the background loop and read in onProgressUpdate
	 * to build the label.
	 */
	private int progress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);

		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new AppAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);

		loadingText = (TextView) findViewById(R.id.loadingtxt);
		loadApps();

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.allsel).setOnClickListener(this);
	}

	private void loadApps() {
		AsyncTask<Void, AppInfo, Boolean> task = new AsyncTask<Void, AppInfo, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				List<PackageInfo> packageInfos = getPackageManager()
						.getInstalledPackages(0);
				// Every package is counted, this app's own included, so the percentage still
				// reaches 100 even though that one entry is skipped.
				int count = 0;
				for (PackageInfo packageInfo : packageInfos) {
					count = count + 1;
					if (!packageInfo.packageName.equals(getPackageName())) {
						// Integer percentage: the 50th of 200 packages gives 50 * 100 / 200 = 25.
						// Multiplying before dividing keeps it from truncating to 0.
						progress = count * 100 / packageInfos.size();
						if (progress >= 100)
							progress = 100;
						AppInfo apkInfo = createAppInfo(packageInfo);
						// Hands each item to onProgressUpdate, so the adapter list is only
						// appended to on the UI thread.
						publishProgress(apkInfo);
					}
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				findViewById(R.id.loading).setVisibility(View.VISIBLE);

			}

			@Override
			protected void onProgressUpdate(AppInfo... values) {
				super.onProgressUpdate(values);
				AppInfo info = values[0];
				// Items are appended without notifying the adapter; the list only refreshes in
				// onPostExecute.
				mAdapter.add(info);
				loadingText.setText("\u6b63\u5728\u52a0\u8f7d\u5e94\u7528\uff0c\u8bf7\u7a0d\u5019..." + progress + "%");

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Sort first, then call notifyDataSetChanged, which also recomputes each item's
				// checked flag from the current selection mode.
				mAdapter.sort();
				mAdapter.notifyDataSetChanged();
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		};
		task.execute();
	}

	private AppInfo createAppInfo(PackageInfo packageInfo) {
		AppInfo apkInfo = new AppInfo(packageInfo.packageName);
		apkInfo.appInfo = packageInfo.applicationInfo;
		String appName = getPackageManager()
				.getApplicationLabel(packageInfo.applicationInfo).toString();
		apkInfo.title = appName;
		// True for packages flagged as system apps; compareTo uses it to group them.
		apkInfo.systemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		return apkInfo;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.allsel:
			mAdapter.toggleAllSel();
			break;
		default:
			break;
		}
	}

	class AppInfo implements Comparable<AppInfo> {
		public AppInfo(String packageName) {
			this.packageName = packageName;
		}

		public String packageName;
		public String title;
		public boolean checked;
		public ApplicationInfo appInfo;
		private Boolean systemApp;

		/**
		 * Orders non-system apps before system apps, because Boolean false sorts below true, then
		 * by title within each group. For example, a user app titled Zed comes before a system app
		 * titled Alarm.
		 */
		@Override
		public int compareTo(AppInfo another) {
			return systemApp == another.systemApp ? title
					.compareTo(another.title) : systemApp
					.compareTo(another.systemApp);
		}
	}

	class ViewHolder {
		CheckBox checkBox;
		TextView title;
		ImageView icon;
	}

	/**
	 * Holds the loaded AppInfo list and renders its rows. It is registered as the list's adapter,
	 * scroll listener and item click listener, so all row state changes pass through here.
	 */
	class AppAdapter extends BaseAdapter implements IconLoaderAsync.OnIconLoadListener,
			AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

		private LayoutInflater mInflater;
		private List<AppInfo> apps = new ArrayList<AppInfo>();
		private IconLoaderAsync iconLoader;
		private Drawable mDefaultIcon;
		private SharedPreferences sp;

		public AppAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			iconLoader = new IconLoaderAsync(context);
			mDefaultIcon = getResources().getDrawable(
					android.R.drawable.sym_def_app_icon);
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}

		public void add(AppInfo appInfo) {
			apps.add(appInfo);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppInfo app = getItem(position);
			ViewHolder holder;
			// Rows are recycled. The ViewHolder is stored under a keyed tag so it survives the
			// plain tag being overwritten below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.app_list, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.check);
				convertView.setTag(R.layout.app_list, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.layout.app_list);
			}
			// The plain tag holds the package name, which onIconLoad passes to findViewWithTag to
			// find the row for a finished icon.
			convertView.setTag(app.packageName);
			holder.title.setText(app.title);
			// Reset to the default icon first, so a recycled row doesn't show the previous app's
			// icon until the real one arrives.
			holder.icon.setImageDrawable(mDefaultIcon);
			holder.checkBox.setChecked(app.checked);

			iconLoader.loadIcon(position, app.appInfo, this);

			return convertView;
		}

		public void sort() {
			Collections.sort(apps);
		}

		/**
		 * Works out checked state from MainApplication.appModel. Mode 0 selects nothing and mode 1
		 * selects everything; any other value reads the stored per-app key, where a missing key
		 * means unchecked.
		 */
		private boolean isAppSelected(String pack) {
			boolean isSelected = false;
			switch (MainApplication.getInstance().appModel) {
			case 0:
				isSelected = false;
				break;
			case 1:
				isSelected = true;
				break;
			default:
				isSelected = sp.getBoolean("app_" + pack,
						false);
				break;
			}
			return isSelected;
		}

		/**
		 * Checked flags are always recomputed from the stored selection before the list refreshes,
		 * so callers must save any change first.
		 */
		@Override
		public void notifyDataSetChanged() {
			for (AppInfo app : apps) {
				app.checked = isAppSelected(app.packageName);
			}
			super.notifyDataSetChanged();
		}

		/**
		 * Icon loading is locked while the user drags or flings, and resumes for the visible range
		 * once the list settles.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				loadIcon();
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				iconLoader.lock();
				break;
			case SCROLL_STATE_FLING:
				iconLoader.lock();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		public void loadIcon() {
			int start = mListView.getFirstVisiblePosition();
			int end = mListView.getLastVisiblePosition();
			// Clamp the last visible position to the final item index; 12 items with a last
			// position of 12 gives end 11.
			if (end >= getCount()) {
				end = getCount() - 1;
			}
			iconLoader.setLoadLimit(start, end);
			iconLoader.unlock();
		}

		@Override
		public void onIconLoad(Drawable drawable, String packagename) {
			// A null drawable leaves the default icon in place. A row that has scrolled away, or
			// been recycled for another package, isn't found by its tag and is skipped.
			if (drawable != null) {
				View view = mListView.findViewWithTag(packagename);
				if (view != null) {
					ImageView image = (ImageView) view.findViewById(R.id.icon);
					image.setImageDrawable(drawable);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppInfo app = getItem(position);
			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			// The checkbox in the tapped row is toggled directly, and the model is then updated
			// from it.
			check.toggle();
			app.checked = check.isChecked();
			SharedPreferences.Editor editor = sp.edit();
			// Unchecking removes the key instead of storing false, because a missing key already
			// reads as unchecked.
			if (app.checked)
				editor.putBoolean("app_" + app.packageName,
						true);
			else
				editor.remove("app_" + app.packageName);
			// Any single tap switches to per-app mode 2, so from then on only the app_ keys decide
			// selection.
			MainApplication.getInstance().appModel = 2;
			editor.putInt("app_model", 2).commit();
		}

		public void toggleAllSel() {
			// If every listed app is checked, this clears them all; otherwise it checks them all.
			// An empty list counts as all checked, so it clears.
			boolean allSel = !isAllSel();
			for (AppInfo app : apps) {
				app.checked = allSel;
			}
			final SharedPreferences.Editor editor = sp.edit();
			MainApplication.getInstance().appModel = allSel ? 1 : 0;
			editor.putInt("app_model",
					MainApplication.getInstance().appModel).commit();
			final boolean selectAll = allSel;
			// Writes a key for every installed package in the background, so a later switch to
			// per-app mode starts from the same all-or-none choice. Until then, mode 0 or 1
			// governs.
			new Thread() {
				public void run() {
					for (PackageInfo app : getPackageManager().getInstalledPackages(0)) {
						if (selectAll)
							editor.putBoolean("app_"
									+ app.packageName, true);
						else
							editor.remove("app_"
									+ app.packageName);
					}
					editor.commit();
				};
			}.start();
			// Refreshing at once matches the stored state, because at this point the mode, not the
			// per-app keys, drives isAppSelected.
			notifyDataSetChanged();
		}

		private boolean isAllSel() {
			for (AppInfo app : apps) {
				if (!app.checked) {
					return false;
				}
			}
			return true;
		}
	}
}
