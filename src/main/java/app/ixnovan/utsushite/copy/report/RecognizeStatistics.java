/*
 * Records a start and an end time for one recognition run and carries both across Parcels. The
 * parcel constructor reads them back in the same order writeToParcel writes them.
 */
package app.ixnovan.utsushite.copy.report;

import android.os.Parcel;
import android.os.Parcelable;

public class RecognizeStatistics implements Parcelable {
    long startTime;
    long endTime;

    public RecognizeStatistics(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Reads startTime and then endTime, matching writeToParcel.
     */
    public RecognizeStatistics(Parcel parcel) {
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
    }

    /**
     * Difference of the two stored values, in whatever unit the caller used for both; it is
     * negative if end precedes start.
     */
    public long getElapsed() {
        return endTime - startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(this.startTime);
        out.writeLong(this.endTime);
    }

    public static final Parcelable.Creator<RecognizeStatistics> CREATOR = new Parcelable.Creator<RecognizeStatistics>() {

        @Override
        public RecognizeStatistics createFromParcel(Parcel in) {
            return new RecognizeStatistics(in);
        }

        @Override
        public RecognizeStatistics[] newArray(int size) {
            return new RecognizeStatistics[size];
        }
    };

}
