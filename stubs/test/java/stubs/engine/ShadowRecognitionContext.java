package stubs.engine;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.mitavik.mobile.ocr4.Language;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in (Robolectric shadow) for RecognitionContext's native methods of the engine SDK's native library
 * libMobileOcrEngine.so. It keeps the languages and the image pushed through initFineImage /
 * pushFineImageChunk; text recognition hands that image on to Debian's tesseract (languages from the ids given to
 * nativeSetLanguages), barcode extraction to ZXing core. Results are MocrLayouts built through the layout classes'
 * own constructors and adders; characters of words tesseract is unsure of (confidence below 60) carry the
 * uncertain attribute 0x10000. Failures come back as a String, as the native contract says.
 */
@Implements(className = "com.mitavik.mobile.ocr4.RecognitionContext")
public class ShadowRecognitionContext {

    /** Attribute bit of a character the recognizer is not sure of (MocrCharacter.hasSpecialAttribute). */
    private static final int UNCERTAIN = 0x10000;
    /** Word confidence (0..100) below which tesseract's words count as uncertain. */
    private static final float SURE_CONFIDENCE = 60f;
    private static final long TESSERACT_TIMEOUT_SECONDS = 120;

    private static volatile boolean nativeContext;

    private int[] languageIds = new int[0];

    private int imageWidth;
    private int imageHeight;
    private int linesPushed;
    private int[] image;

    @Implementation
    protected static boolean tryToInstantiateNativeContext() {
        nativeContext = true;
        return true;
    }

    @Implementation
    protected static void destroyNativeContextInstance() {
        nativeContext = false;
    }

    @Implementation
    protected void nativeSetImageProcessingOptions(int enabledImageProcessingFeatures) {
        // Not used: tesseract and ZXing take no such option.
    }

    @Implementation
    protected void nativeSetRecognitionMode(int mode) {
        // Not used: tesseract and ZXing take no such option.
    }

    @Implementation
    protected void nativeSetBarcodeTypes(int sizeLimit) {
        // Not used: tesseract and ZXing take no such option.
    }

    @Implementation
    protected void nativeSetDefaultCodePage(int cp) {
        // Not used: tesseract and ZXing take no such option.
    }

    @Implementation
    protected void nativeSetUnknownLetter(char c) {
        // Not used: tesseract and ZXing take no such option.
    }

    @Implementation
    protected void nativeSetConfidenceLevel(int level) {
        // Not used: tesseract and ZXing take no such option.
    }

    @Implementation
    protected boolean nativeSetLanguages(int[] languagesIds) {
        languageIds = languagesIds.clone();
        return true;
    }

