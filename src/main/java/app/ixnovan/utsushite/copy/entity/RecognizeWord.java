/*
 * Holds one recognized word with its text, overall score, per-character scores and bounding
 * rectangle, and carries it across Android parcels. writeToParcel and the Parcel constructor must
 * keep the same field order (text, score, array length, array, bounds), or reading yields wrong
 * values. READING_ORDER sorts words only by their bounds, so changing a word's Rectangle through
 * getBounds changes where it sorts.
 */
package app.ixnovan.utsushite.copy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.ixnovan.utsushite.copy.log.Logger;

import java.util.Comparator;

/**
 * OCR認識対象文字を表す情報クラス。
 */
public class RecognizeWord implements Parcelable {
    private static final String TAG = RecognizeWord.class.getSimpleName();
    /**
     * The Parcelable contract requires this; the framework calls createFromParcel to rebuild a
     * word and newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<RecognizeWord> CREATOR
            = new Parcelable.Creator<RecognizeWord>() {
        public RecognizeWord createFromParcel(Parcel in) {
            return new RecognizeWord(in);
        }

        public RecognizeWord[] newArray(int size) {
            return new RecognizeWord[size];
        }
    };
    /**
     * 認識文字情報の座標比較用Comparator。
     * 矩形の縦横比から縦書きか横書きかを判断し、横書きを先にする。
     * 縦書き同士の場合はrightの大きい順、
     * 横書き同士の場合はtopの小さい順で比較する。
     * */
    public static Comparator<RecognizeWord> READING_ORDER = new Comparator<RecognizeWord>() {
        @Override
        public int compare(RecognizeWord l, RecognizeWord r) {
            int ret = 0;
            // A square box counts as horizontal because the test is width >= height; for example
            // 40x40 is horizontal and 30x40 is vertical.
            boolean isLeftHorizon = l.getBounds().getWidth() >= l.getBounds().getHeight() ? true : false;
            boolean isRightHorizon = r.getBounds().getWidth() >= r.getBounds().getHeight() ? true : false;

            // Mixed orientations are settled by orientation alone, so a horizontal word sorts
            // before any vertical word wherever either sits. For two horizontal words with top 50
            // and top 20, 50 - 20 = 30, so the second sorts first; for two vertical words with
            // right 100 and 300, 300 - 100 = 200, so the one further right sorts first.
            if (isLeftHorizon && !isRightHorizon) {
                // left :: horizon
                // right :: vertical
                // 横書きを前にする。
                ret = -1;
                Logger.verbose(TAG, "compare :: left=horizon, right=vertical");
            } else if (!isLeftHorizon && isRightHorizon) {
                // left :: vertical
                // right :: horizon
                // 横書きを前にする。
                ret = 1;
                Logger.verbose(TAG, "compare :: left=vertical, right=horizon");
            } else if (isLeftHorizon && isRightHorizon) {
                // both :: horizon
                // topの小さい方が前にくる順番。
                ret = l.getBounds().top - r.getBounds().top;
                Logger.verbose(TAG, "compare :: both=horizon:: l.top=" + l.getBounds().top + ", r.top=" + r.getBounds().top);
            } else {
                // both:: vertical
                // rightの大きい方が前にくる順番。
                ret = r.getBounds().right - l.getBounds().right;
                Logger.verbose(TAG, "compare :: both=vertical:: l.right=" + l.getBounds().right + ", r.right=" + r.getBounds().right);
            }

            // Each comparison writes two verbose messages, one for the branch taken and one for
            // the result.
            Logger.verbose(TAG, "compare ret=" + ret);
            return ret;
        }
    };
    /** 認識された文字列。 */
    private String text;

    /** スコア。 */
    private int score;

    /** word内の各文字のスコア。 */
    private int[] charScores;

    /** 単語の矩形。 */
    private Rectangle bounds;

    /**
     * The array is sized from the stored length before readIntArray fills it, so the length must
     * be read before the array.
     */
    public RecognizeWord(Parcel parcel) {
        text = parcel.readString();
        score = parcel.readInt();
        charScores = new int[parcel.readInt()];
        parcel.readIntArray(charScores);

        // The class loader of this class is passed so the parcelled Rectangle can be resolved.
        bounds = parcel.readParcelable(getClass().getClassLoader());
    }

    /**
     * charScores is kept by reference, not copied. The bounds come from the four edges.
     */
    public RecognizeWord(String text, int score, int[] charScores, int left, int top, int right, int bottom) {
        this.text = text;
        this.score = score;
        this.charScores = charScores;

        // A new Rectangle is made for each word, so words built here never share bounds.
        this.bounds = new Rectangle();
        this.bounds.set(left, top, right, bottom);
    }

    /** 
     * 認識された文字列を取得します。
     * 
     * @return 認識された文字列
     */
    public String getText() {
        return text;
    }

    /** 
     * スコアを設定します。
     * 
     * @param score スコア
     */
    public void setScore(int score) {
        this.score = score;
    }

    /** 
     * 認識された文字列を設定します。
     * 
     * @param text 認識された文字列
     */
    public void setText(String text) {
        this.text = text;
    }

    /** 
     * word内の各文字のスコアを設定します。
     * 
     * @param charScores word内の各文字のスコア
     */
    public void setCharScores(int[] charScores) {
        this.charScores = charScores;
    }

    /**
     * 信頼度を取得します。
     *
     * @return 信頼度
     */
    public int getScore() {
        return score;
    }

    /**
     * word内の各文字のスコアを取得します。
     *
     * @return word内の各文字のスコア
     */
    public int[] getCharScores() {
        return charScores;
    }

    /**
     * Returns the live Rectangle, not a copy; edits through it change this word's reading order
     * and what is parcelled.
     */
    public Rectangle getBounds() {
        return this.bounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeInt(score);
        // charScores must be non-null here, because its length is read.
        out.writeInt(charScores.length);
        out.writeIntArray(charScores);

        // Bounds go last, matching the final read in the Parcel constructor.
        out.writeParcelable(this.bounds, flags);
    }
}
