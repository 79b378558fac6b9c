/*
 * Holds the outcome of one OCR pass: source image bytes and size, an optional clipping area, the
 * recognized words, and statistics, text and a flag set afterwards. fromOcrResult builds a report
 * from a RawImage and an OcrEngine. It moves each word's box into full-image coordinates and adds
 * the word through addWord, which creates one region per word. Filters later edit the words list
 * in place through getWords. As a Parcelable, a report writes only dimensions, clipping area,
 * regions, statistics, text and flag, and it rebuilds words from the regions when read.
 */
package app.ixnovan.utsushite.copy.report;

import android.os.Parcel;
import android.os.Parcelable;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.ocr.OcrWord;

import java.util.ArrayList;
import java.util.List;

public class RecognizeReport implements Parcelable {

    private static final String tag = RecognizeReport.class.getSimpleName();

    private byte[] image;

    private byte[] preview;

    private int imageWidth;

    private int imageHeight;

    private Rectangle clippingArea;

    /**
     * Defaults to TEXT. The Parcel constructor leaves it at this default because the target is not
     * written to the parcel.
     */
    private OcrEngine.RecognizeTarget recognizeTarget = OcrEngine.RecognizeTarget.TEXT;

    private List<RecognizeWord> words;

    private List<RecognizeRegion> regions;

    private RecognizeStatistics statistics;

    private String text;

    private boolean flagged;

    /**
     * Must read in exactly the order writeToParcel writes. Words are rebuilt by concatenating each
     * region's words in region order. Image and preview are not in the parcel, so they stay null
     * here.
     */
    public RecognizeReport(Parcel parcel) {
        ClassLoader cl = this.getClass().getClassLoader();
        this.imageWidth = parcel.readInt();
        this.imageHeight = parcel.readInt();
        this.clippingArea = parcel.readParcelable(cl);
        Parcelable[] cellsParcel = parcel.readParcelableArray(cl);
        this.words = new ArrayList<>(2 * cellsParcel.length);
        this.regions = new ArrayList<>(cellsParcel.length);
        for(Parcelable cellParcel:cellsParcel) {
            RecognizeRegion region = (RecognizeRegion) cellParcel;
            this.regions.add(region);
            this.words.addAll(region.getWords());
        }
        this.statistics = parcel.readParcelable(cl);
        this.text = parcel.readString();
        // The flag arrives as a one-element boolean array, mirroring writeToParcel;
        // readBooleanArray fills tmp in place.
        boolean[] tmp = new boolean[1];
        parcel.readBooleanArray(tmp);
        this.flagged = tmp[0];
    }


    /**
     * Copies image, dimensions, clipping area, preview and target. It passes the origin's
     * concatenated text only for the log line, so the copy's words and regions start empty and its
     * statistics, text and flag are unset.
     */
    public RecognizeReport(RecognizeReport origin) {
        this(origin.getImage(), origin.getImageWidth(), origin.getImageHeight(), origin.getClippingArea(),
                origin.toString(), origin.preview, origin.getRecognizeTarget());
    }

    /**
     * region may be null for an unclipped image; clippingArea then stays unset (left -1).
     * Otherwise its coordinates are copied into a new Rectangle, so later changes to the caller's
     * rectangle do not reach clippingArea. result is used only in the log message.
     */
    public RecognizeReport(byte[] image, int imageWidth, int imageHeight, Rectangle region, String result,
                              byte[] preview, OcrEngine.RecognizeTarget recognizeTarget) {
        Logger.info(tag, String.format("Image(%d, %d), ClippingArea(%s) %s", imageWidth, imageHeight,
                region == null ? "none" : region.left + "," + region.top + "," + region.right + "," + region.bottom, result));
        this.image = image;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.clippingArea = new Rectangle();
        if (region != null) {
            this.clippingArea.set(region.left, region.top, region.right, region.bottom);
        }
        this.words = new ArrayList<>();
        this.regions = new ArrayList<>();
        this.preview = preview;
        this.recognizeTarget = recognizeTarget;
    }