    @Implementation
    protected boolean nativeSetPatterns(long enterPatternsPtr, long cjkPatternsPtr, long koreanSpecificPatternsPtr,
            long koreanHanjaPatternsPtr, long userDefinedPatterns) {
        long[] given = {enterPatternsPtr, cjkPatternsPtr, koreanSpecificPatternsPtr, koreanHanjaPatternsPtr,
                userDefinedPatterns};
        for (long pointer : given) {
            if (pointer != 0 && ShadowDataArray.bytesOf(pointer) == null) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected boolean nativeSetDictionaries(long[] dictionariesPtrs) {
        // The data files are placeholders: tesseract brings its own.
        return true;
    }

    @Implementation
    protected boolean nativeSetKeywords(long[] keywordsData) {
        // The data files are placeholders: tesseract brings its own.
        return true;
    }

    @Implementation
    protected void nativeSetRecognizerThreadsCount(int count) {
        // Not used: tesseract picks its own threads.
    }

    @Implementation
    protected boolean initFineImage(int width, int height, int threadCount) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        imageWidth = width;
        imageHeight = height;
        linesPushed = 0;
        image = new int[width * height];
        return true;
    }

    @Implementation
    protected boolean pushFineImageChunk(int linesToCopy, int[] buffer) {
        if (image == null || linesToCopy < 0 || linesPushed + linesToCopy > imageHeight
                || buffer.length < linesToCopy * imageWidth) {
            return false;
        }
        System.arraycopy(buffer, 0, image, linesPushed * imageWidth, linesToCopy * imageWidth);
        linesPushed += linesToCopy;
        return true;
    }

    @Implementation
    protected Object nativeRecognizeTextOnImage() {
        if (image == null || linesPushed != imageHeight) {
            return "No image loaded.";
        }
        File file = null;
        try {
            file = File.createTempFile("engine-image-", ".pgm");
            writeGrayImage(file);
            String tsv = runTesseract(file);
            return layoutFromTsv(tsv);
        } catch (IOException | InterruptedException e) {
            return "Text recognition failed: " + e;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    @Implementation
    protected Object nativeExtractBarcodesOnImage() {
        if (image == null || linesPushed != imageHeight) {
            return "No image loaded.";
        }
        MocrLayout layout = ReflectionHelpers.callConstructor(MocrLayout.class);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(imageWidth, imageHeight, image)));
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        for (Result result : results) {
            Rect bounds = bounds(result.getResultPoints());
            MocrTextLine line = ReflectionHelpers.callConstructor(MocrTextLine.class);
            String text = result.getText();
            for (int i = 0; i < text.length(); i++) {
                addCharacter(line, new MocrCharacter(text.charAt(i), 0, new Rect(bounds), 0));
            }
            ReflectionHelpers.callInstanceMethod(line, "setRect", ClassParameter.from(Rect.class, bounds));
            MocrBarcode barcode = ReflectionHelpers.callConstructor(MocrBarcode.class);
            barcode.setText(line);
            ReflectionHelpers.callInstanceMethod(layout, "addBarcode",
                    ClassParameter.from(MocrBarcode.class, barcode));
        }
        return layout;
    }

    private static Rect bounds(ResultPoint[] points) {
        Rect rect = new Rect();
        if (points == null) {
            return rect;
        }
        boolean first = true;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            int x = Math.round(point.getX());
            int y = Math.round(point.getY());
            if (first) {
                rect.set(x, y, x, y);
                first = false;
            } else {
                rect.union(x, y);
            }
        }
        return rect;
    }

