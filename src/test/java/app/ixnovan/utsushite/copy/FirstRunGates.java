package app.ixnovan.utsushite.copy;

import android.content.Context;

/** Test helper: the state a user leaves after agreeing to the licence and going through the tutorial and guides. */
public final class FirstRunGates {

    private FirstRunGates() {
    }

    public static void pass(Context context) {
        AppPreferences preferences = new AppPreferences(context);
        preferences.setAgreeLicense(true);
        preferences.setShownTutorial(true);
        preferences.setShownOverlapGuideCameraFirst(true);
        preferences.setShownOverlapGuideCameraZoomPanel(true);
        preferences.setShownOverlapGuideCameraContrastPanel(true);
        preferences.setShownOverlapGuideImageFirst(true);
        preferences.setShownOverlapGuideImageZoomPanel(true);
        preferences.setShownOverlapGuideImageRotationPanel(true);
        preferences.setShownOverlapGuideResult(true);
    }
}
