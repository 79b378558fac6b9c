/*
 * Checks the rules MitavikEngine applies around the engine SDK, and the SDK's data and layout
 * classes. The test runs under a plain Application instead of the app's own, so only the engine
 * built here is in play. Private state is read with ReflectionHelpers. The engine's mManager field
 * and that manager's params show when a recognition manager is rebuilt and with which settings.
 * SDK layout objects are assembled through reflection to feed the static makeWords. The licence is
 * opened in setUp, before each engine is made.
 */
package app.ixnovan.utsushite.copy.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;

import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.LayoutMode;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Orientation;
import app.ixnovan.utsushite.copy.ocr.mitavik.MitavikEngine;

import com.mitavik.mobile.ocr4.DataArray;
import com.mitavik.mobile.ocr4.RecognitionParams;
import com.mitavik.mobile.ocr4.SizedInputStream;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.engine.ShadowDataArray;

/** The rules MitavikEngine applies around the engine SDK, behind the licence, and the SDK's data and layout objects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MitavikEngineTest {

    /**
     * A small 64x32 frame: these tests look at how managers are built, not at what is read.
     */
    private static final int W = 64;
    private static final int H = 32;

    private MitavikEngine engine;
    /**
     * Only a luma plane of W*H = 2048 bytes, all set to one value, so there is no text in it.
     */
    private byte[] blank;

    @Before
    public void setUp() {
        EngineBehindLicence.open();
        engine = new MitavikEngine(RuntimeEnvironment.getApplication());
        blank = new byte[W * H];
        Arrays.fill(blank, (byte) 235);
    }

    private Object manager() {
        // Compared by identity below: the same object means the manager was reused, a different
        // one that it was rebuilt.
        return ReflectionHelpers.getField(engine, "mManager");
    }

    private RecognitionParams params() {
        // The settings the current manager was built with.
        return ReflectionHelpers.getField(manager(), "params");
    }

    @Test
    public void managerIsRebuiltOnChangeOfLanguageLayoutOrTargetAndReusedOtherwise() {
        assertTrue(engine.isOpened());
        assertTrue(engine.recognize(blank, W, H, LayoutMode.SIMPLE, Language.ENGLISH));
        Object first = manager();
        // Same layout and language with a new orientation keeps the manager, so orientation alone
        // forces no rebuild.
        assertTrue(engine.recognize(blank, W, H, LayoutMode.SIMPLE, Language.ENGLISH, Orientation.VERTICAL));
        assertSame(first, manager());

        // Only the language changes, and a new manager is made.
        assertTrue(engine.recognize(blank, W, H, LayoutMode.SIMPLE, Language.CHINESE_SIMPLIFIED));
        Object chinese = manager();
        assertNotSame(first, chinese);

        // Only the layout changes, and again there is a rebuild.
        assertTrue(engine.recognize(blank, W, H, LayoutMode.CUSTOM, Language.CHINESE_SIMPLIFIED));
        Object custom = manager();
        assertNotSame(chinese, custom);

        // Switching to QR reading rebuilds too. It returns false since a blank frame holds no
        // code, yet the manager is still built.
        assertFalse(engine.recognizeQR(blank, W, H, LayoutMode.CUSTOM));
        Object qr = manager();
        assertNotSame(custom, qr);
        // A second QR call with the same layout reuses the QR manager.
        assertFalse(engine.recognizeQR(blank, W, H, LayoutMode.CUSTOM));
        assertSame(qr, manager());

        // Going back to text after QR rebuilds, even with the layout and language used before it.
        assertTrue(engine.recognize(blank, W, H, LayoutMode.CUSTOM, Language.CHINESE_SIMPLIFIED));
        assertNotSame(qr, manager());
    }

    @Test
    public void updateParameterOverridesApplyToOneRebuild() {
        assertTrue(engine.recognize(blank, W, H, LayoutMode.SIMPLE, Language.ENGLISH));
        // Without updateParameter the manager is built at LEVEL2 and full speed.
        assertEquals(RecognitionParams.AccuracyLevel.LEVEL2, params().getLevel());
        assertEquals(RecognitionParams.SpeedMode.FULL, params().getSpeedMode());

        // The update is stored at once, and getLevel already reports it, but it only reaches the
        // SDK at the next build.
        engine.updateParameter("LEVEL4", "FAST", "JAPAN_SJIS", 0x20);
        assertEquals("LEVEL4", engine.getLevel());
        Object before = manager();
        assertTrue(engine.recognize(blank, W, H, LayoutMode.SIMPLE, Language.ENGLISH));
        // The next call rebuilds although layout and language are unchanged, and the new params
        // carry all four updated values.
        assertNotSame(before, manager());
        assertEquals(RecognitionParams.AccuracyLevel.LEVEL4, params().getLevel());
        assertEquals(RecognitionParams.SpeedMode.FAST, params().getSpeedMode());
        assertEquals(RecognitionParams.CodePage.JAPAN_SJIS, params().getCodePage());
        assertEquals(0x20, (int) ReflectionHelpers.callInstanceMethod(params(), "getOptions"));

        Object applied = manager();
        assertTrue(engine.recognize(blank, W, H, LayoutMode.SIMPLE, Language.ENGLISH));
        // Once applied, the same call reuses the manager, so the update forced exactly one
        // rebuild.
        assertSame(applied, manager());

        assertTrue(engine.recognize(blank, W, H, LayoutMode.CUSTOM, Language.ENGLISH));
        // After a layout change the level falls to LEVEL3 and the options to 0, while speed mode
        // and code page keep their updated values; getLevel follows the level.
        assertEquals(RecognitionParams.AccuracyLevel.LEVEL3, params().getLevel());
        assertEquals(RecognitionParams.SpeedMode.FAST, params().getSpeedMode());
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(params(), "getOptions"));
        assertEquals(RecognitionParams.CodePage.JAPAN_SJIS, params().getCodePage());
        assertEquals("LEVEL3", engine.getLevel());
    }

    @Test
    public void makeWordsScoresEachLine100PerSureAnd50PerUncertainCharacter() {
        MocrTextLine line = ReflectionHelpers.callConstructor(MocrTextLine.class);
        addCharacter(line, new MocrCharacter('C', 0, new Rect(0, 0, 10, 20), 0));
        addCharacter(line, new MocrCharacter('a', 0, new Rect(10, 2, 20, 20), 0));
        addCharacter(line, new MocrCharacter('t', 0, new Rect(20, 0, 30, 22), 0));
        // The last argument 0x10000 is what makes this character count as uncertain.
        addCharacter(line, new MocrCharacter('s', 0, new Rect(30, 5, 40, 20), 0x10000));
        MocrTextLine empty = ReflectionHelpers.callConstructor(MocrTextLine.class);
        MocrTextBlock block = ReflectionHelpers.callConstructor(MocrTextBlock.class);
        ReflectionHelpers.callInstanceMethod(block, "addTextLine", ClassParameter.from(MocrTextLine.class, line));
        // A line with no characters, which must give no word.
        ReflectionHelpers.callInstanceMethod(block, "addTextLine", ClassParameter.from(MocrTextLine.class, empty));
        MocrLayout layout = ReflectionHelpers.callConstructor(MocrLayout.class);
        ReflectionHelpers.callInstanceMethod(layout, "addTextBlock", ClassParameter.from(MocrTextBlock.class, block));

        List<OcrWord> words = ReflectionHelpers.callStaticMethod(MitavikEngine.class, "makeWords",
                ClassParameter.from(MocrLayout.class, layout));

        assertEquals(1, words.size());
        OcrWord word = words.get(0);
        assertEquals("Cats", word.getText());
        // The score is the mean of the character scores cut to an int: (100 + 100 + 100 + 50) / 4
        // = 350 / 4 = 87.5, giving 87.
        assertEquals(87, word.getScore());
        assertArrayEquals(new int[] {100, 100, 100, 50}, word.getCharScores());
        // The bounds are the union of the character boxes: left 0, top 0 from C and t, right 40
        // from s, bottom 22 from t.
        assertEquals(new Rect2(0, 0, 40, 22), word.getBounds());
    }

    @Test
    public void dataArrayHoldsAStreamReadInPiecesAndFailsWhenItsNativeArrayCannotBeMade() throws Exception {
        byte[] data = "pattern data".getBytes("US-ASCII");
        // The 12 bytes arrive as 7 then 5, so a single read stops short; DataArray must keep
        // reading until the size given to SizedInputStream is met.
        InputStream pieces = new SequenceInputStream(new ByteArrayInputStream(data, 0, 7),
                new ByteArrayInputStream(data, 7, data.length - 7));
        DataArray array = new DataArray(new SizedInputStream(pieces, data.length));
        // ShadowDataArray.bytesOf reads back what is stored at the native pointer.
        assertArrayEquals(data, (byte[]) ReflectionHelpers.callStaticMethod(ShadowDataArray.class, "bytesOf",
                ClassParameter.from(long.class, array.getPointerToNativeArray())));

        try {
            // A claimed size of Integer.MAX_VALUE cannot be allocated, so the constructor must end
            // in OutOfMemoryError; any other outcome fails.
            new DataArray(new SizedInputStream(new ByteArrayInputStream(data), Integer.MAX_VALUE));
            fail("no OutOfMemoryError");
        } catch (OutOfMemoryError expected) {
        }
    }

    @Test
    public void lineOfCharactersSurvivesJavaSerialization() throws Exception {
        MocrTextLine line = ReflectionHelpers.callConstructor(MocrTextLine.class);
        addCharacter(line, new MocrCharacter('C', 0, new Rect(1, 2, 11, 22), 0));
        // The line's own rect is set apart from its character's, so both are checked after the
        // trip.
        ReflectionHelpers.callInstanceMethod(line, "setRect", ClassParameter.from(Rect.class, new Rect(1, 2, 30, 22)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(line);
        }
        // Deserialized from the written bytes into a new object.
        MocrTextLine copy = (MocrTextLine) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("C", copy.getText());
        assertEquals(new Rect(1, 2, 30, 22), copy.getRect());
        // The character keeps its own box, not the line's.
        assertEquals(new Rect(1, 2, 11, 22), copy.getCharacters().iterator().next().getRect());
    }

    private static void addCharacter(MocrTextLine line, MocrCharacter character) {
        ReflectionHelpers.callInstanceMethod(line, "addCharacter", ClassParameter.from(MocrCharacter.class, character));
    }
}
