/*
 * Runs a four-page swipe tutorial and reports back to its caller through the result set in finish.
 * onCreate loads the onboarding preferences and copies the caller's tutorial mode extra into the
 * result intent. It then builds the pager and either starts the license screen with request code
 * 11 or logs a screen view. Scrolling disables all buttons; when it settles, the progress image
 * and buttons are updated and the click listeners are attached again. One shared listener moves
 * the pager or ends the tutorial, marking it shown with RESULT_OK, and then logs a button event.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity {

    /* チュートリアルページ数 */
    private final int pageCount = 4;

    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK only in completeTutorial or closeTutorial.
     * Leaving by back on the first page, or after declining the license, therefore reports cancel.
     */
    private int resultCode = RESULT_CANCELED;

    /**
     * Carries the tutorial mode extra from the launching intent back to the caller; onCreate fills
     * it.
     */
    private Intent resultIntent = new Intent();

    private PageAdapter pageAdapter = null;

    private AppPreferences onboardingState = null;

    private static final String TAG = TutorialActivity.class.getSimpleName();

    /**
     * Every exit path ends here, so the caller receives the result code and intent as they stand
     * at this moment.
     */
    @Override
    public final void finish() {
        setResult(resultCode, resultIntent);
        super.finish();
    }

    private void updateProgressIndicator(final int position) {
        // Positions 0 to 2 each pick their own image; any other value, including the last page 3,
        // shows the fourth.
        ImageView iv = (ImageView) findViewById(R.id.tutorial_progress);
        if (position == 0) {
            iv.setImageResource(R.drawable.tutorial_progress1);
        } else if (position == 1) {
            iv.setImageResource(R.drawable.tutorial_progress2);
        } else if (position == 2) {
            iv.setImageResource(R.drawable.tutorial_progress3);
        } else {
            iv.setImageResource(R.drawable.tutorial_progress4);
        }
        iv.invalidate();
    }

    private void setButtonVisibility(final int viewId, final int visibility) {
        View button = findViewById(viewId);
        button.setVisibility(visibility);
    }

    /**
     * Only the last page (pageCount - 1 = 3) hides both next controls and shows complete. Pages 0,
     * 1 and 2 get identical settings, with the next controls shown and complete hidden.
     */
    private void updateNavButtons(final int position) {
        if (position == pageCount - 1) {
            setButtonVisibility(R.id.tutorial_btn_next, View.GONE);
            setButtonVisibility(R.id.tutorial_btn_complete, View.VISIBLE);
            setButtonVisibility(R.id.btn_tutorial_next, View.GONE);
            setButtonVisibility(R.id.text_tutorial_next, View.GONE);
        } else if (position == 0) {
            setButtonVisibility(R.id.tutorial_btn_next, View.VISIBLE);
            setButtonVisibility(R.id.tutorial_btn_complete, View.GONE);
            setButtonVisibility(R.id.btn_tutorial_next, View.VISIBLE);
            setButtonVisibility(R.id.text_tutorial_next, View.VISIBLE);
        } else {
            setButtonVisibility(R.id.tutorial_btn_next, View.VISIBLE);
            setButtonVisibility(R.id.tutorial_btn_complete, View.GONE);
            setButtonVisibility(R.id.btn_tutorial_next, View.VISIBLE);
            setButtonVisibility(R.id.text_tutorial_next, View.VISIBLE);
        }
    }

    /**
     * Must run after onboardingState is set in onCreate, since it reads whether the tutorial was
     * shown before.
     */
    private void setupPager() {
        pageAdapter = new PageAdapter(this);
        final ViewPager pager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Logger.verbose(TAG, "onPageSelected is called. position=" + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.verbose(TAG, "onPageScrolled is called. position=" + position + ", positionOffset=" + positionOffset + ", positoinOffsetPixels=" + positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                final int position = pager.getCurrentItem();
                Logger.verbose(TAG, "onPageScrollStateChanged is called. state=" + state + ", positon=" + position);
                // Listeners are attached only when the pager is idle and cleared otherwise, so no
                // button acts while a swipe or smooth scroll is in progress.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateProgressIndicator(position);
                    updateNavButtons(position);
                    findViewById(R.id.tutorial_btn_next).setOnClickListener(buttonClickListener);
                    findViewById(R.id.tutorial_btn_complete).setOnClickListener(buttonClickListener);
                    // The close listeners are attached here even on a first run; setupPager set
                    // those views GONE, and a GONE view receives no clicks.
                    findViewById(R.id.btn_tutorial_close).setOnClickListener(buttonClickListener);
                    findViewById(R.id.text_tutorial_close).setOnClickListener(buttonClickListener);
                    findViewById(R.id.btn_tutorial_next).setOnClickListener(buttonClickListener);
                    findViewById(R.id.text_tutorial_next).setOnClickListener(buttonClickListener);
                } else {
                    findViewById(R.id.tutorial_btn_next).setOnClickListener(null);
                    findViewById(R.id.tutorial_btn_complete).setOnClickListener(null);
                    findViewById(R.id.btn_tutorial_close).setOnClickListener(null);
                    findViewById(R.id.text_tutorial_close).setOnClickListener(null);
                    findViewById(R.id.btn_tutorial_next).setOnClickListener(null);
                    findViewById(R.id.text_tutorial_next).setOnClickListener(null);
                }
            }
        });
        // addPage does not notify the pager, so all four pages are added before setAdapter.
        pageAdapter.addPage(new PageAdapter.PageInfo(R.id.tutorial_01, R.string.tutorial_msg_01, R.drawable.parts_pics_tutorial_first));
        pageAdapter.addPage(new PageAdapter.PageInfo(R.id.tutorial_02, R.string.tutorial_msg_02, R.drawable.parts_pics_tutorial_second));
        pageAdapter.addPage(new PageAdapter.PageInfo(R.id.tutorial_03, R.string.tutorial_msg_03, R.drawable.parts_pics_tutorial_third));
        pageAdapter.addPage(new PageAdapter.PageInfo(R.id.tutorial_04, R.string.tutorial_msg_04, R.drawable.parts_pics_tutorial_fourth));
        pager.setAdapter(pageAdapter);
        // Sets up the page 0 state without waiting for a scroll event: complete hidden and the
        // next controls live.
        setButtonVisibility(R.id.tutorial_btn_complete, View.GONE);
        findViewById(R.id.tutorial_btn_next).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_tutorial_next).setOnClickListener(buttonClickListener);
        findViewById(R.id.text_tutorial_next).setOnClickListener(buttonClickListener);
        if (onboardingState.isShownTutorial()) { // チュートリアルが初回起動時ではない場合は閉じるボタンを有効にする
            findViewById(R.id.btn_tutorial_close).setOnClickListener(buttonClickListener);
            findViewById(R.id.text_tutorial_close).setOnClickListener(buttonClickListener);
        } else {
            setButtonVisibility(R.id.btn_tutorial_close, View.GONE);
            setButtonVisibility(R.id.text_tutorial_close, View.GONE);
        }
    }

    /**
     * On page 0 back leaves the tutorial with the current result code; elsewhere it scrolls one
     * page left, for example from page 2 to 1.
     */
    protected void goBack() {
        final ViewPager pager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        final int position = pager.getCurrentItem();
        if (position == 0) {
            finish();
        } else {
            pager.setCurrentItem(position - 1, true);
        }
    }

    /**
     * ViewPager limits the index to its page count, so on the last page this stays put; that page
     * shows complete instead of the next controls.
     */
    protected void goNext() {
        final ViewPager pager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /**
     * Marks the tutorial shown before finishing, which makes the close buttons active on later
     * runs, and reports RESULT_OK.
     */
    protected void completeTutorial() {
        onboardingState.setShownTutorial(true);
        resultCode = RESULT_OK;
        finish();
    }

    /**
     * Same outcome as completeTutorial; the listener tells the two apart only by the analytics
     * action it sends.
     */
    protected void closeTutorial() {
        resultCode = RESULT_OK;
        onboardingState.setShownTutorial(true);
        finish();
    }

    /**
     * Back steps through the pages instead of closing at once; only page 0 finishes.
     */
    @Override
    public final void onBackPressed() {
        goBack();
    }
    
    /**
     * Only request code 11, the license screen started in onCreate, is handled. The returned
     * result code is not read; the stored agreement flag decides instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) { // 遷移元が利用規約の場合
            if (onboardingState.isAgreeLicense() == false) { // 利用規約で同意されなかった場合は画面を閉じる
                ((MyApplication) getApplication()).setSaveEnabled(false);
                finish();
            } else { // 利用規約で同意された場合
                if (onboardingState.isShownTutorial()) { // チュートリアルが初回起動時ではない場合
                    ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_tutorial_menu));
                } else {
                    ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_tutorial_first));
                }
            }
        }
    }

    /**
     * Each button id maps to a navigation call and an analytics action string. An unknown id
     * leaves action_id at -1 and sends nothing. finish does not end this method, so the event is
     * still sent after complete or close.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int action_id = -1;
            if (v.getId() == R.id.tutorial_btn_next) {
                action_id = R.string.analytics_action_button_next;
                goNext();
            } else if (v.getId() == R.id.tutorial_btn_complete) {
                action_id = R.string.analytics_action_button_tutorial_complete;
                completeTutorial();
            } else if (v.getId() == R.id.btn_tutorial_close) {
                action_id = R.string.analytics_action_button_close;
                closeTutorial();
            } else if (v.getId() == R.id.btn_tutorial_next) {
                action_id = R.string.analytics_action_button_next;
                goNext();
            } else if (v.getId() == R.id.text_tutorial_next) {
                action_id = R.string.analytics_action_button_next;
                goNext();
            } else if (v.getId() == R.id.text_tutorial_close) {
                action_id = R.string.analytics_action_button_close;
                closeTutorial();
            }

            if (action_id != -1) {
                ((MyApplication) getApplication()).getAnalytics().sendEvent(getString(R.string.analytics_category_button), getString(action_id));
            }
        }
    };

    /**
     * Pager adapter over a list of PageInfo entries; it inflates a new page view for each position
     * requested and removes it again on destroy.
     */
    public static class PageAdapter extends PagerAdapter {

        private final LayoutInflater inflater;

        private final Context context;

        /**
         * Resource ids for one page: the id given to the inflated page view, its message string
         * and its image.
         */
        public static class PageInfo {
            public int pageId;
            public int messageId;
            public int imageId;

            public PageInfo(final int pageId, final int messageId, final int imageId) {
                this.pageId = pageId;
                this.messageId = messageId;
                this.imageId = imageId;
            }
        }

        private final List<PageInfo> pages = new ArrayList<PageInfo>();

        public PageAdapter(final Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        public boolean addPage(final PageInfo page) {
            return pages.add(page);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example position 2 reads the third PageInfo, so the page gets the third entry's
            // id, message and image.
            PageInfo infoPage = pages.get(position);
            // Inflated without a parent and then added to the container by hand; the returned view
            // is also the key that isViewFromObject compares.
            View tutorialPage = inflater.inflate(R.layout.tutorial_body, null);
            tutorialPage.setId(infoPage.pageId);
            ImageView iv = (ImageView) tutorialPage.findViewById(R.id.tutorial_image);
            iv.setImageResource(infoPage.imageId);
            ((TextView) tutorialPage.findViewById(R.id.tutorial_message)).setText(infoPage.messageId);
            container.addView(tutorialPage);
            return tutorialPage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * AppPreferences must be created before setupPager, which reads whether the tutorial was
     * shown.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate is called.");
        setTitle(R.string.menu_item_help_tutorial);
        setContentView(R.layout.tutorial);
        onboardingState = new AppPreferences(this);
        Intent intent = getIntent();
        // getStringExtra gives null when the extra is absent, and that null is put into the result
        // intent as it is.
        String tutorialMode = intent.getStringExtra("EXTRA_KEY_TUTORIAL_MODE");
        resultIntent.putExtra("EXTRA_KEY_TUTORIAL_MODE", tutorialMode);
        setupPager();
        // 利用規約に同意しているかを判定する
        if (onboardingState.isAgreeLicense() == false) { // 同意していなければ利用規約の画面に遷移する
            // The license screen is started with request code 11, the value onActivityResult
            // checks.
            Intent licenseIntent = new Intent();
            licenseIntent.setClassName(MyApplication.class.getPackage().getName(), LicenseAgreementActivity.class.getName());
            startActivityForResult(licenseIntent, 11);
        } else { // 利用規約に同意している場合
            if (onboardingState.isShownTutorial()) { // チュートリアルが初回起動時ではない場合
                ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_tutorial_menu));
            } else {
                ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_tutorial_first));
            }
        }
        Logger.verbose(TAG, "onCreate is end.");
    }

    /**
     * These lifecycle methods only log around the platform call; they are final, so subclasses
     * cannot override them.
     */
    @Override
    protected final void onDestroy() {
        Logger.verbose(TAG, "onDestroy is called.");
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy is end.");
    }

    @Override
    protected final void onPause() {
        Logger.verbose(TAG, "onPause is called.");
        super.onPause();
        Logger.verbose(TAG, "onPause is end.");
    }

    @Override
    protected final void onRestart() {
        Logger.verbose(TAG, "onRestart is called.");
        super.onRestart();
        Logger.verbose(TAG, "onRestart is end.");
    }

    @Override
    protected final void onResume() {
        Logger.verbose(TAG, "onResume is called.");
        super.onResume();
        Logger.verbose(TAG, "onResume is end.");
    }

    @Override
    protected final void onStart() {
        Logger.verbose(TAG, "onStart is called.");
        super.onStart();
        Logger.verbose(TAG, "onStart is end.");
    }

    @Override
    protected final void onStop() {
        Logger.verbose(TAG, "onStop is called.");
        super.onStop();
        Logger.verbose(TAG, "onStop is end.");
    }

}
