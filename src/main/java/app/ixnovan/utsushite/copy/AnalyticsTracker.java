package app.ixnovan.utsushite.copy;

import android.app.Application;

import app.ixnovan.utsushite.copy.log.Logger;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Forwards screen views and events to a single tracker that is set up once in the constructor.
 */
public final class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    private final Tracker tracker;

    public AnalyticsTracker(Application app) {

        GoogleAnalytics instance = GoogleAnalytics.getInstance(app);
        instance.setDryRun(false);
        this.tracker = instance.newTracker("UA-XXXXXXXX-X");
        this.tracker.setAppVersion("2.3.a");
        this.tracker.setAppName(app.getResources().getString(R.string.app_name_for_analytics));
        this.tracker.enableExceptionReporting(false);
        this.tracker.setAnonymizeIp(false);
        this.tracker.enableAdvertisingIdCollection(true);
    }

    public void sendScreenView(String name) {

        Logger.info(TAG, "sendScreenView is called. name=" + name);

        this.tracker.setScreenName(name);
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The shorter overloads fill in an empty label and a value of 0, so every event goes through
     * the four-argument form.
     */
    public void sendEvent(String category, String action) {
        sendEvent(category, action, "", 0L);
    }

    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0L);
    }

    public void sendEvent(String category, String action, String label, long value) {

        // The value is sent to the tracker but is not logged.
        Logger.info(TAG, "sendEvent is called. category=" + category + ", action=" + action + ", label=" + label);

        this.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }
}