    public RecognizeStatistics getStatistics() {
        return statistics;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * Keeps the two lists in step at build time: every word added here also becomes its own
     * single-word region.
     */
    public void addWord(RecognizeWord word){
        this.words.add(word);
        this.regions.add(new RecognizeRegion(word));
    }

    public void setStatistics(RecognizeStatistics statistics) {
        this.statistics = statistics;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public byte[] getImage() {
        return image;
    }

    public RecognizeWord getWord(int i) {
        return this.words.get(i);
    }

    /**
     * Returns null when either argument is null. The image width recorded is rawImage's row
     * stride.
     */
    public static RecognizeReport fromOcrResult(RawImage rawImage, OcrEngine engine) {
        RecognizeReport ret = null;
        if (rawImage != null && engine != null) {
            StringBuffer result = new StringBuffer();
            engine.getResult(result);
            Rectangle rect = rawImage.getRegion();
            ret = new RecognizeReport(rawImage.getData(), rawImage.getRowStride(),
                    rawImage.getHeight(), rect, result.toString(),
                    rawImage.getAuxData(), engine.getRecognizeTarget());

            int offsetX = 0;
            int offsetY = 0;

            // clipped? adding offset
            if (rect != null) {
                // Engine boxes are relative to the clipped region, and adding its left and top
                // moves them to full-image coordinates. With a region left of 100 and top of 50, a
                // box (10,20,30,40) becomes (110,70,130,90).
                offsetX = rawImage.getRegion().left;
                offsetY = rawImage.getRegion().top;
            }
            for (OcrWord ocrWord : engine.getOcrWords()) {
                ret.addWord(new RecognizeWord(ocrWord.getText(), ocrWord.getScore(),
                        ocrWord.getCharScores(),
                        ocrWord.getBounds().left + offsetX, ocrWord.getBounds().top + offsetY, ocrWord.getBounds().right + offsetX, ocrWord.getBounds().bottom + offsetY));
            }
        }
        return ret;
    }

    public byte[] getPreview(){
        return this.preview;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getWordCount() {
        return this.words.size();
    }

    public List<RecognizeWord> getWords() {
        return this.words;
    }

    public List<RecognizeRegion> getRegions() {
        return this.regions;
    }

    public Rectangle getClippingArea() {
        return this.clippingArea;
    }

    public String getText() {
        return this.text;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    /**
     * Integer mean of word scores, truncated: scores 70 and 85 give 155 / 2 = 77. A null or empty
     * list yields 0.
     */
    public int getAverageScore() {
        int averageScore = 0;
        if (this.words != null && !this.words.isEmpty()) {
            int sum = 0;
            for(RecognizeWord word:this.words){
                sum += word.getScore();
            }
            averageScore = sum / this.words.size();
        }
        return averageScore;
    }

    /**
     * Joins word texts with newlines. The separator is added only once the builder is non-empty,
     * so a leading empty word adds no blank line: texts "", "a", "b" give "a\nb".
     */
    public String getTextLines() {
        StringBuilder ret  = new StringBuilder();
        if(words != null) {
            for(RecognizeWord word:words){
                if(ret.length()!=0) ret.append("\n");
                ret.append(word.getText());
            }
        }
        return ret.toString();
    }

    /**
     * Logs each region with its words, then the flat words list, so the two views can be compared
     * in the log.
     */
    public void dumpWords() {
        for(RecognizeRegion region: this.regions) {
            Rectangle rect = region.getBounds();
            Logger.info(tag, String.format("region(%d,%d,%d,%d)", rect.left, rect.top, rect.right, rect.bottom));
            for(RecognizeWord word: region.getWords()) {
                Logger.info(tag, "  word: " + word.getText());
            }
        }
        Logger.info(tag, "Words");
        for(RecognizeWord word: this.words) {
            Logger.info(tag, "  word: " + word.getText());
        }
    }


    public OcrEngine.RecognizeTarget getRecognizeTarget() {
        return recognizeTarget;
    }

    @Override
    public String toString() {
        // Concatenates word texts with no separator; the copy constructor passes this result only
        // to its log line.
        StringBuilder ret  = new StringBuilder();
        if(words != null) {
            for(RecognizeWord word:words){
                ret.append(word.getText());
            }
        }
        return ret.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // Order here must match the Parcel constructor. Words are not written on their own;
        // readers recover them from the regions array.
        out.writeInt(this.imageWidth);
        out.writeInt(this.imageHeight);
        out.writeParcelable(this.clippingArea, flag);
        out.writeParcelableArray(this.regions.toArray(new RecognizeRegion[0]), flag);
        out.writeParcelable(this.statistics, flag);
        out.writeString(this.text);
        // The flag is written as a one-element boolean array, which the Parcel constructor reads
        // back the same way.
        boolean[] tmp = new boolean[1];
        tmp[0] = this.flagged;
        out.writeBooleanArray(tmp);
    }

    public static final Parcelable.Creator<RecognizeReport> CREATOR = new Parcelable.Creator<RecognizeReport>() {

        @Override
        public RecognizeReport createFromParcel(Parcel in) {
            return new RecognizeReport(in);
        }

        @Override
        public RecognizeReport[] newArray(int size) {
            return new RecognizeReport[size];
        }
    };
}
