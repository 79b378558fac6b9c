/*
 * Shows the license agreement screen. Unless the EXTRA_KEY_HIDE_BUTTON extra is true, it shows
 * agree and disagree buttons handled by onClick. Agreeing stores the agreement in AppPreferences,
 * and any other clicked view calls setSaveEnabled(false) on the application. Each click sends an
 * analytics event and finishes the activity.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

/**
 * 使用許諾セットダイアログ表示を担うActivityクラスです。
 */
public class LicenseAgreementActivity extends Activity implements View.OnClickListener {

	private static final String logTag = LicenseAgreementActivity.class
			.getSimpleName();

	/** 設定データにアクセスするためのヘルパークラス */
	private AppPreferences helper = null;

	@Override
	public void onClick(View v) {
		MyApplication application = (MyApplication) getApplication();

		// Any view other than btn_agree takes the else branch; onCreate attaches this listener
		// only to btn_agree and btn_disagree.
		if (v.getId() == R.id.btn_agree) {
			// 使用許諾をセットします。
			helper.setAgreeLicense(true);
			
			// アナリティクス送信処理。カウントします。
			application.getAnalytics().sendEvent(
					getString(R.string.analytics_category_button),
					getString(R.string.analytics_action_button_agree));
			
		} else {
			application.setSaveEnabled(false);
			// アナリティクス送信処理。カウントします。
			application.getAnalytics().sendEvent(
					getString(R.string.analytics_category_button),
					getString(R.string.analytics_action_button_disagree));
		}
		
		// ダイアログを終了します。
		finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.verbose(logTag, "onCreate is called.");
		
		// アナリティクス送信処理。画面名「使用許諾セット」を送信します。
		MyApplication application = (MyApplication)getApplication();
		application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_license_agreement));

		setContentView(R.layout.license_agreement);

		// Created before the listeners are attached, because onClick uses helper for the agree
		// button.
		helper = new AppPreferences(this);

		// Intentから表示用情報を取得します。
		Intent i = getIntent();
		
		// 「同意しない」「同意する」ボタンの表示/非表示切り替え
		if (i.getBooleanExtra("EXTRA_KEY_HIDE_BUTTON", false)) {
			// When the buttons are hidden, no listener is attached, so leaving the screen stores
			// no agreement and does not change the save setting.
			findViewById(R.id.btn_layout).setVisibility(View.GONE);
		} else {
			// ボタンにリスナーを設定します。
			findViewById(R.id.btn_agree).setOnClickListener(this);
			findViewById(R.id.btn_disagree).setOnClickListener(this);
		}

		Logger.verbose(logTag, "onCreate is end.");
	}
}
