/*
 * Groups recognized words under one bounding rectangle and carries them across Android Parcels,
 * and supplies a comparator that sets reading order. A region is built in one of two ways: from a
 * single word, taking that word's bounds, or from a Parcel that writeToParcel filled. The parcel
 * holds the bounds first and then the words as a parcelable array, so reader and writer must keep
 * that order.
 */
package app.ixnovan.utsushite.copy.report;

import android.os.Parcel;
import android.os.Parcelable;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RecognizeRegion implements Parcelable {

    private static final String tag = RecognizeRegion.class.getSimpleName();

    private Rectangle bounds;

    /**
     * Words in this region; a region built from a word starts with exactly that one entry.
     */
    private List<RecognizeWord> words;

    /**
     * Reads in the order writeToParcel writes: bounds, then the word array. Each array element is
     * cast to RecognizeWord, so the array must hold only that type.
     */
    public RecognizeRegion(Parcel parcel) {
        ClassLoader cl = this.getClass().getClassLoader();
        this.bounds = parcel.readParcelable(cl);
        Parcelable[] cellsParcel = parcel.readParcelableArray(cl);
        this.words = new ArrayList<>(cellsParcel.length);
        for(Parcelable cellParcel:cellsParcel) {
            this.words.add((RecognizeWord)cellParcel);
        }
    }

    /**
     * Seeds the region with one word and uses whatever that word's getBounds returns as the region
     * bounds.
     */
    public RecognizeRegion(RecognizeWord word) {
        this.bounds = word.getBounds();
        this.words = new ArrayList<>();
        this.words.add(word);
    }


    public Rectangle getBounds() {
        return bounds;
    }

    public List<RecognizeWord> getWords() {
        return words;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeParcelable(this.bounds, flag);
        out.writeParcelableArray(this.words.toArray(new RecognizeWord[0]), flag);
    }

    public static final Parcelable.Creator<RecognizeRegion> CREATOR = new Parcelable.Creator<RecognizeRegion>() {

        @Override
        public RecognizeRegion createFromParcel(Parcel in) {
            return new RecognizeRegion(in);
        }

        @Override
        public RecognizeRegion[] newArray(int size) {
            return new RecognizeRegion[size];
        }
    };

    // Horizontal regions first (top to bottom), then vertical ones (right to left)
    public static Comparator<RecognizeRegion> positionComparator = new Comparator<RecognizeRegion>() {
        @Override
        public int compare(RecognizeRegion left, RecognizeRegion right) {
            // A box whose width is at least its height counts as horizontal, so a square region
            // sorts with the horizontal ones.
            boolean leftHorizon = left.getBounds().getWidth() >= left.getBounds().getHeight();
            boolean rightHorizon = right.getBounds().getWidth() >= right.getBounds().getHeight();
            int ret = 0;
            if(leftHorizon && !rightHorizon) {
                ret = -1;
                Logger.verbose(tag, "compare :: left=horizon, right=vertical");
            } else if (!leftHorizon && rightHorizon) {
                ret = 1;
                Logger.verbose(tag, "compare :: left=vertical, right=horizon");
            } else if (leftHorizon && rightHorizon){
                // Both horizontal: the smaller top sorts first. Tops 40 and 120 give -80, placing
                // the region at 40 ahead.
                ret = left.getBounds().top - right.getBounds().top;
                Logger.verbose(tag, "compare :: both=horizon:: l.top=" + left.getBounds().top + ", r.top="
                        + right.getBounds().top);
            } else {
                // Both vertical: the operands are swapped so the larger right edge sorts first.
                // Rights 300 and 200 give -100, placing the region at 300 ahead, which yields
                // right-to-left columns.
                ret = right.getBounds().right - left.getBounds().right;
                Logger.verbose(tag, "compare :: both=vertical:: l.right=" + left.getBounds().right + ", r.right="
                        + right.getBounds().right);
            }
            Logger.verbose(tag, "compare ret=" + ret);
            return ret;
        }
    };
}
