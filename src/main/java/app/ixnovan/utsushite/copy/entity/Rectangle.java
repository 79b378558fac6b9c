package app.ixnovan.utsushite.copy.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 矩形を表すクラス。
 * 引数なしのコンストラクタは left = -1 で「未設定」を表す。
 */
public class Rectangle implements Parcelable {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public static final Parcelable.Creator<Rectangle> CREATOR = new Parcelable.Creator<Rectangle>() {
        public Rectangle createFromParcel(Parcel in) {
            return new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        public Rectangle[] newArray(int size) {
            return new Rectangle[size];
        }
    };

    public Rectangle() {
        this(-1, -1, -1, -1);
    }

    public Rectangle(int l, int t, int r, int b) {
        set(l, t, r, b);
    }

    public void set(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void set(Rectangle r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int centerX() {
        return (left + right) / 2;
    }

    public int centerY() {
        return (top + bottom) / 2;
    }

    public int getArea() {
        return getWidth() * getHeight();
    }

    public boolean contains(int x, int y) {
        return left <= x && x < right && top <= y && y < bottom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(left);
        out.writeInt(top);
        out.writeInt(right);
        out.writeInt(bottom);
    }
}
