package stubs.engine;

import com.mitavik.mobile.ocr4.OcrEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (Robolectric shadow) for loading the engine SDK's native library libMobileOcrEngine.so, which is outside
 * code that can't be had here. The library's native methods are stood in by the other shadows of this package
 * (ShadowDataArray, ShadowLicense, ShadowRecognitionContext), so the library counts as loaded.
 */
@Implements(OcrEngine.class)
public class ShadowOcrEngine {

    @Implementation
    protected static void loadNativeLibrary() {
        // Nothing to load: the shadows of this package are the library.
    }
}
