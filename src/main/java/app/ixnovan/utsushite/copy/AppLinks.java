package app.ixnovan.utsushite.copy;

import android.net.Uri;

public final class AppLinks {

    /**
     * The path repeats webLink's scheme and host after the package name, in android-app form.
     */
    public static final Uri appDeepLink = Uri.parse("android-app://app.ixnovan.utsushite.copy/http/app.ixnovan.utsushite.copy");

    public static final Uri webLink = Uri.parse("http://app.ixnovan.utsushite.copy");

    public enum InputSource {
        CAMERA,
        PICTURE,
        QR_CAMERA,
        QR_PICTURE,
        HISTORY
    }

    public enum LayoutMode {
        MUSHROOM,
        OTHER_APPLICATION,
        SINGLE_LINE
    }
}
