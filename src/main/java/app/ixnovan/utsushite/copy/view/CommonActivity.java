/*
 * Base screen for activities that share a left navigation drawer holding the main menu. The final
 * onCreate runs the subclass's setupContent and then setupDrawer, which looks up the drawer and
 * menu views, builds an ActionBarDrawerToggle and fills the menu through the setupMenu hook.
 * Clicking a listed help, about, feedback or recognize-mode entry sends an analytics event. Every
 * menu click then goes to onMenuItemSelected and closes the drawer. Helpers open the guide,
 * tutorial, help and version screens with fixed request codes, or open the store, share or mail
 * apps, showing a toast when no app takes the intent.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.GuideInfo;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;

public abstract class CommonActivity extends FragmentActivity implements DrawerLayout.DrawerListener {
    private static final String TAG = CommonActivity.class.getSimpleName();

    /**
     * Set in setupDrawer from R.id.drawer_layout; Back, resume, the menu and toggleDrawer all act
     * on its left drawer.
     */
    protected DrawerLayout drawerLayout;

    /**
     * Registered as the layout's only drawer listener; it forwards each callback to this activity.
     */
    protected ActionBarDrawerToggle drawerToggle;

    protected MainMenuListView menuList;

    /**
     * Called from onCreate before setupDrawer, so it must put in place the layout holding
     * R.id.drawer_layout and R.id.main_menu_list that setupDrawer looks up by id.
     */
    protected abstract void setupContent(Bundle savedInstanceState);

    /**
     * Receives each clicked menu item after its analytics event is sent and before the drawer
     * closes.
     */
    protected abstract void onMenuItemSelected( AdapterView<?> parent, View view, MainMenuListView.MainMenuItem item);

    /**
     * Empty drawer callbacks; subclasses override them to react, since the toggle built in
     * setupDrawer forwards every drawer event here.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * Opens GuideDialogActivity with the guide type and message resource as extras under request
     * code 94; the target class is named explicitly within the package of MyApplication.
     */
    protected final void startGuideDialog( GuideDialogActivity.GuideType type, int messageId) {
        Intent intent = new Intent();
        String packageName = MyApplication.class.getPackage().getName();
        String className = GuideDialogActivity.class.getName();
        intent.setClassName(packageName, className);
        intent.putExtra("RequestStrings", type);
        intent.putExtra("messageId", messageId);
        startActivityForResult(intent, 94);
    }

    /**
     * Starts OverlapGuideActivity with a GuideInfo built from the guide mode and size, under
     * request code 95, which both overloads share.
     */
    protected final void startOverlapGuide(OverlapGuideView.GuideMode mode, int width, int height) {
        Intent intent = new Intent();
        String packageName = MyApplication.class.getPackage().getName();
        String className = OverlapGuideActivity.class.getName();
        intent.setClassName(packageName, className);
        intent.putExtra("guide_view", new GuideInfo(mode, width, height));
        startActivityForResult(intent, 95);
    }

    /**
     * Same as the three-argument form, adding the isContrast and isLight flags as extras.
     */
    protected final void startOverlapGuide(OverlapGuideView.GuideMode mode, int width, int height, boolean contrast, boolean light) {
        Intent intent = new Intent();
        String packageName = MyApplication.class.getPackage().getName();
        String className = OverlapGuideActivity.class.getName();
        intent.setClassName(packageName, className);
        intent.putExtra("guide_view", new GuideInfo(mode, width, height));
        intent.putExtra("isContrast", contrast);
        intent.putExtra("isLight", light);
        startActivityForResult(intent, 95);
    }

    /**
     * Called by setupMainMenu before setAdapter, so items added here are in the list when the
     * adapter is built.
     */
    protected abstract void setupMenu(MainMenuListView menu);

    public void setupMainMenu(boolean withHeader) {
        menuList = (MainMenuListView) this.findViewById(R.id.main_menu_list);


        if (withHeader) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = inflater.inflate(R.layout.menu_header, menuList, false);
            ImageButton headerButton = (ImageButton) header.findViewById(R.id.menu_header_btn);

            // The header button only sends the close event and closes the drawer; it does not go
            // through onMenuItemSelected.
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyApplication) getApplication()).getAnalytics().sendEvent(
                            getString(R.string.analytics_category_menu),
                            getString(R.string.analytics_action_menu_close));

                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            });
            // Not selectable: the header row holds no menu item, so keys and clicks pass over it.
            menuList.addHeaderView(header, null, false);
        }
        setupMenu(menuList);
        menuList.setAdapter();
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position counts the header row when one was added; getItemAtPosition on the list
                // takes that into account and returns the menu item.
                MainMenuListView.MainMenuItem item = (MainMenuListView.MainMenuItem) parent.getItemAtPosition(position);

                // -1 means no event: picks outside the listed titles send no analytics. A label is
                // attached unless getAnalyticsLabelResId returns -1.
                int actionId = -1;
                int labelId = -1;

                // Maps the item's title resource to an analytics action. The five help entries
                // share one action, the three evaluation entries share another, the four
                // recognize-mode entries share a third, and the version entry has its own. Each
                // uses the item's own label, and any other title falls to default and keeps -1.
                switch (item.getTextResId()) {
                    case R.string.menu_item_help_tutorial:
                        actionId = R.string.analytics_action_menu_help;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_help_howto:
                        actionId = R.string.analytics_action_menu_help;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_help_overlap_guide:
                        actionId = R.string.analytics_action_menu_help;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_help_show_scroll_guide:
                        actionId = R.string.analytics_action_menu_help;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_help_hide_scroll_guide:
                        actionId = R.string.analytics_action_menu_help;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_about_version:
                        actionId = R.string.analytics_action_menu_about_app;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_evaluation_store:
                        actionId = R.string.analytics_action_menu_feedback;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_evaluation_report:
                        actionId = R.string.analytics_action_menu_feedback;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_evaluation_recommend:
                        actionId = R.string.analytics_action_menu_feedback;
                        labelId = item.getAnalyticsLabelResId();
                        break;

                    case R.string.menu_item_recognize_mode_camera:
                        actionId = R.string.analytics_action_menu_recognize_mode;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_recognize_mode_qr_camera:
                        actionId = R.string.analytics_action_menu_recognize_mode;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_recognize_mode_picture:
                        actionId = R.string.analytics_action_menu_recognize_mode;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    case R.string.menu_item_recognize_mode_qr_picture:
                        actionId = R.string.analytics_action_menu_recognize_mode;
                        labelId = item.getAnalyticsLabelResId();
                        break;
                    default:
                        break;
                }

                // Sends category and action, adding the label only when the item supplies one.
                if ( actionId != -1 ) {
                    if (labelId == -1) {
                        ((MyApplication) getApplication()).getAnalytics().sendEvent(
                                getString(R.string.analytics_category_menu),
                                getString(actionId));
                    } else {
                        ((MyApplication) getApplication()).getAnalytics().sendEvent(
                                getString(R.string.analytics_category_menu),
                                getString(actionId),
                                getString(labelId));
                    }
                }

                // The subclass handles the pick before the drawer starts closing.
                CommonActivity.this.onMenuItemSelected(parent, view, item);
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
    }

    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Each override lets the toggle do its own handling through super first, so the indicator
        // state updates, then passes the event to the matching method of this activity.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_action_settings_on,
                R.string.drawer_open, /*"open drawer description" */
                R.string.drawer_close /* "close drawer description" */) {

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                CommonActivity.this.onDrawerStateChanged(newState);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                CommonActivity.this.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                CommonActivity.this.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                CommonActivity.this.onDrawerOpened(view);
            }
        };

        // Always built with the header, which gives a close button inside the drawer.
        this.setupMainMenu(true);

        drawerToggle.setDrawerIndicatorEnabled(true);
        // Only the toggle is registered, so this activity's listener methods are reached solely
        // through the toggle's forwarding overrides.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setScrimColor(getResources().getColor(R.color.dimmer));

        // getActionBar returns null for themes without an action bar, so the home button, title
        // and icon are set only when one exists.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("           ");
            ab.setIcon(R.drawable.ic_action_settings_on);
        }
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerOpened(View view) {
    }

    /**
     * Hook for subclasses: return true to consume Back while the drawer is closed, so
     * super.onBackPressed is skipped.
     */
    protected boolean interceptsBack() {
        return false;
    }


    /**
     * Only the openDrawer branch records the menu-button analytics event.
     */
    public void toggleDrawer() {
        boolean opened = drawerLayout.isDrawerOpen(Gravity.LEFT);
        if (opened) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
            ((MyApplication) getApplication()).getAnalytics().sendEvent(
                    getString(R.string.analytics_category_button),
                    getString(R.string.analytics_action_button_menu));
        }
    }

    /**
     * Request codes 91, 92 and 93 here, and 94 and 95 above, tell the launched screens apart when
     * their results come back.
     */
    protected final void openTutorial() {
        Intent intent = new Intent();
        String packageName = MyApplication.class.getPackage().getName();
        String className = TutorialActivity.class.getName();
        intent.setClassName(packageName, className);
        startActivityForResult(intent, 91);
    }

    protected final void openHelp() {
        Intent intent = new Intent();
        String packageName = MyApplication.class.getPackage().getName();
        String className = HelpActivity.class.getName();
        intent.setClassName(packageName, className);
        startActivityForResult(intent, 92);
    }

    protected final void openVersion() {
        Intent intent = new Intent();
        String packageName = MyApplication.class.getPackage().getName();
        String className = VersionActivity.class.getName();
        intent.setClassName(packageName, className);
        startActivityForResult(intent, 93);
    }

    /**
     * Opens the store listing for this package through a market URI; if no app handles it, the
     * exception is logged and a toast is shown instead.
     */
    protected final void rateApp() {
        String packageName = MyApplication.class.getPackage().getName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            Toast.makeText(this, R.string.msg_cannot_go_to_market, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a plain-text subject and body through any app that accepts ACTION_SEND; failures are
     * logged and reported with a toast.
     */
    protected final void recommendApp() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_recommend_subject));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_recommend_body));
        try {
            startActivity(i);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            Toast.makeText(this, R.string.msg_cannot_send_mail, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Final so the drawer check cannot be bypassed: while isDrawerOpen(Gravity.LEFT) is true, Back calls closeDrawer
     * instead of reaching the activity.
     */
    @Override
    public final void onBackPressed() {

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            if (!interceptsBack()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps the toggle's drawer indicator in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Final so every subclass gets this order: content first, then the drawer built on top of it.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContent(savedInstanceState);
        setupDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen always resumes with the drawer shut; the null check covers a layout without
        // R.id.drawer_layout, where findViewById returned null.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the choice to mail apps; the body template is filled
     * with a fixed app version string, the device model and the OS release.
     */
    protected final void sendReport() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_report_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_report_body,
                "2.3.a", Build.MODEL, Build.VERSION.RELEASE));

        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            Toast.makeText(this, R.string.msg_cannot_send_mail, Toast.LENGTH_SHORT).show();
        }
    }

}