    /** The pushed ARGB pixels as an 8-bit gray PGM file, which tesseract (leptonica) reads. */
    private void writeGrayImage(File file) throws IOException {
        byte[] gray = new byte[imageWidth * imageHeight];
        for (int i = 0; i < gray.length; i++) {
            int p = image[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            gray[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P5\n" + imageWidth + " " + imageHeight + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(gray);
        }
    }

    /** tesseract's language codes for the engine's language ids (other ids, e.g. keyword ids, have none). */
    private String tesseractLanguages() {
        Set<String> codes = new LinkedHashSet<>();
        boolean english = false;
        Language[] languages = Language.values();
        for (int id : languageIds) {
            if (id < 0 || id >= languages.length) {
                continue;
            }
            switch (languages[id]) {
                case English:
                    english = true;
                    break;
                case Japanese:
                    codes.add("jpn");
                    break;
                case ChineseSimplified:
                    codes.add("chi_sim");
                    break;
                case ChineseTraditional:
                    codes.add("chi_tra");
                    break;
                case Korean:
                case KoreanHangul:
                case KoreanHanja:
                    codes.add("kor");
                    break;
                default:
                    break;
            }
        }
        if (english || codes.isEmpty()) {
            codes.add("eng");
        }
        return String.join("+", codes);
    }

    private String runTesseract(File file) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout",
                "-l", tesseractLanguages(), "--psm", "6", "tsv");
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        if (!process.waitFor(TESSERACT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("tesseract timed out");
        }
        if (process.exitValue() != 0) {
            throw new IOException("tesseract exit code " + process.exitValue());
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** One tesseract line: its box and its words (text, box, confidence). */
    private static final class LineRows {
        final List<String> texts = new ArrayList<>();
        final List<Rect> boxes = new ArrayList<>();
        final List<Float> confidences = new ArrayList<>();
    }

    private static final class BlockRows {
        Rect rect;
        final Map<String, LineRows> lines = new LinkedHashMap<>();
    }

    /**
     * Builds the layout from tesseract's TSV (level, page, block, paragraph, line, word, left, top, width, height,
     * conf, text): a text block per tesseract block, a text line per tesseract line that holds words, characters
     * in reading order with a space between words of a line. tesseract gives boxes per word, so each character gets
     * its share of its word's box.
     */
    private MocrLayout layoutFromTsv(String tsv) {
        Map<Integer, BlockRows> blocks = new LinkedHashMap<>();
        Map<String, Rect> lineBoxes = new LinkedHashMap<>();
        String[] rows = tsv.split("\n");
        for (int r = 1; r < rows.length; r++) {
            String[] c = rows[r].split("\t", -1);
            if (c.length < 12) {
                continue;
            }
            int level = Integer.parseInt(c[0].trim());
            int block = Integer.parseInt(c[2].trim());
            String lineKey = c[2] + "/" + c[3] + "/" + c[4];
            int left = Integer.parseInt(c[6].trim());
            int top = Integer.parseInt(c[7].trim());
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8].trim()), top + Integer.parseInt(c[9].trim()));
            if (level == 2) {
                blocks.computeIfAbsent(block, k -> new BlockRows()).rect = box;
            } else if (level == 4) {
                lineBoxes.put(lineKey, box);
            } else if (level == 5) {
                String text = c[11].trim();
                if (text.isEmpty()) {
                    continue;
                }
                BlockRows blockRows = blocks.computeIfAbsent(block, k -> new BlockRows());
                LineRows line = blockRows.lines.computeIfAbsent(lineKey, k -> new LineRows());
                line.texts.add(text);
                line.boxes.add(box);
                line.confidences.add(Float.parseFloat(c[10].trim()));
            }
        }

        MocrLayout layout = ReflectionHelpers.callConstructor(MocrLayout.class);
        for (BlockRows blockRows : blocks.values()) {
            if (blockRows.lines.isEmpty()) {
                continue;
            }
            MocrTextBlock block = ReflectionHelpers.callConstructor(MocrTextBlock.class);
            for (Map.Entry<String, LineRows> entry : blockRows.lines.entrySet()) {
                LineRows words = entry.getValue();
                MocrTextLine line = ReflectionHelpers.callConstructor(MocrTextLine.class);
                Rect lineRect = lineBoxes.containsKey(entry.getKey())
                        ? lineBoxes.get(entry.getKey()) : new Rect(words.boxes.get(0));
                for (int w = 0; w < words.texts.size(); w++) {
                    String text = words.texts.get(w);
                    Rect box = words.boxes.get(w);
                    lineRect.union(box);
                    String previousText = w > 0 ? words.texts.get(w - 1) : null;
                    if (previousText != null
                            && !(isWide(previousText.charAt(previousText.length() - 1)) && isWide(text.charAt(0)))) {
                        Rect previous = words.boxes.get(w - 1);
                        addCharacter(line, new MocrCharacter(' ', 0,
                                new Rect(previous.right, box.top, Math.max(previous.right, box.left), box.bottom), 0));
                    }
                    int attributes = words.confidences.get(w) < SURE_CONFIDENCE ? UNCERTAIN : 0;
                    int n = text.length();
                    for (int i = 0; i < n; i++) {
                        Rect share = new Rect(box.left + box.width() * i / n, box.top,
                                box.left + box.width() * (i + 1) / n, box.bottom);
                        addCharacter(line, new MocrCharacter(text.charAt(i), 0, share, attributes));
                    }
                }
                ReflectionHelpers.callInstanceMethod(line, "setRect", ClassParameter.from(Rect.class, lineRect));
                ReflectionHelpers.callInstanceMethod(line, "setBaseLine",
                        ClassParameter.from(int.class, lineRect.bottom));
                ReflectionHelpers.callInstanceMethod(block, "addTextLine",
                        ClassParameter.from(MocrTextLine.class, line));
            }
            Rect blockRect = blockRows.rect != null ? blockRows.rect : new Rect();
            ReflectionHelpers.callInstanceMethod(block, "addRegionRect", ClassParameter.from(Rect.class, blockRect));
            ReflectionHelpers.callInstanceMethod(layout, "addTextBlock",
                    ClassParameter.from(MocrTextBlock.class, block));
        }
        return layout;
    }

    /** Characters of scripts written without spaces between words (CJK, kana, Hangul, full-width forms). */
    private static boolean isWide(char c) {
        return c >= 0x2E80;
    }

    private static void addCharacter(MocrTextLine line, MocrCharacter character) {
        ReflectionHelpers.callInstanceMethod(line, "addCharacter", ClassParameter.from(MocrCharacter.class, character));
    }
}
