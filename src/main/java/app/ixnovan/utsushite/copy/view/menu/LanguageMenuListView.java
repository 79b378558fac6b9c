/*
 * Shows a fixed list of OCR languages, with the first row acting as a title that cannot be
 * clicked. Every instance shares one static list of LanguageItem rows, and each constructor
 * attaches it through LanguageMenuAdapter. The adapter's getView styles rows with a null language
 * as the title. Other rows get an icon, plus a checkmark when their language equals the one
 * MyApplication.getLanguage returns at bind time. isEnabled uses the same null test, so the title
 * never reacts to taps.
 */
package app.ixnovan.utsushite.copy.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageMenuListView extends ListView {

	/**
	 * The list is static, so every LanguageMenuListView shows these same objects, and the order of
	 * the add calls is the row order. Position 0 must keep a null language and -1 for its icon and
	 * analytics ids, because getView and isEnabled treat the null language as the title row.
	 */
	private final static List<LanguageItem> languageItems = new ArrayList<LanguageItem>() {
		{
			add(new LanguageItem(null, R.string.menu_item_lang_select,
					R.string.menu_item_lang_select, -1, -1));
			add(new LanguageItem(Language.JAPANESE,
					R.string.menu_item_lang_ja,
					R.string.menu_item_lang_ja_for_list, R.drawable.ic_lang_jpn,
					R.string.analytics_action_lang_ja));
			add(new LanguageItem(Language.ENGLISH,
					R.string.menu_item_lang_en,
					R.string.menu_item_lang_en_for_list, R.drawable.ic_lang_eng,
					R.string.analytics_action_lang_en));
			add(new LanguageItem(Language.KOREAN_HANGUL,
					R.string.menu_item_lang_ko_hangul,
					R.string.menu_item_lang_ko_hangul_for_list,
					R.drawable.ic_lang_hungle,
					R.string.analytics_action_lang_ko));
			add(new LanguageItem(Language.CHINESE_SIMPLIFIED,
					R.string.menu_item_lang_zh_simplified,
					R.string.menu_item_lang_zh_simplified_for_list,
					R.drawable.ic_lang_simp_chr,
					R.string.analytics_action_lang_zh_simplified));
			add(new LanguageItem(Language.CHINESE_TRADITIONAL,
					R.string.menu_item_lang_zh_traditional,
					R.string.menu_item_lang_zh_traditional_for_list,
					R.drawable.ic_lang_trad_chn,
					R.string.analytics_action_lang_zh_traditional));
		}
	};

	public LanguageMenuListView(Context context) {
		super(context);
		initAdapter();
	}

	public LanguageMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdapter();
	}

	public LanguageMenuListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAdapter();
	}

	/**
	 * All three constructors call this. getView inflates lang_menu_list_item itself, so the layout
	 * id passed here is not the one rendered.
	 */
	void initAdapter() {
		setAdapter(new LanguageMenuAdapter(getContext(),
				R.layout.share_menu_list_item, languageItems));
	}

	private static class LanguageMenuAdapter extends ArrayAdapter<LanguageItem> {

		public LanguageMenuAdapter(Context context, int textViewResourceId,
				List<LanguageItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// check the existing view being reused
			if (convertView == null) {
				// The row is inflated against parent with attachToRoot false, so it gets the
				// list's layout params while the ListView itself does the attaching.
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.lang_menu_list_item,
						parent, false);
			}
			// LanguageItem instance
			LanguageItem item = getItem(position);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.list_item_icon);
			ImageView check = (ImageView) convertView
					.findViewById(R.id.list_item_check);
			TextView text = (TextView) convertView
					.findViewById(R.id.list_item_text);
			// Rows are recycled, so each branch resets every attribute the other branch changes.
			// Without this, a view reused from the title row would keep its hidden icons and title
			// colours.
			if (item.language == null) {
				text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				text.setTextColor(getContext().getResources().getColor(
						(R.color.menu_title_text)));
				convertView.setBackgroundColor(getContext().getResources()
						.getColor(R.color.menu_title_background));
				icon.setVisibility(View.GONE);
				check.setVisibility(View.GONE);
			} else {
				icon.setImageResource(item.iconResId);
				// The selected language is read on every bind, so the checkmark moves as soon as
				// the list redraws after the language changes.
				Language currentLanguage = MyApplication
						.getLanguage(convertView.getContext());
				if (item.language == currentLanguage) {
					check.setImageResource(R.drawable.ic_checkmark);
				} else {
					// A recycled view may still carry the checkmark from another row, so
					// non-selected rows clear the image explicitly.
					check.setImageDrawable(null);
				}
				icon.setVisibility(View.VISIBLE);
				check.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(getContext().getResources()
						.getColor(R.color.menu_item_background));
				text.setTextColor(getContext().getResources().getColor(
						R.color.menu_item_text));
			}
			// listTextResId is shown rather than textResId; for the title row both hold the same
			// string.
			text.setText(item.listTextResId);
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the title row has a null language, so this disables exactly that row.
			return (getItem(position).language != null);
		}
	}

	/**
	 * A plain holder with public mutable fields. Within this view, only language, listTextResId
	 * and iconResId are read.
	 */
	public static final class LanguageItem {
		public Language language = null;
		public int textResId = -1;
		public int listTextResId = -1;
		public int iconResId = -1;
		public int analyticsActionResId = -1;

		public LanguageItem(Language language, int textResId,
				int listTextResId, int iconResId, int analyticsActionResId) {
			this.language = language;
			this.textResId = textResId;
			this.listTextResId = listTextResId;
			this.iconResId = iconResId;
			this.analyticsActionResId = analyticsActionResId;
		}
	};
}
