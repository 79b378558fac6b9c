/*
 * Backs an expandable menu in which each MenuGroup supplies a bold header row and its
 * MenuChildItem rows, each child optionally marked with a checkmark. initView creates the empty
 * groups list, then the MenuAdapter, and attaches the adapter. The adapter holds no data of its
 * own: every count, item and id call reads straight from groups, so the list shows whatever that
 * list holds when it is next laid out.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuExpandableListView extends ExpandableListView {

	/*
	 * Expandable List Adapter
	 */
	protected class MenuAdapter extends BaseExpandableListAdapter {
		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return groups.get(groupPosition).getChild(childPosititon);
		}

		/**
		 * A child's id is its text resource id, so two children with the same text report the same
		 * id; hasStableIds returning false fits this.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getChild(childPosition)
					.getTextResId();
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final MenuChildItem child = (MenuChildItem) getChild(groupPosition,
					childPosition);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) MainMenuExpandableListView.this
						.getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a null parent means the layout params on the XML root are not
				// applied to the row.
				convertView = inflater.inflate(R.layout.main_menu_list_item,
						null);
			}

			TextView textView = (TextView) convertView
					.findViewById(R.id.list_item_text);
			textView.setText(child.getTextResId());
			// Both branches set the compound drawables, so a recycled row never keeps a checkmark
			// from the child it showed before.
			if (child.isChecked()) {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_checkmark, 0);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).getChildCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids come from MenuGroup.id, which has no setter here and so stays at its
			// default of 0 unless set inside this class.
			return groups.get(groupPosition).getId();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			MenuGroup headerTitle = (MenuGroup) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) MainMenuExpandableListView.this
						.getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.main_menu_list_group, null);
			}

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.lblListHeader);
			// The bold typeface is reapplied on every bind, so it holds for recycled headers too.
			lblListHeader.setTypeface(null, Typeface.BOLD);
			lblListHeader.setText(headerTitle.getTitleResId());

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child row is clickable; there is no per-child disabled state.
			return true;
		}
	}

	/*
	 * List Items Data Types
	 */
	protected static class MenuGroup {
		/**
		 * There are no setters. children stays null until assigned, and getChild and getChildCount
		 * need it set before the adapter asks for counts.
		 */
		private int id;
		private int titleResId;
		private List<MenuChildItem> children;

		public int getId() {
			return id;
		}

		public MenuChildItem getChild(int childPosition) {
			return children.get(childPosition);
		}

		public int getTitleResId() {
			return titleResId;
		}

		public int getChildCount() {
			return children.size();
		}
	}

	protected static class MenuChildItem {
		private int textResId;
		private boolean checked;

		public boolean isChecked() {
			return checked;
		}

		public int getTextResId() {
			return textResId;
		}
	}

	private List<MenuGroup> groups;
	private MenuAdapter adapter;

	public MainMenuExpandableListView(Context context) {
		super(context);
		initView();
	}

	public MainMenuExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MainMenuExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * groups must exist before the adapter is attached, because the ListView may query
	 * getGroupCount right away. The divider colour is read from resources once, at construction.
	 */
	void initView() {
		groups = new ArrayList<MenuGroup>();
		adapter = new MenuAdapter();
		setAdapter(adapter);
		setDivider(new ColorDrawable(getResources().getColor(
				R.color.menu_divider_accent)));
	}
}
