/*
 * Builds the share menu. Callers add a header and then call loadShareTargets, which appends the
 * built-in search, Wikipedia and translate actions plus every activity that accepts ACTION_SEND
 * with text/plain. The whole list is then sorted by a priority stored in SharedPreferences under
 * each entry's component name. Each entry's 1-based rank is written back, so the order seen on one
 * load carries over to the next. ShareMenuAdapter renders headers as disabled title rows and the
 * other entries with a resource icon or the app's own icon, depending on the event type.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareMenuListView extends ListView {

	/**
	 * INTENT marks entries for installed apps, which carry a label and icon instead of resource
	 * ids. The other values pick a fixed icon in getView.
	 */
	public enum ShareEventType {
		NO_EVENT, CLIPBOARD, INTENT, SEARCH, WIKIPEDIA, EDIT_TEXT, TRANSLATE
	}

	/**
	 * Fields a constructor does not set keep their defaults. Headers therefore have priority 0 and
	 * a null component name, and app entries have titleResId 0.
	 */
	public static class ShareItem {
		private boolean header = false;

		private String label;
		private Drawable icon;
		private String componentName;
		private String packageName;
		private ShareEventType event;
		private int titleResId;
		private int analyticsResId;
		private int priority;

		private ShareItem(String label, Drawable icon, String packageName,
				String componentName, ShareEventType event, int priority) {
			this.label = label;
			this.icon = icon;
			this.packageName = packageName;
			this.componentName = componentName;
			this.event = event;
			this.priority = priority;
		}

		private ShareItem(boolean header, int titleResId, int analyticsResId,
				ShareEventType event) {
			this.header = header;
			this.titleResId = titleResId;
			this.analyticsResId = analyticsResId;
			this.event = event;
		}

		private ShareItem(boolean header, int titleResId, int analyticsResId,
				ShareEventType event, String componentName, int priority) {
			this.header = header;
			this.titleResId = titleResId;
			this.analyticsResId = analyticsResId;
			this.event = event;
			this.componentName = componentName;
			this.priority = priority;
		}

		public static ShareItem createHeader(int titleResId) {
			// With priority 0, a header sorts ahead of everything else, because stored ranks start
			// at 1 and unseen entries default to 99 or 100.
			return new ShareItem(true, titleResId, -1, ShareEventType.NO_EVENT);
		}

		public static ShareItem createEvent(int titleResId,
				int analyticsResId, ShareEventType event, String componentName, int priority) {
			return new ShareItem(false, titleResId, analyticsResId, event, componentName, priority);
		}

		public static ShareItem createIntent(String label, Drawable icon,
				String packageName, String componentName, int priority) {
			return new ShareItem(label, icon, packageName, componentName, ShareEventType.INTENT, priority);
		}

		public boolean isHeader() {
			return header;
		}

		public int getTitleResId() {
			return titleResId;
		}

		public int getAnalyticsResId() {
			return analyticsResId;
		}

		public String getLabel() {
			return label;
		}

		public Drawable getIcon() {
			return icon;
		}

		public ShareEventType getEvent() {
			return event;
		}

		public String getPackageName() {
			return packageName;
		}

		public int getPriority() {
			return priority;
		}

		public String getComponentName() {
			return componentName;
		}
	}

	private static class ShareMenuAdapter extends ArrayAdapter<ShareItem> {

		public ShareMenuAdapter(Context context, int textViewResourceId,
				List<ShareItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// check the existing view being reused
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.share_menu_list_item,
						parent, false);
			}
			// TextView instance
			TextView text = (TextView) convertView
					.findViewById(R.id.list_item_text);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.list_item_icon);

			// Get data item
			ShareItem item = getItem(position);
			Resources res = getContext().getResources();
			if (item.isHeader()) {
				text.setText(item.getTitleResId());
				icon.setVisibility(View.GONE);

				text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				text.setTextColor(res.getColor((R.color.menu_title_text)));
				convertView.setBackgroundColor(res
						.getColor(R.color.menu_title_background));
			} else {
				icon.setVisibility(View.VISIBLE);
				// NO_EVENT, EDIT_TEXT and CLIPBOARD share the search icon. Of the four,
				// loadShareTargets creates only SEARCH entries; headers are NO_EVENT but take the
				// branch above.
				switch (item.getEvent()) {
				case NO_EVENT:
				case EDIT_TEXT:
				case CLIPBOARD:
				case SEARCH:
					text.setText(item.getTitleResId());
					icon.setImageResource(R.drawable.ic_google_search);
					break;
				case WIKIPEDIA:
					text.setText(item.getTitleResId());
					icon.setImageResource(R.drawable.ic_wikipedia);
					break;
				case TRANSLATE:
					text.setText(item.getTitleResId());
					icon.setImageResource(R.drawable.ic_translate);
					break;
				// App entries show the label and drawable loaded from the package manager instead
				// of string and drawable resources.
				case INTENT:
					text.setText(item.getLabel());
					icon.setImageDrawable(item.getIcon());
					break;
				}
				text.setTextColor(res.getColor(R.color.menu_item_text));
				convertView.setBackgroundColor(res
						.getColor(R.color.menu_item_background));
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers are the only rows that cannot be tapped.
			return !getItem(position).isHeader();
		}
	}

	private ListAdapter adapter;
	private List<ShareItem> items;

	public ShareMenuListView(Context context) {
		super(context);
		initView();
	}

	public ShareMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ShareMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The adapter wraps this same list object, so later adds and the in-place sort show through it
	 * without a new adapter.
	 */
	void initView() {
		items = new ArrayList<ShareItem>();

		adapter = new ShareMenuAdapter(getContext(),
				R.layout.share_menu_list_item, items);
		setAdapter(adapter);
	}

	public void addShareHeader(boolean isFocusAtEditText) {
		items.add(ShareItem.createHeader(R.string.menu_header_share));
		invalidate();
	}

	public void loadShareTargets() {
		// Each priority is stored in this private preferences file under the entry's component
		// name.
		SharedPreferences pref = getContext().getSharedPreferences(
				"app.ixnovan.utsushite.copy", Context.MODE_PRIVATE);

		// The built-in actions use fixed keys and default to 99. On a first load they therefore
		// sort ahead of every app, which defaults to 100.
		items.add(ShareItem.createEvent(R.string.menu_item_share_search,
				R.string.analytics_action_search, ShareEventType.SEARCH, "com.search.google", pref.getInt("com.search.google", 99)));
		items.add(ShareItem.createEvent(R.string.menu_item_share_wikipedia,
				R.string.analytics_action_wikipedia, ShareEventType.WIKIPEDIA, "com.search.wiki", pref.getInt("com.search.wiki", 99)));
		items.add(ShareItem.createEvent(R.string.menu_item_share_translate,
				R.string.analytics_action_translate, ShareEventType.TRANSLATE, "com.search.translate", pref.getInt("com.search.translate", 99)));

		/*
		 * Load Share Targets
		 */
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");

		final PackageManager packageManager = getContext().getPackageManager();
		// Every activity the package manager returns for a plain-text send becomes an entry, in
		// the order it returns them.
		List<ResolveInfo> appList = packageManager.queryIntentActivities(
				intent, 0);
		for (int i = 0; i < appList.size(); ++i) {
			final ResolveInfo targetInfo = appList.get(i);
			final ActivityInfo activityInfo = targetInfo.activityInfo;
			final Drawable icon = ImageUtil.resizeDrawable(getContext(),
					activityInfo.loadIcon(packageManager));
			final String label = targetInfo.loadLabel(packageManager)
					.toString();
			// The key is the activity class name, so two activities in one package keep separate
			// ranks.
			final int priority = pref.getInt(activityInfo.name, 100);
			items.add(ShareItem.createIntent(label, icon,
					activityInfo.packageName, activityInfo.name, priority));
		}
		// sortByPriority sorts in place and returns the same list, so the reassignment leaves the
		// adapter's list reference unchanged.
		items = sortByPriority(items);
		SharedPreferences.Editor editor = pref.edit();
		// The 1-based rank replaces each stored priority. Example: with no saved values, the order
		// is header, search, Wikipedia, translate, then apps. Search is stored as 2 and the first
		// app as 5, and the next load reproduces this order.
		for (int i = 0; i < items.size(); i++) {
			editor.putInt(items.get(i).getComponentName(), i + 1);
			editor.commit();
		}
		invalidate();
	}

	/**
	 * The sort is ascending by priority, and Collections.sort is stable, so ties keep insertion
	 * order: built-ins stay before apps, and apps keep the query order.
	 */
	private static List<ShareItem> sortByPriority(List<ShareItem> list) {
		Collections.sort(list, new Comparator<ShareItem>() {
			@Override
			public int compare(ShareItem a, ShareItem b) {
				return Integer.valueOf(a.getPriority()).compareTo(
						Integer.valueOf(b.getPriority()));
			}
		});
		return list;
	}
}
