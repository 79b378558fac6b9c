/*
 * Opens the help, version and tuning screens by explicit component name and checks what they load,
 * show and store. Help and version pick their pages by the default locale, which the tests change
 * and restoreLocale puts back after each one. The tuning test first opens the recognition engine,
 * then takes the application's filter config and buffer size config objects, edits fields on the
 * screen and pauses it. Pausing writes the edited values into those same objects and into the
 * engine, so the assertions read the objects taken before the edits.
 */
package app.ixnovan.utsushite.copy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.filter.FilterConfig;
import app.ixnovan.utsushite.copy.report.history.BufferSizeConfig;

import java.io.InputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Help and version, tuning. */
@RunWith(RobolectricTestRunner.class)
public class HelpVersionTuningTest {

    /**
     * Field initialisers run once per test instance, so each test keeps the default locale as it
     * was before that test changed it.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Without this, a locale set by one test would leak into the next.
        Locale.setDefault(locale);
    }

    /** The intents CommonActivity.openHelp / openVersion build. */
    private static <T extends Activity> T open(Class<T> cls) {
        // An intent with only a component name set, inside the application's package.
        Intent intent = new Intent().setClassName(MyApplication.class.getPackage().getName(), cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private String loaded(Activity activity, int webViewId) throws Exception {
        // The URL the WebView was last told to load, as recorded by Robolectric's shadow.
        String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
        // the page is there to be shown
        try (InputStream page = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
            // Reading a first byte checks that the page is not empty.
            assertTrue(page.read() > 0);
        }
        return url;
    }

    @Test
    public void helpLoadsTheManualForTheLocale() throws Exception {
        // Japanese gets the plain index page and US English the _en page.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("file:///android_asset/html/manuals/index.html", loaded(open(HelpActivity.class), R.id.view_help));
        Locale.setDefault(Locale.US);
        Activity help = open(HelpActivity.class);
        assertEquals("file:///android_asset/html/manuals/index_en.html", loaded(help, R.id.view_help));
        help.findViewById(R.id.btn_help_close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void versionShowsTheVersionAndTheLicenceLinkOpensTheLicencesUntilBack() throws Exception {
        Locale.setDefault(Locale.US);
        Activity version = open(VersionActivity.class);
        TextView info = (TextView) version.findViewById(R.id.version_info);
        assertTrue(info.getText().toString(), info.getText().toString().contains("2.3.a"));
        View page = version.findViewById(R.id.view_license_web);
        // The licence page starts hidden.
        assertEquals(View.GONE, page.getVisibility());

        Spanned text = (Spanned) info.getText();
        // The licence link is a clickable span in the version text; the first span found must
        // cover exactly the licence link's string.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(app.getString(R.string.version_open_source_license),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(info);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The licences page follows the US locale set above.
        assertEquals("file:///android_asset/html/licenses_en.html", loaded(version, R.id.view_license_web));

        // Back closes the licences first, then the screen; the link opens them again in between
        version.onBackPressed();
        assertEquals(View.GONE, page.getVisibility());
        // The first Back only hid the licences, and the screen stays open.
        assertFalse(version.isFinishing());
        links[0].onClick(info);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The close button hides the licences the same way Back does.
        version.findViewById(R.id.btn_license_close).performClick();
        assertEquals(View.GONE, page.getVisibility());
        version.onBackPressed();
        assertTrue(version.isFinishing());
    }

    @Test
    public void tuningShowsTheFilterBufferAndEngineValuesAndStoresEditedOnesWhenLeft() throws Exception {
        // the engine is up, as once the camera screen has started
        EngineBehindLicence.open();
        // The engine may not be open when initRecognize returns, so the loop polls up to 200 times
        // at 50 ms, about 10 s, until it exists and reports itself opened.
        app.initRecognize();
        for (int i = 0; i < 200 && (app.getOcrEngine() == null || !app.getOcrEngine().isOpened()); i++) {
            Thread.sleep(50);
        }
        // These are the live objects the tuning screen edits, so they are taken once here and
        // compared after the pause.
        FilterConfig filter = app.getFilterConfig();
        BufferSizeConfig buffer = app.getTimeoutPolicy();
        // nothing in the app starts it: a developer starts it by its component name
        ActivityController<TuningActivity> controller = Robolectric.buildActivity(TuningActivity.class,
                new Intent().setClassName(app.getPackageName(), TuningActivity.class.getName())).setup();
        TuningActivity tuning = controller.get();
        assertEquals(String.valueOf(filter.minSize), text(tuning, R.id.noise_px_threshold));
        assertEquals(String.valueOf(filter.symbolRatio), text(tuning, R.id.symbol_line_threshold));
        assertEquals(String.valueOf(buffer.timeoutMillis), text(tuning, R.id.ocr_display_time));
        assertEquals(String.valueOf(buffer.getBufferSize(OcrEngine.Language.ENGLISH)), text(tuning, R.id.ocr_similar_threshold_en));
        assertEquals(String.valueOf(buffer.getMatchingSize(OcrEngine.Language.JAPANESE)),
                text(tuning, R.id.ocr_similar_matching_threshold_jp));

        Spinner level = (Spinner) tuning.findViewById(R.id.spinner_level);
        // The level spinner starts on the engine's current level.
        assertEquals(app.getOcrEngine().getLevelForMitavik(), level.getSelectedItem());

        // Position 3 is stored as "LEVEL3", as asserted after the pause.
        level.setSelection(3);
        ((EditText) tuning.findViewById(R.id.noise_px_threshold)).setText("13");
        ((EditText) tuning.findViewById(R.id.symbol_line_threshold)).setText("0.25");
        ((EditText) tuning.findViewById(R.id.ocr_display_time)).setText("1500");
        ((EditText) tuning.findViewById(R.id.ocr_similar_threshold_en)).setText("7");
        ((EditText) tuning.findViewById(R.id.ocr_similar_matching_threshold_jp)).setText("4");
        // an emptied field and a decimal in a whole-number field keep their values; the others are stored
        int offset = filter.offset;
        // Kept to show that "2.5" in the whole-number Japanese buffer field is not stored.
        int bufferJapanese = buffer.getBufferSize(OcrEngine.Language.JAPANESE);
        ((EditText) tuning.findViewById(R.id.edge_cut_threshold)).setText("");
        ((EditText) tuning.findViewById(R.id.ocr_similar_threshold_jp)).setText("2.5");
        // the option dialog: HAS_CJK (16) checked
        tuning.findViewById(R.id.button_imageoption).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // isDebugMode is static and shared by all tests, so its value is saved here and restored
        // at the end.
        boolean debug = MyApplication.isDebugMode;
        ((Switch) tuning.findViewById(R.id.debug_mode)).toggle();
        // The values are written when the screen is paused, not as the fields change.
        controller.pause();

        assertEquals(13, filter.minSize);
        assertEquals(offset, filter.offset);
        assertEquals(bufferJapanese, buffer.getBufferSize(OcrEngine.Language.JAPANESE));
        assertEquals(0.25f, filter.symbolRatio, 0f);
        assertEquals(1500L, buffer.timeoutMillis);
        assertEquals(7, buffer.getBufferSize(OcrEngine.Language.ENGLISH));
        assertEquals(4, buffer.getMatchingSize(OcrEngine.Language.JAPANESE));
        // The switch toggle flips the static flag.
        assertEquals(!debug, MyApplication.isDebugMode);
        assertEquals("LEVEL3", app.getOcrEngine().getLevelForMitavik());
        // 16 comes from checking the option dialog item at position 2.
        assertEquals(16, app.getOcrEngine().getOptionForMitavik());
        // opened again and left without the option dialog, the screen gives the engine its own flags back
        Robolectric.buildActivity(TuningActivity.class, controller.getIntent()).setup().pause();
        assertEquals(16, app.getOcrEngine().getOptionForMitavik());
        // Puts the static debug flag back so later tests start from the value they expect.
        MyApplication.isDebugMode = debug;
    }

    /**
     * Returns a field's shown text as a String for comparison.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
