/*
 * Shows the saved history as a list: an inner adapter loads the history array from HistoryManager
 * and builds each row with a rounded, possibly rotated thumbnail, flattened text and a formatted
 * date. onCreateView wires the back button and row clicks and creates the adapter and list, so
 * refresh must only be called after it has run. A row click either hands the item's text back to
 * the caller as a result or opens TextReaderActivity with the item id, depending on the hosting
 * activity's mode. Screen views and clicks are reported to the application's analytics.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.log.Logger;

import java.text.SimpleDateFormat;

public class HistoryListFragment extends Fragment {

	/** ログ出力用のタグ. */
	private static final String TAG = HistoryListFragment.class.getSimpleName();

	/** 履歴項目の一覧. */
	private ListView listView;

	/** 履歴項目の表示用アダプタ. */
	private HistoryAdapter adapter;

	/**
	 * 履歴画面のインスタンスを作成する.
	 * @param context HistoryListFragmentを呼び出すActivityインスタンス.
	 * @return HistoryListFragmentのインスタンス.
	 */
	static public HistoryListFragment newInstance(Context context) {
		// The context argument is not used, and the fragment is given no arguments.
		return new HistoryListFragment();
	}

	/**
	 * 履歴の表紙画像を角丸にする.
	 * @param src 元画像.
	 * @return 角丸にされた画像.
	 */
	private Bitmap makeRounded(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();

		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(0, 0, width, height);
		Bitmap dst = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Corner radii of half the width and height turn the rectangle into an ellipse, e.g. a
		// 100x60 image gets radii 50 and 30, so the mask is an oval filling the whole image.
		canvas.drawRoundRect(rectF, width / 2, height / 2, paint);

		// SRC_IN keeps source pixels only where the mask drawn above is opaque, which clips the
		// image to the oval, so the mask has to be drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);

		return dst;
	}

	/**
	 * 画像を90度回転する.
	 * @param src 元画像.
	 * @return 回転した画像.
	 */
	private Bitmap rotate90(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		// The rotation is about the centre, and createBitmap sizes the result to the rotated
		// bounds, so a 100x60 image comes back 60x100, with filtering on.
		matrix.setRotate(90, width / 2, height / 2);
		return Bitmap.createBitmap(src, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * 画面内容を再表示する.
	 */
	public void refresh() {
		// The adapter's array is replaced first, so the rows redrawn by the invalidation are built
		// from fresh data.
		adapter.reload();
		listView.invalidateViews();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.verbose(TAG, "onActivityCreated is called.");
		super.onActivityCreated(savedInstanceState);

		Logger.verbose(TAG, "onActivityCreated is end.");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		Logger.verbose(TAG, "onCreateView is called.");

		final MyApplication application = (MyApplication)getActivity().getApplication();
		// Only a fresh creation reports the screen view; a restore passes a non-null bundle and is
		// not counted again.
		if (savedInstanceState == null) {
			application.getAnalytics().sendScreenView(
				getString(R.string.analytics_screen_name_history));
		}

		View view = inflater.inflate(R.layout.fragment_history_list, container,
				false);

		// ヘッダーの「履歴」ボタンを押下時の処理
		View titleBarBack = view.findViewById(R.id.text_history_back);
		titleBarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
					getString(R.string.analytics_action_button_back));
				// 履歴画面を閉じる.
				HistoryListActivity activity = (HistoryListActivity)getActivity();
				activity.finishScreen();
			}
		});

		// 履歴画面の初期化
		adapter = new HistoryAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.list_history);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.info(TAG, "history clicked. position:" + position);
				// Analytics labels use one-based positions, so the first row is reported as 1.
				String label = String.format(
					getString(R.string.analytics_label_history_select), position + 1);
				application.getAnalytics().sendEvent(
					getString(R.string.analytics_category_menu),
					getString(R.string.analytics_action_history_select), label);
				HistoryItem historyItem = (HistoryItem) adapter.getItem(position);

				// 履歴をクリックしたときの動作を、表示中の画面によって区別する.
				HistoryListActivity activity = (HistoryListActivity)getActivity();
				// In MUSHROOM mode the text is returned under replace_key and this activity
				// finishes; otherwise the reader is started with history_mode and the item's id
				// under request code 202.
				if (activity.getMode() == AppLinks.LayoutMode.MUSHROOM) {
					// キノコ入力画面だった場合、履歴の文字列をセットして戻ってくる.
					Intent resultIntent = new Intent();
					resultIntent.putExtra("replace_key", historyItem.getText());
					getActivity().setResult(Activity.RESULT_OK, resultIntent);
					getActivity().finish();
				} else {
					// テキストリーダー画面だった場合、テキストリーダーに履歴の読み込みを依頼する.
					Intent intent = new Intent(getActivity(),
						TextReaderActivity.class);
					intent.putExtra("history_mode", true);
					intent.putExtra("history_id", historyItem.getId());
					getActivity().startActivityForResult(intent,
							202);
				}
			}
		});

		Logger.verbose(TAG, "onCreateView is end.");
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 履歴項目の表示用アダプタクラス.
	 */
	private class HistoryAdapter extends BaseAdapter {
		/** Viewを膨らませるLayoutInflater. */
		private LayoutInflater inflater;

		/** 履歴項目一覧. */
		private HistoryItem[] items;

		/** Activityのコンテキスト. */
		private Context context;

		/** 日時を文字列に集計するための形式. */
		private SimpleDateFormat dateFormat;

		/**
		 * コンストラクタ.
		 * @param context Activityのコンテキスト.
		 */
		public HistoryAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			HistoryManager historyManager = new HistoryManager(context);
			this.items = historyManager.getHistoryList();
			// A null list becomes an empty array so getCount and getItem never see null.
			if (this.items == null) {
				this.items = new HistoryItem[0];
			}
			this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.context = context;
		}

		/**
		 * 履歴項目の一覧を更新する.
		 */
		public void reload() {
			HistoryManager historyManager = new HistoryManager(context);
			this.items = historyManager.getHistoryList();
			if (this.items == null) {
				this.items = new HistoryItem[0];
			}
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, not the history items' own ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryItem data = items[position];
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.history_list_item, null);

			// A null entry still yields a row, left with the layout's default contents.
			if (data != null) {
				Bitmap thumbnail = null;
				if (data.getThumbnail() == null) {
					// 画像情報がなかった場合、デフォルトのQRコードのイメージを使う.
					thumbnail = BitmapFactory.decodeResource(
							getResources(), R.drawable.ic_qrcode);
				} else {
					// 画像情報があった場合、それを使う.
					thumbnail = data.getThumbnail();
				}

				ImageView imageView = (ImageView) view.findViewById(
						R.id.history_list_item_thumbnail);
				Bitmap rounded = makeRounded(thumbnail);
				// Orientation 0 gets a 90-degree turn after rounding; any other value is shown as
				// it is.
				if (data.getPictureOrientation() == 0) {
					imageView.setImageBitmap(rotate90(rounded));
				} else {
					imageView.setImageBitmap(rounded);
				}

				TextView msg       = (TextView)view.findViewById(R.id.history_list_item_text);
				// Carriage returns are dropped and newlines become spaces, so "a\r\nb" is shown as
				// "a b" on one line.
				String replacedMsg = data.getText().replaceAll("\r", "");
				replacedMsg        = replacedMsg.replaceAll("\n", " ");
				msg.setText(replacedMsg);

				TextView date = (TextView)view.findViewById(R.id.history_list_item_date);
				date.setText(dateFormat.format(data.getDate()));
			}

			return view;
		}
	}
}
