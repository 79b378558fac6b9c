/*
 * Hosts a SingleTextEditorFragment for editing recognized text, with the side drawer locked closed
 * and drawer menu selections ignored. On first creation the fragment is built from the intent's
 * "report" parcelable if present, otherwise from its "text" string, together with the
 * "PARAM_KEY_FROM_FUNCTION" code. Share, copy and finishWithResult all look the fragment up by its
 * tag and read its edited text and report. finishWithResult hands both back to the caller as
 * RESULT_OK.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;
import app.ixnovan.utsushite.copy.view.menu.ShareMenuFragment;

public class TextEditorActivity extends CommonActivity {

    @SuppressWarnings("unused")
    private static final String TAG = TextEditorActivity.class.getSimpleName();
    /**
     * The fragment's class name serves as its lookup key. Every findFragmentByTag call below
     * depends on add() using this same tag.
     */
    private static final String fragmentTag = SingleTextEditorFragment.class.getName();
    private AppPreferences helper = null;

    @Override
    protected void setupContent(Bundle savedInstanceState) {

        setContentView(R.layout.activity_no_overlay);


        // ヘルパーを初期化
        helper = new AppPreferences(this);

        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            RecognizeReport report = getIntent().getParcelableExtra("report");
            String text = getIntent().getStringExtra("text");
            int requestCode = getIntent().getIntExtra("PARAM_KEY_FROM_FUNCTION", -1);

            // A report takes precedence over plain text, and the text may be null. requestCode is
            // -1 when the extra is absent.
            SingleTextEditorFragment fragment = report != null ? SingleTextEditorFragment.newInstance(report, requestCode) : SingleTextEditorFragment.newInstance(text, requestCode);
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, fragmentTag)
                    .commit();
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

    /**
     * Returns false without doing anything else, whereas TextReaderActivity saves and finishes
     * before returning false.
     */
    @Override
    protected boolean interceptsBack() {
        return false;
    }

    /**
     * Ignores the request code, result code and data. It only records the editor screen view
     * whenever any activity started from here returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 画面遷移イベント解析
        MyApplication application = (MyApplication)getApplication();
        application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_text_edit));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the fragment is not found, the editor's own actions are skipped and the item falls
        // through to the superclass.
        SingleTextEditorFragment fragment = (SingleTextEditorFragment) getFragmentManager().findFragmentByTag(fragmentTag);

        if(fragment != null) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    ShareMenuFragment.newInstance(fragment.getEditedText(), fragment.getReport(), false).show(getFragmentManager(), "test");
                    return true;
                case R.id.action_copy: {
                    // Copies the current edited text, passing msg_copy_no_input along as the
                    // message resource.
                    ClipboardHelper.copyToClipboard(this, fragment.getEditedText(), R.string.msg_copy_no_input);
                    return true;
                }
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment must exist, because its report and text are read without a null check. The
     * intent names TextReaderActivity but is only used as result data. Its "report" and "text"
     * keys match what TextReaderActivity.onActivityResult reads.
     */
    public void finishWithResult() {
        SingleTextEditorFragment fragment = (SingleTextEditorFragment) getFragmentManager().findFragmentByTag(fragmentTag);

        Intent i = new Intent(this, TextReaderActivity.class);
        i.putExtra("report", fragment.getReport());
        i.putExtra("text", fragment.getEditedText());
        setResult(RESULT_OK, i);

        finish();
    }
}
