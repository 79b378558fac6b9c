package stubs.engine;

import com.mitavik.mobile.ocr4.License;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (Robolectric shadow) for License's native method of the engine SDK's native library libMobileOcrEngine.so.
 * The licence check stays in force: no key and no licence data exist here, so the stand-in refuses every licence
 * data it is given, as the native library does with data it cannot verify.
 */
@Implements(License.class)
public class ShadowLicense {

    @Implementation
    protected static boolean nativeSetLicenseData(long licenseDataPointer, String applicationId) {
        return false;
    }
}
