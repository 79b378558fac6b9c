/*
 * Displays recognized or stored text in a TextReaderFragment, with the drawer locked closed. On
 * first creation, intent extras choose among a history instance (by "history_id"), a report-based
 * instance and a plain-text instance; request codes 111 and 201 also lock the screen to portrait.
 * Text returned from a child activity, such as the editor's "text" extra, is pushed into the
 * fragment. Leaving through back runs cleanupAndFinish, which deletes the file named by the
 * report's text and has the fragment save its text. While the preferences say the result guide has
 * not been shown, focus changes trigger the fragment's overlap guide.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuFragment;

import java.io.File;

public class TextReaderActivity extends CommonActivity {


    private static final String TAG = TextReaderActivity.class.getSimpleName();
    private static final String fragmentTag = TextReaderFragment.class.getName();
    /**
     * Read in setupContent and onWindowFocusChanged to check whether the result guide has been
     * shown.
     */
    private AppPreferences helper = null;

    @Override
    protected void setupContent(Bundle savedInstanceState) {

        // セットアップ

        // Activity側のタイトルはなくす
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above has to come before setContentView, because the framework
        // rejects window features requested after content is set.
        setContentView(R.layout.activity_no_overlay);


        // ヘルパーを初期化
        helper = new AppPreferences(this);

        // Runs only on first creation, so recreation keeps the restored fragment and the
        // orientation lock is not reapplied here.
        if (savedInstanceState == null) {
            RecognizeReport report = getIntent().getParcelableExtra("report");
            String text = getIntent().getStringExtra("text");
            int functionCode = getIntent().getIntExtra("PARAM_KEY_FROM_FUNCTION", -1);
            // Function code and request code are separate extras, and both default to -1. A
            // missing request code therefore never triggers the portrait lock.
            int requestCode = getIntent().getIntExtra("PARAM_KEY_FROM_REQUEST_CODE", -1);
            boolean isHistoryMode = getIntent().getBooleanExtra("history_mode", false);

            // 特定のリクエストからの起動時は縦向き固定
            if (requestCode == 111 || requestCode == 201) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Defaults to -1 when absent and is passed on every construction path except the
            // plain-text one, which also receives it.
            int id = getIntent().getIntExtra("history_id", -1);
            TextReaderFragment fragment;
            // History mode ignores report, text and both codes and loads only by id.
            if(isHistoryMode) {
                Logger.info(TAG, "TextReaderActivity is History mode.");
                fragment = TextReaderFragment.newHistoryInstance(id);
            } else {
                // The report path also receives the text and both codes; the text path gets no
                // request code.
                fragment = report != null ? TextReaderFragment.newInstance(report, text, functionCode, requestCode, id) : TextReaderFragment.newTextInstance(text, functionCode, id);
            }
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, fragmentTag)
                    .commit();
        }

        // リザルト画面のガイドが未表示の場合
        if (helper.isShownOverlapGuideResult() == false) {
            // 画面遷移イベント解析
            MyApplication application = (MyApplication)getApplication();
            application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_result));
        }

    }

    // メニュー項目選択時は何もしない
    @Override
    protected void onMenuItemSelected(AdapterView<?> parent, View view, MainMenuListView.MainMenuItem item) {
    }

    // ドロワーの開閉をロックする
    @Override
    protected void setupMenu(MainMenuListView menuView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected boolean interceptsBack() {
        // Back always cleans up and finishes before returning false.
        cleanupAndFinish();

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult requestCode:" + requestCode);

        // When no result data arrives, the fragment is left unchanged but the screen view below is
        // still sent. A null "text" extra is passed to setText as is.
        if (data != null) {
            String text = data.getStringExtra("text");
            RecognizeReport report =  data.getParcelableExtra("report");
            TextReaderFragment fragment = (TextReaderFragment) getFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null) {
                fragment.setText(text);
            }

        }

        // 画面遷移イベント解析
        MyApplication application = (MyApplication)getApplication();
        application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album_recognize));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Marked final, so subclasses cannot override it. It only logs around the superclass call.
     */
    @Override
    protected final void onDestroy() {
        Logger.verbose(TAG, "onDestroy is called.");
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy is end.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TextReaderFragment fragment = (TextReaderFragment) getFragmentManager().findFragmentByTag(fragmentTag);

        if(fragment != null) {
            switch (item.getItemId()) {
            case R.id.action_share:
                ShareMenuFragment.newInstance(fragment.getText(), fragment.getReport(), false).show(getFragmentManager(), "test");
                return true;
            case R.id.action_copy: {
                ClipboardHelper.copyToClipboard(this, fragment.getText(), R.string.msg_copy_no_input);
                return true;
            }
            default:
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty, so the superclass restore step does not run here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // SaveInstanceState()時に呼び出されるメソッド。
        // 端末の回転時にも呼び出されるので、savedInstanceStateに値を保持する。

        TextReaderFragment fragment = (TextReaderFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        // Stores "" when the fragment is missing. Neither saved key is read back in this class,
        // because setupContent reads only the intent.
        outState.putString("text", fragment != null ? fragment.getText() : "");

        // The report saved here comes from the launch intent, not from the fragment.
        RecognizeReport report = getIntent().getParcelableExtra("report");
        if (report != null) {
            outState.putParcelable("report", report);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain or loss while the preference still says the guide is unshown.
        // The fragment is assumed to be present.
        super.onWindowFocusChanged(hasFocus);

        //フォーカスが変更されたときにオーバーラップガイドを表示するかを判定

        if (helper.isShownOverlapGuideResult() == false) {
            TextReaderFragment fragment = (TextReaderFragment) getFragmentManager().findFragmentByTag(fragmentTag);
            fragment.showOverlapGuide();
        }
    }

    /**
     * Called from back handling, and public so that other code can trigger the same exit.
     */
    public void cleanupAndFinish() {
        RecognizeReport report = getIntent().getParcelableExtra("report");
        // The report's text is used as a file path. Only a non-null, non-empty value is
        // considered.
        if (report != null && report.getText() != null && !report.getText().isEmpty()) {
            File cacheFile = new File(report.getText());
            // Deletion happens only if the file exists, and its boolean result is not checked.
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
        }

        // fragment側で、テキストを保存
        TextReaderFragment fragment = (TextReaderFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            // The fragment saves its text after the file is removed and before the activity
            // finishes.
            fragment.saveText();
        }

        finish();
    }
}
