package app.ixnovan.utsushite.copy;

import android.content.Context;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.OcrEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper (written early, first working version, so that the screen tests can start behind the licence):
 * puts the engine SDK's OcrEngine into the state a successful licence check and OcrEngine.create leave (the
 * instance, its data sources and file extensions, the RecognitionContext) WITHOUT calling License.activate, which
 * the native stand-in always refuses. The app's own classes (MyApplication -> RecognizeHandler -> OcrEnginWrapper
 * -> MitavikEngine -> SDK -> native stand-in in stubs/test/java/stubs/engine) then recognize for real.
 * Call open() in each test before starting a screen that reads text: it drops what an earlier test left in the
 * SDK's statics and builds the state anew on the current test's Application.
 */
public final class EngineBehindLicence {

    private static final String DATA_FILE_EXTENSION = ".mp3";

    private EngineBehindLicence() {
    }

    public static void open() {
        Context context = RuntimeEnvironment.getApplication();
        Class<?> recognitionContext = ReflectionHelpers.loadClass(
                OcrEngine.class.getClassLoader(), "com.mitavik.mobile.ocr4.RecognitionContext");
        try {
            OcrEngine.release();
        } catch (IllegalStateException e) {
            // An earlier test's recognition still holds the old context: leave it to that run.
        }
        ReflectionHelpers.setStaticField(OcrEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(recognitionContext, "_instance", null);

        OcrEngine engine = allocateWithoutConstructor(OcrEngine.class);
        List<DataSource> dataSources = new ArrayList<DataSource>();
        dataSources.add(new AssetDataSource(context.getAssets()));
        ReflectionHelpers.setField(engine, "dataSources", dataSources);
        ReflectionHelpers.setField(engine, "fileExtensions", new OcrEngine.FileExtensions(
                DATA_FILE_EXTENSION, DATA_FILE_EXTENSION, DATA_FILE_EXTENSION));
        if (ReflectionHelpers.callStaticMethod(recognitionContext, "createInstance") == null) {
            throw new IllegalStateException("The native recognition context could not be created.");
        }
        ReflectionHelpers.setStaticField(OcrEngine.class, "instance", engine);
    }

    /** The SDK's constructor activates the licence, so the instance is made without running it. */
    @SuppressWarnings("unchecked")
    private static <T> T allocateWithoutConstructor(Class<T> type) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            return (T) unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
