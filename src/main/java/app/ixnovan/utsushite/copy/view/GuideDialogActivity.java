/*
 * Shows a guide as a list in a dialog-style activity. The GuideType passed by the caller selects a
 * string-array resource. Each array entry is split into lines, and every line becomes a CheckItem
 * in a ListView, checked when it came from the entry whose index equals messageId. The complete
 * button logs an analytics event and finishes the activity.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class GuideDialogActivity extends Activity {

    private static final String TAG = GuideDialogActivity.class.getSimpleName();

    /**
     * Back press keeps the default behaviour and finishes without logging any analytics event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * OnCreateイベントハンドラ.
     * 渡された引数を元に、ガイドメッセージを読込、ListView表示を行う。
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate is called.");
        final Intent intent = getIntent();
        // A missing or unrecognized type leaves text null, so the list is shown empty instead of
        // failing.
        final GuideType type =
                (GuideType) intent.getSerializableExtra("RequestStrings");
        // Defaults to 0, so without this extra the lines of the first array entry are marked.
        final int messageId = intent.getIntExtra("messageId", 0);
        // Google Analyticsに画面名を記録
        final MyApplication app = (MyApplication) getApplication();
        app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_users_guide));
        // Viewセットアップ
        setContentView(R.layout.guide_message_dialog);
        final ListView lv = (ListView) findViewById(R.id.guide_message_dialog_info);
        // 表示アイテム設定
        final StringBuilder sb = new StringBuilder();
        final List<CheckItem> itemList = new ArrayList<CheckItem>();
        String[] text = null;
        // ガイドメッセージのリソース配列を取得する
        if (type == GuideType.RECOGNIZER_CAMERA) {
            text = getResources().getStringArray(R.array.guide_message_text_recognizer_);
        } else if (type == GuideType.RECOGNIZER_EXTENAL_IMAGE) {
            text = getResources().getStringArray(R.array.guide_message_text_album_);
        } else if (type == GuideType.RECOGNIZER_QR_CAMERA) {
            text = getResources()
                    .getStringArray(R.array.guide_message_qr_text_recognizer_);
        } else if (type == GuideType.RECOGNIZER_QR_EXTENAL_IMAGE) {
            text = getResources().getStringArray(R.array.guide_message_qr_text_album_);
        }
        if (text != null) {
            for (int i = 0; i < text.length; i++) {
                final String msg = text[i];
                if (msg == null) {
                    continue;
                }
                final String[] msgList =
                        msg.trim()
                                .replace("　", "")
                                .replace("  ", "\n")
                                .split("\n");
                for (final String str : msgList) {
                    // Empty pieces appear when, for example, four spaces in a row become "\n\n";
                    // skipping them keeps blank rows out of the list.
                    if (str == null || str.isEmpty()) {
                        continue;
                    }
                    // The comparison uses the array index, not the line index, so every line split
                    // from the chosen entry is checked; for example, messageId 2 checks all lines
                    // taken from text[2].
                    if (messageId == i) {
                        itemList.add(new CheckItem(str, true));
                    } else {
                        itemList.add(new CheckItem(str, false));
                    }
                }
            }
        }
        final CheckItemAdapter adapter =
                new CheckItemAdapter(this, R.layout.guide_message_item, itemList);
        lv.setAdapter(adapter);
        // listviewのセルの境界に黒の細い横線を入れて境目が判るように
        lv.setDivider(new ColorDrawable(Color.BLACK));
        lv.setDividerHeight(1);
        // 完了ボタン
        findViewById(R.id.guide_message_dialog_comp_btn).setOnClickListener(
                onCompleteClickListener);
        Logger.verbose(TAG, "onCreate is end.");
    }

    /**
     * 完了ボタン押下時イベントハンドラ.
     * 画面を終了する。
     */
    private final View.OnClickListener onCompleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final MyApplication app = (MyApplication) getApplication();
            // The switch tests the view id, so attaching this listener to any view other than the
            // complete button does nothing.
            switch (v.getId()) {
                case R.id.guide_message_dialog_comp_btn:
                    // Google Analyticsに記録
                    app.getAnalytics().sendEvent(
                            getString(R.string.analytics_category_button),
                            getString(R.string.analytics_action_button_complete)
                    );
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ｘ（閉じる）ボタン押下時イベントハンドラ.
     * 画面を終了する。
     */
    private final View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Unlike the complete handler, this one finishes for whatever view was clicked and
            // logs the close action instead.
            final MyApplication app = (MyApplication) getApplication();
            // Google Analyticsに記録
            app.getAnalytics().sendEvent(
                    getString(R.string.analytics_category_button),
                    getString(R.string.analytics_action_button_close)
            );
            finish();
        }
    };

    /**
     * Guide Type 種別.
     */
    public enum GuideType {
        /**
         * テキスト認識機能カメラモードのガイド.
         */
        RECOGNIZER_CAMERA,
        /**
         * テキスト認識機能アルバムモードのガイド.
         */
        RECOGNIZER_EXTENAL_IMAGE,
        /**
         * QR読み取り機能カメラモードのガイド.
         */
        RECOGNIZER_QR_CAMERA,
        /**
         * QR読み取り機能アルバムモードのガイド.
         */
        RECOGNIZER_QR_EXTENAL_IMAGE,
    }
}
