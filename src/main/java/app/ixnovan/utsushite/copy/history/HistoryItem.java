/*
 * Holds one history entry as plain fields: row id, thumbnail bitmap, transcribed text, creation
 * date and picture orientation. It also derives from the date the file name under which the
 * captured picture is stored.
 */
package app.ixnovan.utsushite.copy.history;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItem {
    private int _id;

    /**
     * サムネイル画像
     */
    private Bitmap thumbnail;

    /**
     * 書き起こしテキスト
     */
    private String text;

    /**
     * 履歴作成日時
     */
    private Date date;

    /**
     * 写真の向き　プロトラクタが正規写真となる向きを0として時計回りの角度を設定
     */
    private int pictureOrientation;

    /**
     * @return _id
     */
    public int getId() {
        return _id;
    }

    /**
     * @param id _id をセットする
     */
    public void setId(int id) {
        this._id = id;
    }

    /**
     * @param thumbnail thumbnail をセットする
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * @param text text をセットする
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param date date をセットする
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return thumbnail
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setPictureOrientation(int pictureOrientation) {
        this.pictureOrientation = pictureOrientation;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public int getPictureOrientation() {
        return pictureOrientation;
    }

    public String  getImageFileName() {
        // The name has second precision and uses the default time zone, so 2:05:09 pm gives a name
        // ending in _14_05_09.jpg. HistoryManager uses this name to copy the picture in and later
        // to load or delete it, so the date must be set first or getDate() is null here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return sdf.format(getDate().getTime()) + ".jpg";
    }
}
