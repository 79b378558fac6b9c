/*
 * Hosts a HistoryListFragment in a title-less window. The layout mode comes from the optional
 * "mode" intent extra, defaults to SINGLE_LINE, and is exposed through getMode. Whenever a started
 * activity returns, the history screen name is resent to analytics and the fragment refreshes its
 * list. finishScreen is a public way to close this activity.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

public class HistoryListActivity extends Activity {

    private static final String logTag = HistoryListActivity.class.getSimpleName();

    private static final String fragmentTag = HistoryListFragment.class.getName();

    /** 設定データにアクセスするためのヘルパークラス */
    private AppPreferences dataHelper = null;

    private AppLinks.LayoutMode mode = AppLinks.LayoutMode.SINGLE_LINE;

    private HistoryListFragment fragment;


    /**
     * このActivityを終了します。
     */
    public void finishScreen() {
        // Public wrapper around finish() for code that holds a reference to this activity.
        finish();
    }

    public AppLinks.LayoutMode getMode() {
        return mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(logTag, "onActivityResult requestCode:" + requestCode);

        // 画面名を送信します
        ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_history));

        // 履歴の更新
        fragment.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(logTag, "onCreate is called.");
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_no_overlay);

        dataHelper = new AppPreferences(this);

        Intent intent = getIntent();
        // The extra must hold a serialized AppLinks.LayoutMode, or the cast fails; without the
        // extra, the mode stays SINGLE_LINE.
        if (intent.hasExtra("mode"))
            mode = (AppLinks.LayoutMode) intent.getSerializableExtra("mode");

        // On recreation the fragment manager has already restored the list under fragmentTag.
        fragment = (HistoryListFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        // A fragment is created and added only on first creation, so recreation does not stack a
        // second list into content_frame.
        if (fragment == null) {
            fragment = HistoryListFragment.newInstance(this);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, fragment, fragmentTag)
                    .commit();
        }

        Logger.verbose(logTag, "onCreate is end.");
    }

    @Override
    protected final void onDestroy() {
        Logger.verbose(logTag, "onDestroy is called.");
        super.onDestroy();
        Logger.verbose(logTag, "onDestroy is end.");
    }
}
