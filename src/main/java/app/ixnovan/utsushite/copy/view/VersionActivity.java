/*
 * Shows the version screen. The installed version name is put into a localized template, and a
 * clickable license label is appended below it. Tapping the label shows a button bar and a WebView
 * that loads a bundled license page chosen by locale. The close controls and the back key hide
 * that page again, while the OK button closes the activity. One click listener serves the OK
 * button and both license close controls, and it tells them apart by view id.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.Locale;

/**
 * バージョン情報画面.
 */
public class VersionActivity extends Activity {

    /**
     * ログタグ.
     */
    private static final String TAG = VersionActivity.class.getSimpleName();

    /**
     * 画面生成時のイベント.
     *
     * @param savedInstanceState saved status
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate is called.");
        MyApplication application = (MyApplication) getApplication();
        application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_version));
        setContentView(R.layout.version);

        PackageManager packageManager = getPackageManager();
        try {
            // Looking up this app's own package info can still throw NameNotFoundException. In
            // that case only the version text setup is skipped, and the OK button below is still
            // wired.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getPackageName(), PackageManager.GET_ACTIVITIES);

            TextView versionInfo = (TextView) findViewById(R.id.version_info);
            String licenseLabel = getResources().getString(R.string.version_open_source_license);
            String versionFormat = getResources().getString(R.string.version_info);
            // The template's VERSION_INFO placeholder is replaced with the versionName. Every
            // occurrence is replaced.
            String versionStr = versionFormat.replace("VERSION_INFO", packageInfo.versionName);
            // The clickable range starts after the version text and the two newlines. For example,
            // a 10-character versionStr gives a start of 12, and the span runs to 12 plus the
            // label length, which is the end of the text.
            int clickableStart = versionStr.length() + "\n\n".length();

            SpannableStringBuilder spannedStr = new SpannableStringBuilder();
            spannedStr.append(versionStr);
            spannedStr.append("\n\n");
            spannedStr.append(licenseLabel);
            // Only the license label is clickable. The span is exclusive at both ends, so text
            // inserted at its edges would not join it.
            spannedStr.setSpan(new ClickableSpan() {
                                   @Override
                                   public void onClick(View widget) {
                                       showLicense();
                                   }
                               }, clickableStart, clickableStart + licenseLabel.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            versionInfo.setText(spannedStr);
            // Without LinkMovementMethod the TextView would not send touches to the ClickableSpan,
            // and tapping the label would do nothing.
            versionInfo.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        // clickListener is a field initializer, so it already exists when onCreate runs.
        findViewById(R.id.version_ok_btn).setOnClickListener(clickListener);

        Logger.verbose(TAG, "onCreate is end.");
    }

    /**
     * クリックイベントのリスナ.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyApplication application = (MyApplication) getApplication();

            // Both license close controls do the same thing: they hide the button bar and the
            // WebView, and the version screen stays open.
            if (view.getId() == R.id.btn_license_close
                    || view.getId() == R.id.text_license_close) {
                application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_close));
                findViewById(R.id.view_button_bar).setVisibility(View.GONE);
                WebView webView = (WebView) findViewById(R.id.view_license_web);
                webView.setVisibility(View.GONE);
            } else if (view.getId() == R.id.version_ok_btn) {
                ((MyApplication) getApplication()).getAnalytics().sendEvent(
                        VersionActivity.this.getString(R.string.analytics_category_button),
                        VersionActivity.this.getString(R.string.analytics_action_button_close));
                // Only the OK button finishes the activity. Ids not handled here are ignored.
                VersionActivity.this.finish();
            }
        }
    };

    /**
     * ライセンス情報を表示する.
     */
    private void showLicense() {
        MyApplication application = (MyApplication) getApplication();
        application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_license_info));
        application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                getString(R.string.analytics_action_button_license));
        findViewById(R.id.view_button_bar).setVisibility(View.VISIBLE);
        // The close listeners are attached each time the license is shown. Setting the same
        // listener again replaces the earlier one, so handling does not pile up.
        findViewById(R.id.btn_license_close).setOnClickListener(clickListener);
        findViewById(R.id.text_license_close).setOnClickListener(clickListener);

        WebView webView = (WebView) findViewById(R.id.view_license_web);
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);//セキュリティ上問題になる場合はFalseに

        Locale locale = Locale.getDefault();
        // Only an exact ja_JP default locale gets the Japanese page. Every other locale, including
        // ja without a country, gets the English page.
        if (locale.equals(Locale.JAPAN)) {
            webView.loadUrl("file:///android_asset/html/licenses.html");
        } else {
            webView.loadUrl("file:///android_asset/html/licenses_en.html");
        }
        // The WebView is made visible last. Its visibility is also what onBackPressed checks to
        // decide whether to close the license or the screen.
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * 戻るボタン押下時のアクション.
     */
    @Override
    public void onBackPressed() {
        // Back first hides the license page when it is visible, and leaves the screen only otherwise.
        if (findViewById(R.id.view_license_web).getVisibility() == View.VISIBLE) {
            // The button bar is hidden together with the WebView, just as in the close-button
            // handling.
            findViewById(R.id.view_button_bar).setVisibility(View.GONE);
            findViewById(R.id.view_license_web).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
