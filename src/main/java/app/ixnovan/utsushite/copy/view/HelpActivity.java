/*
 * Shows the bundled HTML manual in a WebView, picking the page by the device's default locale. Two
 * close views share one listener, which sends an analytics button event and finishes the activity.
 * The help screen name is sent to analytics on creation, and again when a result arrives for
 * request code 11.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.Locale;

/**
 * ヘルプ画面のクラスです。
 */
public class HelpActivity extends Activity {

	private static final String logTag = HelpActivity.class.getSimpleName();

	/**
	 * 「閉じる」ボタンのon clickリスナー
	 */
	private final View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both close views share this listener; the id check ignores any other view it might
			// be attached to.
			if (v.getId() == R.id.btn_help_close || v.getId() == R.id.text_help_close) {
				((MyApplication) getApplication()).getAnalytics()
						.sendEvent(getString(R.string.analytics_category_button),
								getString(R.string.analytics_action_button_close));
				finish();
			}
		}
	};

	/**
	 * Only results for request code 11 resend the screen name; other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 画面名を送信します
        if(requestCode == 11) {
		    ((MyApplication)getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_help));
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.verbose(logTag, "onCreate is called.");

		// アナリティクス送信処理。画面名「ヘルプ画面」を送信します。
		MyApplication application = (MyApplication) getApplication();
		application.getAnalytics().sendScreenView(
				getString(R.string.analytics_screen_name_help));

		setContentView(R.layout.help);

		// Webリソースを表示するWebViewを設定します。
		WebView view = (WebView) findViewById(R.id.view_help);
		// 表示用の WebViewClient を設定する
		view.setWebViewClient(new WebViewClient());
		// JavaScript を有効にする
		view.getSettings().setJavaScriptEnabled(true);
		
		// Locale.JAPAN is ja_JP and equals needs an exact match, so ja_JP gets index.html, while
		// plain ja or another region such as en_US gets index_en.html.
		if(Locale.getDefault().equals(Locale.JAPAN)){
			view.loadUrl("file:///android_asset/html/manuals/index.html");
		}else{
			view.loadUrl("file:///android_asset/html/manuals/index_en.html");
		}
		

		// 「閉じる」ボタンにイベントリスナーを登録します。
		findViewById(R.id.btn_help_close).setOnClickListener(closeListener);
		findViewById(R.id.text_help_close).setOnClickListener(closeListener);

		Logger.verbose(logTag, "onCreate is end.");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help_menu, menu);
		// The result of the superclass call decides whether the inflated menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

}
