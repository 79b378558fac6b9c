package app.ixnovan.utsushite.copy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ixnovan.utsushite.copy.log.Logger;

/**
 * Holds one-shot guide and consent flags in the default SharedPreferences, which is a different
 * file from the named store MyApplication uses. Renaming a key loses the value already stored
 * under it.
 */
public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();
    private final SharedPreferences preferences;
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isAgreeLicense() {
        // Every flag defaults to false except the scroll guide, so an unset key reads as not yet
        // agreed or not yet shown.
        boolean isAgree = this.preferences.getBoolean("PREF_KEY_AGREE_LICENSE", false);
        Logger.verbose(TAG, "isAgreeLicense ? " + isAgree);

        return isAgree;
    }

    public boolean setAgreeLicense(boolean agree) {
        Logger.verbose(TAG, "setAgreeLicense is called. agree=" + agree);
        // commit writes synchronously and blocks the caller. The return value is false when the
        // write failed, and the in-memory value may still have changed.
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_AGREE_LICENSE", agree).commit();
        Logger.verbose(TAG, "setAgreeLicense is end. ret=" + ret);

        return ret;
    }

    public boolean isShownTutorial() {
        boolean isShown = preferences.getBoolean("PREF_KEY_SHOW_TUTORIAL", false);
        Logger.verbose(TAG, "isShownTutorial ? " + isShown);

        return isShown;
    }

    public boolean setShownTutorial(boolean shown) {
        Logger.verbose(TAG, "setShownTutorial is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_TUTORIAL", shown).commit();
        Logger.verbose(TAG, "setShownTutorial is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideCameraFirst() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_CAMERA_FIRST", false);
        Logger.verbose(TAG, "isShownOverlapGuideCameraFirst ? " + isShown);
        return isShown;
    }

    public boolean setShownOverlapGuideCameraFirst(boolean shown) {
        Logger.verbose(TAG, "setShownOverlapGuideCameraFirst is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_CAMERA_FIRST", shown).commit();
        Logger.verbose(TAG, "setShownOverlapGuideCameraFirst is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideCameraZoomPanel() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_CAMERA_ZOOM_PANEL", false);
        Logger.verbose(TAG, "isShownOverlapGuideCameraZoomPanel ? " + isShown);
        return isShown;
    }

    public boolean setShownOverlapGuideCameraZoomPanel(boolean shown) {
        Logger.verbose(TAG, "setShownOverlapGuideCameraZoomPanel is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_CAMERA_ZOOM_PANEL", shown).commit();
        Logger.verbose(TAG, "setShownOverlapGuideCameraZoomPanel is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideCameraContrastPanel() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_CAMERA_CONTRAST_PANEL", false);
        Logger.verbose(TAG, "isShownOverlapGuideCameraContrastPanel ? " + isShown);
        return isShown;
    }

    public boolean setShownOverlapGuideCameraContrastPanel(boolean shown) {
        Logger.verbose(TAG, "setShownOverlapGuideCameraContrastPanel is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_CAMERA_CONTRAST_PANEL", shown).commit();
        Logger.verbose(TAG, "setShownOverlapGuideCameraContrastPanel is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideImageFirst() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_IMAGE_FIRST", false);
        Logger.verbose(TAG, "isShownOverlapGuideImageFirst ? " + isShown);
        return isShown;
    }

    public boolean setShownOverlapGuideImageFirst(boolean shown) {
        Logger.verbose(TAG, "setShownOverlapGuideImageFirst is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_IMAGE_FIRST", shown).commit();
        Logger.verbose(TAG, "setShownOverlapGuideImageFirst is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideImageZoomPanel() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_IMAGE_ZOOM_PANEL", false);
        Logger.verbose(TAG, "isShownOverlapGuideImageZoomPanel ? " + isShown);
        return isShown;
    }

    public boolean setShownOverlapGuideImageZoomPanel(boolean shown) {
        Logger.verbose(TAG, "setShownOverlapGuideImageZoomPanel is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_IMAGE_ZOOM_PANEL", shown).commit();
        Logger.verbose(TAG, "setShownOverlapGuideImageZoomPanel is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideImageRotationPanel() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_IMAGE_ROTATION_PANEL", false);
        Logger.verbose(TAG, "isShownTutorial ? " + isShown);

        return isShown;
    }

    public boolean setShownOverlapGuideImageRotationPanel(boolean shown) {
        Logger.verbose(TAG, "setShownTutorial is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_IMAGE_ROTATION_PANEL", shown).commit();
        Logger.verbose(TAG, "setShownTutorial is end. ret=" + ret);

        return ret;
    }

    public boolean isShownOverlapGuideResult() {
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_RESULT", false);
        Logger.verbose(TAG, "isShownOverlapGuideResult ? " + isShown);
        return isShown;
    }

    public boolean setShownOverlapGuideResult(boolean shown) {
        Logger.verbose(TAG, "setShownOverlapGuideResult is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_OVERLAP_GUIDE_RESULT", shown).commit();
        Logger.verbose(TAG, "setShownOverlapGuideResult is end. ret=" + ret);

        return ret;
    }

    public boolean isShownScrollGuide() {
        // This is the only flag defaulting to true, so on a fresh install it already reads as
        // shown.
        boolean isShown = this.preferences.getBoolean("PREF_KEY_SHOW_SCROLL_GUIDE", true);
        Logger.verbose(TAG, "iisShownScrollGuide ? " + isShown);

        return isShown;
    }

    public boolean setShownScrollGuide(boolean shown) {
        Logger.verbose(TAG, "setShownScrollGuide is called. shown=" + shown);
        boolean ret = this.preferences.edit().putBoolean("PREF_KEY_SHOW_SCROLL_GUIDE", shown).commit();
        Logger.verbose(TAG, "setShownScrollGuide is end. ret=" + ret);

        return ret;
    }
}
