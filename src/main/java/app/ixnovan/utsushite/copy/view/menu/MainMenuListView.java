/*
 * Builds a flat side menu of section headers and clickable entries from MainMenuItem objects whose
 * type selects the row layout. The constructors only create the empty items list and the adapter
 * without attaching it. A caller picks buildDefaultMenu, buildCameraMenu or buildPictureMenu to
 * fill items section by section, and calls the no-argument setAdapter to attach. Headers start
 * disabled, so the ListView ignores taps on them. The history header is the one exception,
 * switched back on after it is created.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuListView extends ListView {

	@SuppressWarnings("unused")
	private static final String TAG = MainMenuListView.class.getSimpleName();

	/**
	 * The type selects the layout inflated in getView and, through applyEnabledByType, whether the
	 * row starts clickable.
	 */
	public enum MenuItemType {
		HEADER, HEADER_NO_UNDER_LINE, LINE, ITEM
	}

	/**
	 * The public constructors always make an enabled ITEM. The other types are reached only
	 * through the private constructor, which createHeader and addHistoryItem use.
	 */
	public static class MainMenuItem {
		private MenuItemType type;

		private boolean enabled;
		private int textResId;
		private int iconResId;
		private int analyticsLabelResId;
		private int id;
		private boolean underlined;

		public MainMenuItem(int textResId, int iconResId,
				int analyticsLabelResId, int id) {
			this(textResId, iconResId, analyticsLabelResId, id, false);
		}

		public MainMenuItem(int textResId, int iconResId,
				int analyticsLabelResId, int id, boolean underlined) {
			this.textResId = textResId;
			this.iconResId = iconResId;
			this.analyticsLabelResId = analyticsLabelResId;
			this.id = id;
			this.underlined = underlined;
			this.type = MenuItemType.ITEM;
			this.enabled = true;
		}

		/**
		 * This chains to the public constructor, which sets ITEM and enabled true, and then
		 * overrides both. The order matters: without the later applyEnabledByType call a header
		 * would stay enabled. Analytics label and id are left at 0.
		 */
		private MainMenuItem(MenuItemType type, int textResId, int iconResId) {
			this(textResId, iconResId, 0, 0, false);
			this.type = type;
			applyEnabledByType();
		}

		public static MainMenuItem createHeader(int textResId, int iconResId) {
			return new MainMenuItem(MenuItemType.HEADER, textResId, iconResId);
		}

		/**
		 * Worked cases: createHeader gives HEADER and enabled false; the public constructors give
		 * ITEM and enabled true.
		 */
		private void applyEnabledByType() {
			switch (type) {
			case HEADER:
			case HEADER_NO_UNDER_LINE:
			case LINE:
				enabled = false;
				break;

			default:
				enabled = true;
				break;
			}
		}

		public MenuItemType getType() {
			return type;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public int getTextResId() {
			return textResId;
		}

		public int getIconResId() {
			return iconResId;
		}

		public int getAnalyticsLabelResId() {
			return analyticsLabelResId;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	protected class MainMenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the text resource id, not the id field, so entries are told apart by
			// position and id, not by this value.
			return items.get(position).getTextResId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MainMenuItem item = (MainMenuItem) getItem(position);

			// convertView is ignored and a fresh view is inflated on every bind. Each row
			// therefore always gets the layout matching its own type, even when the ListView
			// offers a view from a row of another type.
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (item.getType() == MenuItemType.HEADER) {
				convertView = inflater
						.inflate(R.layout.main_menu_list_header, null);
			} else if (item.getType() == MenuItemType.HEADER_NO_UNDER_LINE) {
				convertView = inflater.inflate(
						R.layout.main_menu_list_header_no_underline, null);
			} else if (item.getType() == MenuItemType.LINE) {
				convertView = inflater.inflate(R.layout.menu_line, null);
			} else {
				convertView = inflater
						.inflate(R.layout.main_menu_list_item, null);
			}

			// set text
			final TextView textView = (TextView) convertView
					.findViewById(R.id.list_item_text);
			textView.setText(item.getTextResId());
			// The icon goes on the left; entries pass 0, which leaves them with no icon.
			textView.setCompoundDrawablesWithIntrinsicBounds(
					item.getIconResId(), 0, 0, 0);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// This makes the disabled state set by type or by setEnabled decide what the ListView
			// lets the user tap.
			return items.get(position).isEnabled();
		}
	}

	private MainMenuAdapter adapter;
	private List<MainMenuItem> items;

	public MainMenuListView(Context context) {
		super(context);
		initView();
	}

	public MainMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MainMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The ids are local to this section. The camera-only and picture-only variants reuse them
	 * (camera 1, QR camera 3, picture 2, QR picture 4), so a given id names the same mode in every
	 * menu.
	 */
	private void addRecognizeModeItems() {
		items.add(MainMenuItem.createHeader(R.string.menu_header_recognize_mode,
				R.drawable.ic_recognize_mode));
		items.add(new MainMenuItem(R.string.menu_item_recognize_mode_camera, 0,
				R.string.analytics_label_camera, 1));
		items.add(new MainMenuItem(R.string.menu_item_recognize_mode_picture,
				0, R.string.analytics_label_picture, 2));
		items.add(new MainMenuItem(R.string.menu_item_recognize_mode_qr_camera,
				0, R.string.analytics_label_qr_camera, 3));
		items.add(new MainMenuItem(
				R.string.menu_item_recognize_mode_qr_picture, 0,
				R.string.analytics_label_qr_picture, 4));
	}

	private void addCameraOnlyRecognizeItems() {
		items.add(MainMenuItem.createHeader(R.string.menu_header_recognize_mode,
				R.drawable.ic_recognize_mode));
		items.add(new MainMenuItem(R.string.menu_item_recognize_mode_camera, 0,
				R.string.analytics_label_camera, 1));
		items.add(new MainMenuItem(R.string.menu_item_recognize_mode_qr_camera,
				0, R.string.analytics_label_qr_camera, 3));
	}

	private void addPictureOnlyRecognizeItems() {
		items.add(MainMenuItem.createHeader(R.string.menu_header_recognize_mode,
				R.drawable.ic_recognize_mode));
		items.add(new MainMenuItem(R.string.menu_item_recognize_mode_picture,
				0, R.string.analytics_label_picture, 2));
		items.add(new MainMenuItem(
				R.string.menu_item_recognize_mode_qr_picture, 0,
				R.string.analytics_label_qr_picture, 4));
	}

	/**
	 * The scroll-guide entry depends on preferences read now. If the guide is currently shown, the
	 * entry offers to hide it, and vice versa. Both variants use id 3, so the label decides the
	 * action.
	 */
	private void addHelpItems(Context c) {
		items.add(MainMenuItem.createHeader(R.string.menu_header_help,
				R.drawable.ic_help));
		items.add(new MainMenuItem(R.string.menu_item_help_howto, 0,
				R.string.analytics_label_manual, 1));
		items.add(new MainMenuItem(R.string.menu_item_help_tutorial, 0,
				R.string.analytics_label_tutorial, 2));
		items.add(new MainMenuItem(R.string.menu_item_help_overlap_guide, 0,
				R.string.analytics_label_overlap_guide, 2));

		AppPreferences pref = new AppPreferences(c);
		if (pref.isShownScrollGuide()) {
			items.add(new MainMenuItem(R.string.menu_item_help_hide_scroll_guide,
					0, R.string.analytics_label_hide_scroll_guide, 3));
		} else {
			items.add(new MainMenuItem(R.string.menu_item_help_show_scroll_guide,
					0, R.string.analytics_label_show_scroll_guide, 3));
		}
	}

	/**
	 * The history header uses the no-underline header layout. setEnabled(true) then overrides the
	 * disabled default, so this header is itself clickable and has no child entries.
	 */
	private void addHistoryItem() {
		MainMenuItem menuItem = new MainMenuItem(
				MenuItemType.HEADER_NO_UNDER_LINE,
				R.string.menu_header_history, R.drawable.ic_history_white);
		menuItem.setEnabled(true);
		items.add(menuItem);
	}

	private void addAboutItems() {
		items.add(MainMenuItem.createHeader(R.string.menu_header_about,
				R.drawable.ic_info));
		items.add(new MainMenuItem(R.string.menu_item_about_version, 0,
				R.string.analytics_label_version, 1));
	}

	private void addEvaluationItems() {
		items.add(MainMenuItem.createHeader(R.string.menu_header_evaluation,
				R.drawable.ic_gplay));
		items.add(new MainMenuItem(R.string.menu_item_evaluation_store, 0,
				R.string.analytics_label_store, 1));
		items.add(new MainMenuItem(R.string.menu_item_evaluation_recommend, 0,
				R.string.analytics_label_recommend, 2));
		items.add(new MainMenuItem(R.string.menu_item_evaluation_report, 0,
				R.string.analytics_label_report, 3));
	}

	/**
	 * The adapter is created but not attached; setAdapter() must be called before the menu
	 * appears.
	 */
	void initView() {
		items = new ArrayList<MainMenuItem>();

		adapter = new MainMenuAdapter();
	}

	/**
	 * Clearing first lets the menu be rebuilt without duplicate entries. The order of the add
	 * calls is the on-screen order: recognition modes, history, help, about, evaluation.
	 */
	public void buildDefaultMenu(Context context) {
		items.clear();

		addRecognizeModeItems();
		addHistoryItem();
		addHelpItems(context);
		addAboutItems();
		addEvaluationItems();

		invalidate();
	}

	/**
	 * Same as the default menu, except that it offers only the camera modes and has no history
	 * header.
	 */
	public void buildCameraMenu(Context context) {
		items.clear();

		addCameraOnlyRecognizeItems();
		addHelpItems(context);
		addAboutItems();
		addEvaluationItems();

		invalidate();
	}

	/**
	 * Same as the default menu, except that it offers only the picture modes and has no history
	 * header.
	 */
	public void buildPictureMenu(Context context) {
		items.clear();

		addPictureOnlyRecognizeItems();
		addHelpItems(context);
		addAboutItems();
		addEvaluationItems();

		invalidate();
	}

	/**
	 * This no-argument overload attaches the adapter made in initView.
	 */
	public void setAdapter() {
		setAdapter(adapter);
	}
}
