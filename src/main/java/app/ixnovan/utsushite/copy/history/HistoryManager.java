/*
 * Keeps a capped history of captured pictures and their transcribed text. saveHistory copies the
 * picture into a private image directory under a name built from the save time, and stores a row
 * with text, date, orientation and optional thumbnail. It then trims the history to the newest 20
 * rows and their files. getHistoryList reads rows newest first by date, and findHistoryById and
 * trimHistory both work on that full list. Each database method opens its own helper and closes
 * the database before returning, so the only state shared between calls is the Context.
 */
package app.ixnovan.utsushite.copy.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.util.FileCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HistoryManager {
    private static final String TAG = HistoryManager.class.getSimpleName();

    private Context context;

    /**
     * コンストラクタ
     */
    public HistoryManager(Context context) {
        this.context = context;
    }

    /**
     * 画像からサムネイル画像を生成する<br>
     * 生成されるサムネイル画像は画像の中央部分を正方形でトリミングしたものとなる
     */
    private Bitmap createThumbnail(String path) {
        Bitmap thumbnail = null;
        try {
            Logger.info(TAG, "createThumbnail called.");
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
            int trimSize = 0;
            // The crop is a centred square whose side is half the shorter edge. For 4000x3000,
            // trimSize is 1500, left is (4000-1500)/2 = 1250 and top is (3000-1500)/2 = 750,
            // giving the rect 1250,750 to 2750,2250.
            if (decoder.getWidth() > decoder.getHeight()) {
                // 横が長い場合は縦幅に合わせる
                trimSize = decoder.getHeight() / 2;
            } else {
                // 縦が長い場合は横幅に合わせる
                trimSize = decoder.getWidth() / 2;
            }
            int left = (decoder.getWidth() - trimSize) / 2;
            int top = (decoder.getHeight() - trimSize) / 2;
            Rect rect = new Rect(left, top, left + trimSize, top + trimSize);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only that region is decoded, so the full-size picture is never loaded here; the
            // decoder is released right after.
            thumbnail = decoder.decodeRegion(rect, options);
            decoder.recycle();
            // Scaled to 128x128 without filtering; because the crop is square, the aspect ratio is
            // not distorted.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, 128, 128, false);
            if (thumbnail == null) {
                Logger.error(TAG, "create thumbnail failed.");
            } else {
                Logger.info(TAG, "create thumbnail success.");
            }
            return thumbnail;
        } catch (Exception e) {
            // Any failure, such as an unreadable path, yields a null thumbnail, and addHistory
            // then stores the row without one.
            Logger.info(TAG, "create thumbnail failed.");
            Logger.error(TAG, "create thumbnail failed.", e);
            return null;
        } finally {
            Logger.info(TAG, "createThumbnail end.");
        }
    }

    /**
     * 履歴を追加する
     * @param item 履歴情報
     */
    private void addHistory(HistoryItem item) {
        SQLiteDatabase db = null;
        Logger.info(TAG, "addHistory called.");
        try {
            HistoryDbHelper helper = new HistoryDbHelper(context);
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("text", item.getText());
            if (item.getThumbnail() != null) {
                Bitmap bitmap = item.getThumbnail();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Stored as JPEG bytes at quality 100; getHistoryList turns them back into a
                // bitmap with BitmapFactory.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();

                Logger.debug(TAG, "Thumbnail width:" + bitmap.getWidth() + " height:" + bitmap.getHeight() + " size:" + bytes.length);
                values.put("thumbnail", bytes);
            }

            // Stored as epoch milliseconds; getHistoryList orders by this column and trimHistory
            // deletes by it, and a null date throws here.
            values.put("date", item.getDate().getTime());
            values.put("picture_orientation", item.getPictureOrientation());

            // insertOrThrow throws on failure, so a failed insert reaches the catch, is logged and
            // rethrown to saveHistory.
            db.insertOrThrow("history", null, values);
        } catch (Exception e) {
            Logger.error(TAG, "addHistory failed.", e);
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
            Logger.info(TAG, "addHistory end.");
        }
    }

    /**
     * 最新の20件を超える履歴と画像ファイルを削除する
     * @return 新しい順の履歴（削除に成功した場合は最新の20件）
     */
    private HistoryItem[] trimHistory() {
        HistoryItem[] items = getHistoryList();
        Logger.info(TAG, "history count:" + items.length);
        if (items.length > 20) {
            //　最新の20件以外は削除するのでこの時点で20項目以降の画像ファイルを削除しておく
            File dir = getImageDir();
            Logger.info(TAG, "image file count:" + dir.listFiles().length);
            // Index 20 onward holds the oldest entries because the list is sorted by date DESC;
            // each picture file is found by the name derived from its date.
            for (int i = 20; i < items.length; i++) {
                File f = new File(dir, items[i].getImageFileName());
                f.delete();
            }

            // 履歴から削除する
            String sql = "DELETE FROM history WHERE date <= " + Long.toString(items[20].getDate().getTime());
            HistoryDbHelper dbHelper = new HistoryDbHelper(context);
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.execSQL(sql);
                Logger.info(TAG, "delete history success.");
                // The array is cut to 20 only after the delete succeeds; if the delete fails, the
                // full list is returned even though the old picture files are already gone.
                items = Arrays.copyOf(items, 20);
                return items;
            } catch (Exception e) {
                Logger.error(TAG, "delete history failed.", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        return items;
    }

    /**
     * 撮影画像をロードしてBitmapオブジェクトとして返す
     */
    public Bitmap loadPicture(HistoryItem item) {
        File dir = getImageDir();
        File f = new File(dir, item.getImageFileName());
        String path = f.getPath();
        // Decodes the stored picture at full size; BitmapFactory.decodeFile returns null if the
        // file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    public HistoryItem findHistoryById(int id) {
        // Loads and decodes the whole history, thumbnails included, then scans it linearly.
        // Returns null when the id is absent or the list could not be read.
        HistoryItem[] items = getHistoryList();

        if (items != null) {
            for (HistoryItem current : items) {
                if (current.getId() == id) {
                    return current;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * 履歴として保存する<br>
     * 撮影した画像・撮影日時・書き起こしテキストと、画像からサムネイル画像を生成して保存する
     * @param path 撮影画像ファイル
     * @param pictureOrientation 撮影画像の傾き
     * @param text 　書き起こしテキスト
     * @return 保存後の最新の履歴、失敗した場合はnull
     */
    public HistoryItem saveHistory(String path, int pictureOrientation, String text, boolean createThumbnail) {
        Logger.info(TAG, "addHistory called.");

        if (path == null) {
            Logger.error(TAG, "addHistory failed. path is null.");
            return null;
        }

        File dir = getImageDir();
        // mkdir creates only the last directory level. If it fails, the failure is only logged and
        // saving goes on.
        if (!dir.exists()) {
            dir.mkdir();
            if (!dir.exists()) {
                Logger.error(TAG, "create directory failed.");
            }
        }

        HistoryItem histItem = new HistoryItem();
        // This one timestamp becomes both the row's date and the picture's file name, which is how
        // loadPicture and trimHistory later find the file.
        Date date = new Date();
        histItem.setDate(date);
        if (createThumbnail) {
            Bitmap thumbnail = createThumbnail(path);
            histItem.setThumbnail(thumbnail);
        }

        FileInputStream in = null;
        try {
            File imageFile = new File(getImageDir(), histItem.getImageFileName());
            in = new FileInputStream(path);
            FileCopier.copyStreamToFile(in, imageFile.getPath());
        } catch (Exception e) {
            Logger.error(TAG, "addHistory failed.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        histItem.setPictureOrientation(pictureOrientation);
        histItem.setText(text);

        try {
            addHistory(histItem);
            // After trimming, index 0 is the newest row by date, normally the one just inserted.
            // Any exception from the insert or the trim makes this method return null.
            return trimHistory()[0];
        } catch (Exception e) {
            Logger.info(TAG, "addHistory failed.");
            return null;
        } finally {
            Logger.info(TAG, "addHistory end.");
        }
    }

    /**
     * 履歴に紐づく書き起こしテキストを指定したテキストに置き換える
     */
    public void updateText(int historyId, String text) {
        Logger.info(TAG, "updateText called. historyId=" + historyId + " text=" + text);
        SQLiteDatabase db = null;
        try {
            HistoryDbHelper helper = new HistoryDbHelper(context);
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("text", text);
            // An unknown id updates zero rows without notice; like any other error here, it is
            // logged and not reported to the caller.
            db.update("history", values, "_id = " + Integer.toString(historyId), null);
        } catch (Exception e) {
            Logger.error(TAG, "updateText failed.", e);
            return;
        } finally {
            if (db != null) {
                db.close();
            }
            Logger.info(TAG, "updateText end.");
        }
    }

    /**
     * 履歴情報のリストを取得する。<br>
     * 取得する履歴件数の制限はない。
     * @return 履歴情報のリスト
     */
    public HistoryItem[] getHistoryList() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<HistoryItem> historyItems = new ArrayList<HistoryItem>();

        Logger.info(TAG, "getHistoryList called.");
        try {
            HistoryDbHelper helper = new HistoryDbHelper(context);
            db = helper.getReadableDatabase();

            // The picture column is not selected. Sorting by date DESC puts the newest entry at
            // index 0, which saveHistory and trimHistory rely on.
            cursor = db.query("history", new String[] {"_id", "text", "thumbnail", "date", "picture_orientation"}, null, null, null, null, "date DESC");
            int idColumnIndex = cursor.getColumnIndex("_id");
            int textColumnIndex = cursor.getColumnIndex("text");
            int thumbnailColumnIndex = cursor.getColumnIndex("thumbnail");
            int dateColumnIndex = cursor.getColumnIndex("date");
            int pictureOrientationColumnIndex = cursor.getColumnIndex("picture_orientation");
            if (cursor.moveToFirst()) {
                do {
                    HistoryItem item = new HistoryItem();
                    // The item is added before its fields are filled, but any later exception
                    // makes the method return null, so the partly filled list is discarded.
                    historyItems.add(item);

                    item.setDate(new Date(cursor.getLong(dateColumnIndex)));
                    item.setPictureOrientation(cursor.getInt(pictureOrientationColumnIndex));
                    item.setId(cursor.getInt(idColumnIndex));
                    item.setText(cursor.getString(textColumnIndex));

                    byte[] thumbnailBlob = cursor.getBlob(thumbnailColumnIndex);
                    // A row saved without a thumbnail has a null blob, so its item keeps a null
                    // thumbnail.
                    if (thumbnailBlob != null) {
                        item.setThumbnail(BitmapFactory.decodeByteArray(thumbnailBlob, 0, thumbnailBlob.length));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getHistoryList failed.", ex);
            // Callers must tell null, a read failure, apart from an empty array, which means there
            // are no rows.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            Logger.info(TAG, "getHistoryList end.");
        }

        return historyItems.toArray(new HistoryItem[historyItems.size()]);
    }

    /**
     * 履歴画像を保存しているディレクトリを取得する
     */
    public File getImageDir() {
        // Points into the app's internal files directory; it is not created here, only by
        // saveHistory.
        return new File(context.getFilesDir().getPath() + "/history_img");
    }

}
