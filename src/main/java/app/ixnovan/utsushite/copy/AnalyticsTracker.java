package app.ixnovan.utsushite.copy;

import android.app.Application;
import android.content.Context;

import app.ixnovan.utsushite.copy.log.Logger;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.g;

/**
 * Forwards screen views and events to a single tracker that is set up once in the constructor.
 */
public final class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    private final g tracker;

    public AnalyticsTracker(Application app) {

        c instance = c.a((Context) app);
        instance.a(false);
        this.tracker = instance.a("UA-XXXXXXXX-X");
        this.tracker.c("2.3.a");
        this.tracker.b(app.getResources().getString(R.string.app_name_for_analytics));
        this.tracker.b(false);
        this.tracker.a(false);
        this.tracker.c(true);
    }

    public void sendScreenView(String name) {

        Logger.info(TAG, "sendScreenView is called. name=" + name);

        this.tracker.a(name);
        this.tracker.a(new com.google.android.gms.analytics.d.d_2().a());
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

        this.tracker.a(new com.google.android.gms.analytics.d.a().a(category).b(action).c(label).a(value).a());
    }
}
