/*
 * Shows first-run help over the app's screens. A custom View paints a translucent mask with
 * rounded holes over chosen controls, plus arrow images and text labels, into an offscreen bitmap
 * that onDraw copies onto its canvas. One of setupAnchored, setupWithPage or setupWithClip must
 * run first: it stores the mode, page and sizes and calls loadResources, which creates every
 * drawable and paint the drawing reads. refresh dispatches on the mode to one draw method, which
 * collects the current page's target views for drawOverlayForViews or, on a clipping page, builds
 * four corner squares for drawMaskWithHoles and drawArrowGuides. Each finished bitmap replaces the
 * previous one through setOverlayBitmap. Every tap reports an analytics event, advances page and
 * calls refresh; a page past the last hides the view, saves a shown flag and, in the panel modes,
 * finishes the Activity.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * オーバラップヘルプ画面の表示を行う.
 */
public class OverlapGuideView extends View {

    /**
     * Tag passed to Logger.debug for the sizes and corner coordinates logged while the camera
     * clipping guide is built.
     */
    private static final String TAG = "OverlapGuideView";

    /** ガイド画面のモード. */
    public enum GuideMode {
        /** カメラファーストのモード. */
        CAMERA_FIRST,
        /** カメラモードの拡大率調整のモード. */
        CAMERA_PANEL_ZOOM,
        /** カメラモードのコントラスト調整のモード. */
        CAMERA_PANEL_CONTRAST,
        /** 画像ファーストのモード. */
        IMAGE_FIRST,
        /** 画像モードの拡大率調整のモード. */
        IMAGE_PANEL_ZOOM,
        /** 画像モードの回転調整のモード. */
        IMAGE_PANEL_ROTATION,
        /** 認識結果画面のモード. */
        RECOGNIZE_RESULT_FIRST
    }

    /** 画面の横幅のメッセージエリアのマージン. */
    private int sideMargin;

    /** UIバーの高さ. */
    int uiBarHeight;

    /** ビューの横幅. */
    private int viewWidth;
    /** ビューの高さ. */
    private int viewHeight;

    /** カメラ解像度ヨコ. */
    private int cameraWidth;
    /** カメラ解像度タテ. */
    private int cameraHeight;

    /** 画面サイズとカメラ解像度の倍率. */
    private float scaleX;
    /** 画面サイズとカメラ解像度の倍率. */
    private float scaleY;

    /** フォーカスアイコン. */
    private BitmapDrawable focusIcon;

    /** ガイド吹き出しのセンターメッセージ画像. */
    private BitmapDrawable balloonCenter01;
    /** ガイド吹き出しのセンターメッセージ画像. */
    private BitmapDrawable balloonCenter02;

    /** ガイド吹き出しのセンターメッセージ画像（英語版）. */
    private BitmapDrawable balloonCenter01En;
    /** ガイド吹き出しのセンターメッセージ画像（英語版）. */
    private BitmapDrawable balloonCenter02En;

    /** 中央の矢印画像. */
    private BitmapDrawable centerArrow;
    /** センター下左向きの矢印画像. */
    private BitmapDrawable centerDownLeftArrow;

    /** 横画面時の下向き矢印画像. */
    private BitmapDrawable landDownArrow;
    /** 横画面時の下向き左矢印画像. */
    private BitmapDrawable landDownLeftArrow;
    /** 横画面時の下向き右矢印画像. */
    private BitmapDrawable landDownRightArrow;

    /** 左下向き矢印画像. */
    private BitmapDrawable downLeftArrow;
    /** 下向き矢印画像. */
    private BitmapDrawable downArrow;
    /** 右下向き矢印画像. */
    private BitmapDrawable downRightArrow;

    /** 左上向き矢印画像. */
    private BitmapDrawable leftUpArrow;

    /** 左向き矢印画像. */
    private BitmapDrawable leftArrow;

    /** 認識結果の吹き出し. */
    private BitmapDrawable resultBalloon;

    /** 角からセンタへ向かう矢印画像. */
    private BitmapDrawable cornerUpLeftArrow;
    /** 角からセンタへ向かう矢印画像. */
    private BitmapDrawable cornerUpRightArrow;
    /** 角からセンタへ向かう矢印画像. */
    private BitmapDrawable cornerDownRightArrow;

    /** 右向き矢印画像. */
    private BitmapDrawable rightArrow;

    /** 右上向き矢印画像. */
    private BitmapDrawable rightUpArrow;

    /** 回転マーク. */
    private BitmapDrawable rotateArrow;

    /** 直線矢印画像. */
    private BitmapDrawable straightArrow;

    /** 上向き矢印画像. */
    private BitmapDrawable upArrow;

    /** オーバラップ画像（キャッシュ用）. */
    Bitmap overlayBitmap;

    /** テキスト描画用のペイント。 */
    Paint textPaint;

    /** 小さめのテキスト描画用のペイント。 */
    Paint smallTextPaint;

    /** Nextページなど、コントロールのガイドではない文言. */
    Paint nextTextPaint;

    /** 角丸の半径. */
    private final float cornerRadius = 10;

    /** クリッピング領域のマージン. */
    private int clipMargin = 15;

    /** 認識領域のマスク穴のマージン. */
    private int recognizeMargin = 45;

    /** マスクの色（半透明の黒）. */
    private final int overlayColor = Color.argb(160, 0, 0, 0);

    /** ガイド画面のページ番号（1から表示）. */
    private int page = 1;

    /** クリッピング領域. */
    private Rectangle clippingRect =  null;

    /** 現在のガイドの種類. */
    private GuideMode mode;

    /** このガイドをアンカーする対象のView. */
    private View anchorView;

    /** ガイド表示済みフラグの保存先. */
    private AppPreferences guideSettings = null;

    /** コントラストが利用可能状態か. */
    private boolean contrastAvailable = true;

    /** ライトが利用可能状態か. */
    private boolean lightAvailable = true;

    /**
     * Receives one analytics event per tap in onTouchEvent, which calls it without a null check,
     * so setListener has to run before the first tap reaches the view.
     */
    private Listener listener;

    /**
     * Callback through which the host forwards guide taps to its analytics; the category and
     * action strings come from the analytics_category_overlap_guide and
     * analytics_action_overlap_guide_tap resources.
     */
    public interface Listener {
        /**
         * アナリティクスイベント発生時のハンドリング.
         *
         * @param category カテゴリ
         * @param action   アクション
         */
        void onAnalyticsEvent(String category, String action);
    }

    /**
     * targetsで指定されたViewだけを表示対象にオーバレイ画像を作成する.
     * @param targets 表示対象のView
     * @param baseBitmap 描画のベースとなるBitmap
     * @return オーバレイ画像
     */
    private Bitmap drawOverlayForViews(List<View> targets, Bitmap baseBitmap) {
        // width and height copy viewWidth and viewHeight, the size handed to a setup method; the
        // callers create baseBitmap at exactly this size, so the outer mask below covers the whole
        // bitmap.
        final int width = viewWidth;
        final int height = viewHeight;

        // 透過しているビットマップの作成。
        Canvas canvas = new Canvas(baseBitmap);
        // 透明の色の部分の作成。
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        // 全てのコントロールの影となるようMASKを描く(テキスト描画より前)
        Paint paint = new Paint();
        // overlayColor has alpha 160 out of 255, so masked areas are darkened to about 63 percent
        // black while the holes cut below stay unpainted.
        paint.setColor(overlayColor);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);

        // 描画領域の作成
        Path path = new Path();

        // 全体のMASKを黒で半透明にする
        // 角だけ丸くする
        float[] radiusesAll = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        // The outer rounded rectangle is added clockwise and each hole counter-clockwise. Under
        // the Path's default winding fill rule a point inside one hole gets a winding count of
        // zero and is left unpainted, which is what cuts the holes; adding a hole in the same
        // direction as the outer rectangle would fill it instead. Where two padded holes overlap,
        // the count there is -1, so the overlap is painted again.
        path.addRoundRect(new RectF(0, 0, width, height), radiusesAll, Path.Direction.CW);

        // 領域だけ透過枠を作成
        for (View view : targets) {
            // getScreenRect returns screen coordinates while the path is built in this view's own
            // coordinates, so the holes line up with the controls only when this view's top-left
            // corner sits at the screen's top-left corner.
            Rect rect = getScreenRect(view);
            // Each hole is the control padded by clipMargin on every side and then clamped to the
            // view. Example: a control at screen (20, 100) sized 40 by 40 with clipMargin 15 gives
            // left 5, top 85, right 75, bottom 155; a control at (5, 0) gives a top of -15 and a
            // left of -10, and both are clamped to 0.
            int top = rect.top - clipMargin;
            int bottom = rect.bottom + clipMargin;
            int left = rect.left - clipMargin;
            int right = rect.right + clipMargin;
            if (top < 0) {
                top = 0;
            }
            if (bottom > viewHeight) {
                bottom = viewHeight;
            }
            if (left < 0) {
                left = 0;
            }
            if (right > viewWidth) {
                right = viewWidth;
            }

            // 角を丸く
            RectF rectF = new RectF(left, top, right, bottom);
            float[] radiuses = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            path.addRoundRect(rectF, radiuses, Path.Direction.CCW);
        }
        // The whole mask is painted with one drawPath call after every hole has been added and
        // before any arrow or text, so the labels drawn in the next loop sit on top of the mask
        // instead of being darkened by it.
        canvas.drawPath(path, paint);

        // テキストを描画
        for (View view : targets) {
            // The second pass recomputes the same padded rectangle for each target and then
            // chooses an arrow and text layout by mode, page and view id. A target whose id
            // matches no branch gets a hole but no label. Inside each branch top, bottom, left and
            // right are reused as scratch values for the arrow and the text.
            Rect rect = getScreenRect(view);
            int top = rect.top - clipMargin;
            int bottom = rect.bottom + clipMargin;
            int left = rect.left - clipMargin;
            int right = rect.right + clipMargin;
            if (top < 0) {
                top = 0;
            }
            if (bottom > viewHeight) {
                bottom = viewHeight;
            }
            if (left < 0) {
                // Unlike the mask pass, a negative left becomes 10 here rather than 0, so text
                // anchored at the padded left edge starts 10 pixels in from the view's edge.
                left = 10;
            }
            if (right > viewWidth) {
                right = viewWidth;
            }

            // The arrow drawables are shared fields: each branch reads the width and height left
            // by the previous setBounds and then moves the drawable with a new setBounds before
            // draw, so a branch that changed a drawable's size would change what every later
            // reading sees, including in drawArrowGuides.
            if (mode == GuideMode.CAMERA_FIRST) {
                // 1ページ目
                if (page == 1) {
                    // 各メニュー項目の説明を左上に持ってくる
                    if (view.getId() == R.id.btn_menu) {
                        // The up-left arrow starts at the padded right edge of the menu button and
                        // sits sideMargin below its padded bottom; the text baseline is one text
                        // size under the arrow's bottom, starting at the padded left. Example:
                        // padded bottom 115, sideMargin 16 and a 40-pixel arrow give an arrow from
                        // 131 to 171 and a baseline at 171 plus the text size.
                        int widthUp = leftUpArrow.getBounds().width();
                        int heightUp = leftUpArrow.getBounds().height();
                        top = bottom + sideMargin;
                        bottom = top + heightUp;
                        leftUpArrow.setBounds(right, top, right + widthUp, bottom);
                        leftUpArrow.draw(canvas);

                        String shareMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_01);
                        canvas.drawText(shareMessage, left, bottom + textPaint.getTextSize(), textPaint);
                    } else if (view.getId() == R.id.view_recognition_top_menu) {
                        // The up arrow and its message are centered on the whole view width, not
                        // on the top menu; with viewWidth 1080 and a 40-pixel arrow, (1080 - 40) /
                        // 2 puts the arrow at 520 to 560, just below the top menu's padded bottom
                        // plus sideMargin.
                        int widthUp = upArrow.getBounds().width();
                        int heightUp = upArrow.getBounds().height();
                        top = bottom + sideMargin;
                        bottom = top + heightUp;
                        left = (viewWidth - widthUp) / 2;
                        right = left + widthUp;
                        upArrow.setBounds(left, top, right, bottom);
                        upArrow.draw(canvas);

                        String shareMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_02);
                        Rect bounds = new Rect();
                        textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                        canvas.drawText(shareMessage, (viewWidth - bounds.width()) / 2,
                                bottom + textPaint.getTextSize(), textPaint);
                    } else if (view.getId() == R.id.btn_light) {
                        // The arrow's right edge is placed uiBarHeight in from the view's right
                        // edge, and the message is right-aligned sideMargin from that edge using
                        // the width measured by getTextBounds, with its baseline one text size
                        // below the arrow.
                        int widthUp = rightUpArrow.getBounds().width();
                        int heightUp = rightUpArrow.getBounds().height();
                        top = bottom + sideMargin;
                        bottom = top + heightUp;
                        right = viewWidth - uiBarHeight;
                        left = right - widthUp;
                        rightUpArrow.setBounds(left, top, right, bottom);
                        rightUpArrow.draw(canvas);

                        String zoomMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_04);
                        Rect boundsRight = new Rect();
                        textPaint.getTextBounds(zoomMessage, 0, zoomMessage.length(), boundsRight);
                        canvas.drawText(zoomMessage, viewWidth - boundsRight.width() - sideMargin,
                                bottom + textPaint.getTextSize(), textPaint);

                        // 次ページに飛ぶガイド
                        String nextMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_05);
                        // The next-page hint on camera page 1 is drawn only from this branch, so
                        // when lightAvailable is false and btn_light is not a target, the page
                        // shows no hint. It is centered and its baseline sits four textPaint sizes
                        // below the arrow, although it is drawn with nextTextPaint.
                        Rect boundsMessageNext = new Rect();
                        nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                        canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                                bottom + textPaint.getTextSize() * 4, nextTextPaint);
                    }
                } else if (page == 3) {
                    // Camera page 3 lays out by orientation: in landscape each arrow sits left of
                    // its control, vertically centered on it, with the text further left; in
                    // portrait each arrow sits above its control with the text above the arrow.
                    if (!isPortrait()) {
                        if (view.getId() == R.id.view_zoom_contrast_btn) {
                            // The arrow's right edge is sideMargin left of the padded control and
                            // its vertical span is (top + bottom - h) / 2 to (top + bottom + h) /
                            // 2, which keeps height h centered. Example: padded top 300, bottom
                            // 400 and h 40 give 330 to 370, and with a 30-pixel text size the
                            // baseline (300 + 400 + 30) / 2 is 365. The text's right edge ends
                            // sideMargin left of the arrow.
                            int widthUp = landDownArrow.getBounds().width();
                            int heightUp = landDownArrow.getBounds().height();

                            right = left - sideMargin;
                            left = right - widthUp;
                            landDownArrow.setBounds(left, (bottom + top - heightUp) / 2,
                                    right, (heightUp + (bottom + top)) / 2);
                            landDownArrow.draw(canvas);

                            String shareMessage = getContext().getString(R.string.overlap_camera_first_p3_msg_01);
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);

                            // 矢印の左側に描画するのでマージンの分差し引く
                            left = left - bounds.width() - sideMargin;
                            canvas.drawText(shareMessage, left, (top + bottom + textPaint.getTextSize()) / 2,
                                    textPaint);
                        } else if (view.getId() == R.id.view_capture_button) {
                            // Same landscape placement as the zoom-contrast control, reusing
                            // landDownArrow, whose bounds are moved again here; the capture
                            // caption is measured into its own Rect because the next-page hint
                            // below needs that width.
                            int widthUp = landDownArrow.getBounds().width();
                            int heightUp = landDownArrow.getBounds().height();

                            right = left - sideMargin;
                            left = right - widthUp;
                            landDownArrow.setBounds(left, (bottom + top - heightUp) / 2,
                                    right, (heightUp + (bottom + top)) / 2);
                            landDownArrow.draw(canvas);

                            // キャプチャボタンの説明
                            String shareMessage = getContext().getString(R.string.overlap_camera_first_p3_msg_03);
                            Rect boundsCaptureButton = new Rect();
                            textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsCaptureButton);
                            // 矢印の左側に描画するのでマージンの分差し引く
                            left = left - boundsCaptureButton.width() - sideMargin;
                            canvas.drawText(shareMessage, left, (bottom + top + textPaint.getTextSize()) / 2,
                                    textPaint);

                            // 次ページに飛ぶガイド
                            String nextMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_05);
                            Rect boundsMessageNext = new Rect();
                            nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                            // The hint's x is worked back from the arrow: its left, minus the
                            // caption width, minus four text sizes, minus the hint's own width.
                            // Example: arrow left 800, caption 200, text size 30 and hint 150 give
                            // x 330, ending at 480, while the caption starts at 800 - 200 - 16 =
                            // 584 with sideMargin 16. The baseline matches the caption's.
                            canvas.drawText(nextMessage, landDownArrow.getBounds().left
                                            - boundsCaptureButton.width() - textPaint.getTextSize() * 4 - boundsMessageNext.width(),
                                    (top + bottom + textPaint.getTextSize()) / 2,
                                    nextTextPaint);
                        } else if (view.getId() == R.id.view_language_btn) {
                            int widthUp = landDownArrow.getBounds().width();
                            int heightUp = landDownArrow.getBounds().height();

                            right = left - sideMargin;
                            left = right - widthUp;
                            landDownArrow.setBounds(left, (bottom + top - heightUp) / 2,
                                    right, (heightUp + (bottom + top)) / 2);
                            landDownArrow.draw(canvas);

                            String shareMessage = getContext().getString(R.string.overlap_camera_first_p3_msg_04);
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                            // 矢印の左側に描画するのでマージンの分差し引く
                            left = left - bounds.width() - sideMargin;
                            canvas.drawText(shareMessage, left, (top + bottom + textPaint.getTextSize()) / 2,
                                    textPaint);
                        }
                    } else {
                        if (view.getId() == R.id.view_zoom_contrast_btn) {
                            // In portrait the arrow's bottom sits sideMargin above the padded top
                            // of the control, and the message starts at the padded left with its
                            // baseline half a small text size above the arrow's top.
                            int widthUp = downRightArrow.getBounds().width();
                            int heightUp = downRightArrow.getBounds().height();
                            bottom = top - sideMargin;
                            top = bottom - heightUp;

                            downRightArrow.setBounds((right - left) / 2, top, (right - left) / 2 + widthUp, bottom);
                            downRightArrow.draw(canvas);

                            String shareMessage = getContext().getString(R.string.overlap_camera_first_p3_msg_01);
                            canvas.drawText(shareMessage, left, top - smallTextPaint.getTextSize() / 2, smallTextPaint);

                            // 次ページに飛ぶガイド
                            String nextMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_05);
                            Rect boundsMessageNext = new Rect();
                            nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                            // The next-page hint is centered and its baseline is three textPaint
                            // sizes above the arrow's top, so its vertical place follows wherever
                            // this control's arrow landed.
                            canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                                    downRightArrow.getBounds().top - textPaint.getTextSize() * 3, nextTextPaint);
                        } else if (view.getId() == R.id.view_capture_button) {
                            // Arrow and caption are centered on the view width: the arrow spans
                            // (viewWidth - w) / 2 to (viewWidth + w) / 2 and the caption is
                            // centered by its measured width, baseline half a text size above the
                            // arrow.
                            int widthUp = downArrow.getBounds().width();
                            int heightUp = downArrow.getBounds().height();
                            bottom = top - sideMargin;
                            top = bottom - heightUp;
                            left = (viewWidth - widthUp) / 2;
                            right = (widthUp + viewWidth) / 2;

                            downArrow.setBounds(left, top, right, bottom);
                            downArrow.draw(canvas);

                            // キャプチャボタンの説明
                            String shareMessage = getContext().getString(R.string.overlap_camera_first_p3_msg_03);
                            Rect boundsCaptureButton = new Rect();
                            textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsCaptureButton);
                            left = (viewWidth - boundsCaptureButton.width()) / 2;
                            canvas.drawText(shareMessage, left, top - textPaint.getTextSize() / 2, textPaint);
                        } else if (view.getId() == R.id.view_language_btn) {
                            // The arrow is centered on the padded control horizontally, while the
                            // message, in the smaller paint, is right-aligned sideMargin from the
                            // view's right edge rather than placed over the control.
                            int widthUp = downLeftArrow.getBounds().width();
                            int heightUp = downLeftArrow.getBounds().height();
                            bottom = top - sideMargin;
                            top = bottom - heightUp;

                            downLeftArrow.setBounds((right + left - widthUp) / 2, top,
                                    (widthUp + (left + right)) / 2, bottom);
                            downLeftArrow.draw(canvas);

                            String langMessage = getContext().getString(R.string.overlap_camera_first_p3_msg_04);
                            Rect bounds = new Rect();
                            smallTextPaint.getTextBounds(langMessage, 0, langMessage.length(), bounds);
                            left = viewWidth - bounds.width() - sideMargin;
                            canvas.drawText(langMessage, left, top - smallTextPaint.getTextSize() / 2, smallTextPaint);
                        }
                    }
                }
            } else if (mode == GuideMode.CAMERA_PANEL_ZOOM) {
                // The left arrow's bottom-right corner touches the padded top-left corner of the
                // seek bar; the message starts at the arrow's left edge with its baseline half a
                // text size above the arrow's top.
                if (view.getId() == R.id.view_zoom_control) {
                    // 移動用のSeekBarの説明
                    int widthUp = leftArrow.getBounds().width();
                    int heightUp = leftArrow.getBounds().height();
                    leftArrow.setBounds(left - widthUp, top - heightUp, left, top);
                    leftArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_img_setting_zoom_msg_01);
                    canvas.drawText(shareMessage, left - widthUp, top - heightUp - textPaint.getTextSize() / 2,
                            textPaint);
                } else if (view.getId() == R.id.view_contrast_text) {
                    // 移動・拡大・縮小のジェスチャガイドの説明
                    String langMessage = getContext().getString(R.string.overlap_img_setting_zoom_msg_02);
                    // Only a message, no arrow: centered on the padded control by the small
                    // paint's measured width, with its baseline half a small text size above the
                    // padded top.
                    Rect bounds = new Rect();
                    smallTextPaint.getTextBounds(langMessage, 0, langMessage.length(), bounds);
                    canvas.drawText(langMessage, (left + right - bounds.width()) / 2, top - smallTextPaint.getTextSize() / 2, smallTextPaint);
                } else if (view.getId() == R.id.view_reset_text) {
                    // リセットボタンの説明
                    int widthUp = downArrow.getBounds().width();
                    // The down arrow is centered on the padded right edge with its bottom on the
                    // padded top; the message is centered on that same right edge, above the
                    // arrow.
                    int heightUp = downArrow.getBounds().height();
                    downArrow.setBounds(right - (widthUp / 2), top - heightUp, right + (widthUp / 2), top);
                    downArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_img_setting_zoom_msg_04);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                    canvas.drawText(shareMessage, right - bounds.width() / 2, top - heightUp - textPaint.getTextSize() / 2,
                            textPaint);
                }
            } else if (mode == GuideMode.CAMERA_PANEL_CONTRAST) {
                if (view.getId() == R.id.view_contrast_control) {
                    // 移動用のSeekBarの説明
                    int widthUp = rightArrow.getBounds().width();
                    // The arrow starts four fifths of the way across the padded seek bar; the
                    // product is taken before dividing, so left 100 and right 600 give 100 + 2000
                    // / 5 = 500. The message ends where the arrow begins, with its baseline on the
                    // arrow's top.
                    int heightUp = rightArrow.getBounds().height();
                    left = left + ((right - left) * 4 / 5);
                    right = left + widthUp;

                    rightArrow.setBounds(left, top - heightUp, right, top);
                    rightArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_img_setting_brightness_msg_01);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                    left = left - bounds.width();
                    canvas.drawText(shareMessage, left, top - heightUp, textPaint);
                } else if (view.getId() == R.id.view_zoom_text) {
                    // シークバーの説明
                    String langMessage = getContext().getString(R.string.overlap_img_setting_brightness_msg_02);
                    // This target only gets a message at its padded left, in the small paint, half
                    // a small text size above the padded top.
                    canvas.drawText(langMessage, left, top - smallTextPaint.getTextSize() / 2, smallTextPaint);
                }
            } else if (mode == GuideMode.IMAGE_FIRST) {
                if (page == 1) {
                    // 各メニュー項目の説明を左上に持ってくる
                    if (view.getId() == R.id.btn_menu) {
                        // Unlike the camera layout, the arrow's x is fixed at uiBarHeight from the
                        // view's left edge rather than taken from the button's padded right edge;
                        // the text still starts at the padded left.
                        int widthUp = leftUpArrow.getBounds().width();
                        int heightUp = leftUpArrow.getBounds().height();
                        top = bottom + sideMargin;
                        bottom = top + heightUp;
                        leftUpArrow.setBounds(uiBarHeight, top, uiBarHeight + widthUp, bottom);
                        leftUpArrow.draw(canvas);

                        String shareMessage = getContext().getString(R.string.overlap_image_first_p1_msg_01);
                        canvas.drawText(shareMessage, left, bottom + textPaint.getTextSize(), textPaint);
                    } else if (view.getId() == R.id.view_recognition_top_menu) {
                        int widthUp = upArrow.getBounds().width();
                        int heightUp = upArrow.getBounds().height();
                        top = bottom + sideMargin;
                        bottom = top + heightUp;
                        left = (viewWidth - widthUp) / 2;
                        right = left + widthUp;
                        upArrow.setBounds(left, top, right, bottom);
                        upArrow.draw(canvas);

                        String shareMessage = getContext().getString(R.string.overlap_image_first_p1_msg_02);
                        Rect bounds = new Rect();
                        textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                        canvas.drawText(shareMessage, (viewWidth - bounds.width()) / 2,
                                bottom + textPaint.getTextSize(), textPaint);
                    } else if (view.getId() == R.id.text_select_picture) {
                        // Same right-hand layout as btn_light on the camera page, anchored to the
                        // picture selection text; the next-page hint is drawn only from this
                        // branch, so it appears only when text_select_picture was found.
                        int widthUp = rightUpArrow.getBounds().width();
                        int heightUp = rightUpArrow.getBounds().height();
                        top = bottom + sideMargin;
                        bottom = top + heightUp;
                        right = viewWidth - uiBarHeight;
                        left = right - widthUp;
                        rightUpArrow.setBounds(left, top, right, bottom);
                        rightUpArrow.draw(canvas);

                        String zoomMessage = getContext().getString(R.string.overlap_image_first_p1_msg_03);
                        Rect boundsRight = new Rect();
                        textPaint.getTextBounds(zoomMessage, 0, zoomMessage.length(), boundsRight);
                        canvas.drawText(zoomMessage, viewWidth - boundsRight.width() - sideMargin,
                                bottom + textPaint.getTextSize(), textPaint);

                        // 次ページに飛ぶガイド
                        String nextMessage = getContext().getString(R.string.overlap_image_first_p1_msg_06);
                        Rect boundsMessageNext = new Rect();
                        nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                        canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                                bottom + textPaint.getTextSize() * 4, nextTextPaint);
                    }
                } else if (page == 3) {
                    // Image page 3 does not check isPortrait: these arrows always sit above their
                    // controls, in every orientation.
                    if (view.getId() == R.id.view_zoom_rotation_btn) {
                        int widthUp = downRightArrow.getBounds().width();
                        int heightUp = downRightArrow.getBounds().height();
                        bottom = top - sideMargin;
                        top = bottom - heightUp;

                        downRightArrow.setBounds((right - left) / 2, top, (right - left) / 2 + widthUp, bottom);
                        downRightArrow.draw(canvas);

                        String shareMessage = getContext().getString(R.string.overlap_image_first_p3_msg_02);
                        canvas.drawText(shareMessage, left, top - smallTextPaint.getTextSize() / 2, smallTextPaint);

                        // 次ページに飛ぶガイド
                        String nextMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_05);
                        Rect boundsMessageNext = new Rect();
                        nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                        canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                                downRightArrow.getBounds().top - textPaint.getTextSize() * 3, nextTextPaint);
                    } else if (view.getId() == R.id.view_capture_button) {
                        int widthUp = downArrow.getBounds().width();
                        int heightUp = downArrow.getBounds().height();
                        bottom = top - sideMargin;
                        top = bottom - heightUp;
                        left = (viewWidth - widthUp) / 2;
                        right = (widthUp + viewWidth) / 2;

                        downArrow.setBounds(left, top, right, bottom);
                        downArrow.draw(canvas);

                        // キャプチャボタンの説明
                        String shareMessage = getContext().getString(R.string.overlap_image_first_p3_msg_04);
                        Rect boundsCaptureButton = new Rect();
                        textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsCaptureButton);
                        left = (viewWidth - boundsCaptureButton.width()) / 2;
                        canvas.drawText(shareMessage, left, top - textPaint.getTextSize() / 2, textPaint);
                    } else if (view.getId() == R.id.view_language_btn) {
                        int widthUp = downLeftArrow.getBounds().width();
                        int heightUp = downLeftArrow.getBounds().height();
                        bottom = top - sideMargin;
                        top = bottom - heightUp;
                        // left first becomes the control's horizontal center and right becomes
                        // that center minus the arrow width, so setBounds takes right as the left
                        // edge and the arrow's right edge lands on the center. Example: padded 200
                        // to 400 and a 40-pixel arrow give bounds 260 to 300.
                        left = (right + left) / 2;
                        right = left - widthUp;

                        downLeftArrow.setBounds(right, top, left, bottom);
                        downLeftArrow.draw(canvas);

                        String langMessage = getContext().getString(R.string.overlap_image_first_p3_msg_05);
                        Rect bounds = new Rect();
                        smallTextPaint.getTextBounds(langMessage, 0, langMessage.length(), bounds);
                        left = viewWidth - bounds.width() - sideMargin;
                        canvas.drawText(langMessage, left, top - smallTextPaint.getTextSize() / 2, smallTextPaint);
                    }
                }
            } else if (mode == GuideMode.IMAGE_PANEL_ZOOM) {
                // The image zoom panel reuses the camera zoom layouts: a centered small message
                // for view_rotation_text, the left arrow for the seek bar and the down arrow for
                // the reset text.
                if (view.getId() == R.id.view_rotation_text) {
                    // シークバーの説明
                    String langMessage = getContext().getString(R.string.overlap_img_setting_zoom_msg_06);
                    Rect bounds = new Rect();
                    smallTextPaint.getTextBounds(langMessage, 0, langMessage.length(), bounds);
                    canvas.drawText(langMessage, (left + right - bounds.width()) / 2, top - smallTextPaint.getTextSize() / 2, smallTextPaint);
                } else if (view.getId() == R.id.view_zoom_control) {
                    // 移動用のSeekBarの説明
                    int widthUp = leftArrow.getBounds().width();
                    int heightUp = leftArrow.getBounds().height();
                    leftArrow.setBounds(left - widthUp, top - heightUp, left, top);
                    leftArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_img_setting_zoom_msg_01);
                    canvas.drawText(shareMessage, left - widthUp, top - heightUp - textPaint.getTextSize() / 2, textPaint);
                } else if (view.getId() == R.id.view_reset_text) {
                    // リセットボタンの説明
                    int widthUp = downArrow.getBounds().width();
                    int heightUp = downArrow.getBounds().height();
                    downArrow.setBounds(right - (widthUp / 2), top - heightUp, right + (widthUp / 2), top);
                    downArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_img_setting_zoom_msg_04);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                    canvas.drawText(shareMessage, right - bounds.width() / 2, top - heightUp - textPaint.getTextSize() / 2, textPaint);
                }
            } else if (mode == GuideMode.IMAGE_PANEL_ROTATION) {
                // view_zoom_text only gets a small message at its padded left, as on the camera
                // contrast panel.
                if (view.getId() == R.id.view_zoom_text) {
                    // シークバーの説明
                    String langMessage = getContext().getString(R.string.overlap_img_setting_brightness_msg_02);
                    canvas.drawText(langMessage, left, top - smallTextPaint.getTextSize() / 2, smallTextPaint);
                } else if (view.getId() == R.id.view_rotation_control) {
                    // 移動用のSeekBarの説明
                    int widthUp = rightArrow.getBounds().width();
                    int heightUp = rightArrow.getBounds().height();
                    // As for the contrast seek bar, the arrow starts four fifths across the padded
                    // rotation seek bar and the message ends at the arrow's left, baseline on the
                    // arrow's top.
                    left = left + ((right - left) * 4 / 5);
                    right = left + widthUp;

                    rightArrow.setBounds(left, top - heightUp, right, top);
                    rightArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_img_setting_rotation_msg_02);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                    left = left - bounds.width();
                    canvas.drawText(shareMessage, left, top - heightUp, textPaint);
                } else if (view.getId() == R.id.view_right_image) {
                    // The straight arrow is centered above the padded right image; the message is
                    // right-aligned to the padded right edge, its baseline one text size above the
                    // arrow's top. view_left_image is also a target but matches no branch, so it
                    // only gets a hole.
                    int widthUp = straightArrow.getBounds().width();
                    int heightUp = straightArrow.getBounds().height();

                    straightArrow.setBounds((left + right - widthUp) / 2, top - heightUp,
                            (widthUp + (left + right)) / 2, top);
                    straightArrow.draw(canvas);

                    // 回転の説明
                    String langMessage = getContext().getString(R.string.overlap_img_setting_rotation_msg_01);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(langMessage, 0, langMessage.length(), bounds);
                    left = right - bounds.width();
                    canvas.drawText(langMessage, left, top - heightUp - textPaint.getTextSize(), textPaint);
                }
            } else if (mode == GuideMode.RECOGNIZE_RESULT_FIRST) {
                // The arrow's right edge is on the padded left of the copy button and its bottom
                // at the button's vertical middle; the label is centered over the arrow. Example:
                // padded top 1500, bottom 1600 and a 60-pixel arrow give a bottom of 1550 and a
                // top of 1490.
                if (view.getId() == R.id.view_button_copy) {
                    int widthUp = downLeftArrow.getBounds().width();
                    int heightUp = downLeftArrow.getBounds().height();
                    right = left;
                    left = right - widthUp;
                    bottom = (bottom + top) / 2;
                    top = bottom - heightUp;

                    downLeftArrow.setBounds(left, top, right, bottom);
                    downLeftArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_recognize_first_p1_msg_03);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                    left = (downLeftArrow.getBounds().right + downLeftArrow.getBounds().left - bounds.width()) / 2;
                    canvas.drawText(shareMessage, left, top - textPaint.getTextSize() / 2, textPaint);

                    // バルーン表示
                    widthUp = resultBalloon.getBounds().width();
                    // The result balloon and its message are drawn only from the copy button's
                    // branch, centered in the whole view. The message baseline sits half the small
                    // font's line height (descent minus the negative ascent) plus 2 pixels above
                    // the balloon's bottom.
                    heightUp = resultBalloon.getBounds().height();
                    left = (viewWidth - widthUp) / 2;
                    right = left + widthUp;
                    top = (viewHeight - heightUp) / 2;
                    bottom = top + heightUp;

                    resultBalloon.setBounds(left, top, right, bottom);
                    resultBalloon.draw(canvas);

                    // テキスト表示
                    shareMessage = getContext().getString(R.string.overlap_recognize_first_p1_msg_01);
                    Rect boundsBaloon = new Rect();
                    smallTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsBaloon);
                    int textSize = (int)((smallTextPaint.getFontMetrics().descent
                            - smallTextPaint.getFontMetrics().ascent) / 2);
                    canvas.drawText(shareMessage, (viewWidth - boundsBaloon.width()) / 2,
                            resultBalloon.getBounds().bottom - textSize - 2, smallTextPaint);

                } else if (view.getId() == R.id.view_button_share) {
                    // The arrow's bottom-left corner sits on the padded top-right corner of the
                    // share button, and its message is first centered over the arrow.
                    int widthUp = downRightArrow.getBounds().width();
                    int heightUp = downRightArrow.getBounds().height();
                    left = right;
                    right = left + widthUp;
                    bottom = top;
                    top = bottom - heightUp;

                    downRightArrow.setBounds(left, top, right, bottom);
                    downRightArrow.draw(canvas);

                    String shareMessage = getContext().getString(R.string.overlap_recognize_first_p1_msg_02);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
                    left = (downRightArrow.getBounds().right + downRightArrow.getBounds().left - bounds.width()) / 2;
                    // Example with viewWidth 1080, arrow 900 to 960 and sideMargin 16: a 300-pixel
                    // message starts at 780 and ends at 1080, so it is kept; a 400-pixel one would
                    // start at 730 and end at 1130, so it moves to 1080 - 400 - 16 = 664.
                    if (left + bounds.width() > viewWidth) {
                        // 画面から右側に飛び出さないよう調整
                        left = (viewWidth - bounds.width() - sideMargin);
                    }
                    // The final x is shifted another sideMargin left whether or not the clamp ran,
                    // so the two examples above are drawn at 764 and 648.
                    canvas.drawText(shareMessage, left - sideMargin, top - textPaint.getTextSize() / 2, textPaint);
                }
            }
        }
        // The bitmap passed in is returned after being drawn into; no new bitmap is created here.
        return baseBitmap;
    }

    /**
     * Viewのスクリーン座標のRectを取得.
     * @param view 取得対象のView
     * @return スクリーン座標のRect
     */
    private static Rect getScreenRect(View view) {
        // getLocationOnScreen fills location with the view's top-left in screen pixels; adding the
        // view's current width and height gives right and bottom. A view not yet laid out has
        // width and height 0, which yields an empty rectangle at its position.
        int[] location = new int[2];
        // Viewの絶対座標を取得
        view.getLocationOnScreen(location);
        Rect rect = new Rect();
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect;
    }

    /**
     * オーバラップ画像をセットして、画面を更新.
     * @param bitmap オーバーラップ画像
     */
    private void setOverlayBitmap(Bitmap bitmap) {

        // The old bitmap is recycled before the new one is stored, which frees its pixels; nothing
        // may draw it afterwards. The bitmap passed in must not be the one already stored, since
        // it would be recycled and then kept.
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        overlayBitmap = bitmap;

        // 画面更新
        this.invalidate();
    }

    /**
     * マスクを作成（穴あき長方形）.
     * @param baseBitmap マスクを作成するビットマップ
     * @param maskRect マスク領域の一覧
     */
    private void drawMaskWithHoles(Bitmap baseBitmap, List<Rect> maskRect) {
        getScreenRect(this);

        // 透過しているビットマップの作成。
        Canvas canvas = new Canvas(baseBitmap);
        // 透明の色の部分の作成。
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        // 全てのコントロールの影となるようMASKを描く(テキスト描画より前)
        Paint paint = new Paint();
        paint.setColor(overlayColor);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);

        // 描画領域の作成
        Path path = new Path();

        // 全体のMASKを黒で半透明にする
        // 角だけ丸くする
        float[] radiusesAll = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        path.addRoundRect(new RectF(0, 0, viewWidth, viewHeight), radiusesAll, Path.Direction.CW);

        // 領域だけ透過枠を作成
        for (Rect rect : maskRect) {
            // Same clockwise outer rectangle and counter-clockwise holes as drawOverlayForViews,
            // but the rectangles are used as given: they already carry recognizeMargin, so only
            // clamping to the view is applied here.
            int top = rect.top;
            int bottom = rect.bottom;
            int left = rect.left;
            int right = rect.right;
            if (top < 0) {
                top = 0;
            }
            if (bottom > viewHeight) {
                bottom = viewHeight;
            }
            if (left < 0) {
                left = 0;
            }
            if (right > viewWidth) {
                right = viewWidth;
            }

            // 角を丸く
            RectF rectF = new RectF(left, top, right, bottom);
            float[] radiuses = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius };
            path.addRoundRect(rectF, radiuses, Path.Direction.CCW);
        }

        // Only the mask is drawn here; drawArrowGuides adds arrows and text afterwards on the same
        // bitmap. The callers' later drawARGB with alpha 0 uses the default source-over mode and
        // changes no pixel, so this mask survives it.
        canvas.drawPath(path, paint);
    }

    /**
     * 矢印の描画.
     * @param baseBitmap 描画のベースとなるBitmap
     * @param maskRect 領域（RECTが4つある場合は左上・右上・右下・左下に描画）
     * @param recognize recognize/clipの切り替え
     */
    private void drawArrowGuides(Bitmap baseBitmap, List<Rect> maskRect, Boolean recognize) {
        // 矢印とテキストの描画
        Canvas canvas = new Canvas(baseBitmap);

        // maskRect must hold at least four rectangles in the order top-left, top-right,
        // bottom-right, bottom-left; get(3) throws IndexOutOfBoundsException on a shorter list.
        // Both callers build exactly that order.
        Rect topLeft = maskRect.get(0);
        Rect topRight = maskRect.get(1);
        Rect bottomRight = maskRect.get(2);
        Rect bottomLeft = maskRect.get(3);

        // 左上角
        int widthUp = cornerUpLeftArrow.getBounds().width();
        // The top-left arrow's bottom-left corner sits on the top-right corner of the top-left
        // square, so it is drawn above and to the right of that corner.
        int heightUp = cornerUpLeftArrow.getBounds().height();
        int bottom = topLeft.top;
        int top = bottom - heightUp;
        int left = topLeft.right;
        int right = left + widthUp;
        cornerUpLeftArrow.setBounds(left, top, right, bottom);
        cornerUpLeftArrow.draw(canvas);

        // 右上角
        widthUp = cornerUpRightArrow.getBounds().width();
        // Mirrored for the top-right square: this arrow's bottom-right corner sits on that
        // square's top-left corner.
        heightUp = cornerUpRightArrow.getBounds().height();
        bottom = topRight.top;
        top = bottom - heightUp;
        right = topRight.left;
        left = right - widthUp;
        cornerUpRightArrow.setBounds(left, top, right, bottom);
        cornerUpRightArrow.draw(canvas);

        // テキストを表示（カメラ共通）
        String clipMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_01);
        Rect boundsBaloon = new Rect();
        textPaint.getTextBounds(clipMessage, 0, clipMessage.length(), boundsBaloon);
        // The message is centered and its baseline is the top squares' top minus heightUp, which
        // at this point holds the top-right arrow's height.
        canvas.drawText(clipMessage, (viewWidth - boundsBaloon.width()) / 2,
                topLeft.top - heightUp, textPaint);

        // With recognize true and landscape, the next-page hint goes two text sizes above that
        // message; with recognize true in portrait it is drawn after the balloon instead, and with
        // recognize false it always goes below the balloon.
        if (recognize && !isPortrait()) {
            Logger.debug(TAG, "文言を描画（カメラかつ横画面");
            String shareMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_05);
            Rect bounds = new Rect();
            nextTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), bounds);
            canvas.drawText(shareMessage, (viewWidth - bounds.width()) / 2,
                    topLeft.top - heightUp - textPaint.getTextSize() * 2, nextTextPaint);
        }

        // 左下角
        widthUp = centerDownLeftArrow.getBounds().width();
        // The bottom-left arrow's top-left corner sits on the bottom-right corner of the
        // bottom-left square; its bottom is later the reference for every balloon's top, so it
        // must be placed before the balloons.
        heightUp = centerDownLeftArrow.getBounds().height();
        top = bottomLeft.bottom;
        bottom = top + heightUp;
        left = bottomLeft.right;
        right = left + widthUp;
        centerDownLeftArrow.setBounds(left, top, right, bottom);
        centerDownLeftArrow.draw(canvas);

        // 右下角
        widthUp = cornerDownRightArrow.getBounds().width();
        // The bottom-right arrow's top-right corner sits on the bottom-left corner of the
        // bottom-right square, since right works out to bottomRight.left.
        heightUp = cornerDownRightArrow.getBounds().height();
        top = bottomRight.bottom;
        bottom = top + heightUp;
        left = bottomRight.left - widthUp;
        right = left + widthUp;
        cornerDownRightArrow.setBounds(left, top, right, bottom);
        cornerDownRightArrow.draw(canvas);

        // テキストを表示（カメラ共通）
        clipMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_01);
        Rect boundsBaloonDown = new Rect();
        textPaint.getTextBounds(clipMessage, 0, clipMessage.length(), boundsBaloonDown);

        // The same message is drawn again below the bottom squares: baseline at their bottom plus
        // the bottom-right arrow's height plus one text size.
        canvas.drawText(clipMessage, (viewWidth - boundsBaloonDown.width()) / 2,
                bottomLeft.bottom + heightUp + textPaint.getTextSize(), textPaint);

        // 最後のバルーン
        if (recognize) {
            if (isForeignLocale()) {
                // Outside the Japanese locales the English balloon carries two lines: msg_04_2
                // sits on the lower line and msg_04_1 one small text size plus 2 more pixels above
                // it.
                widthUp = balloonCenter01En.getBounds().width();
                heightUp = balloonCenter01En.getBounds().height();
                left = (viewWidth - widthUp) / 2;
                right = left + widthUp;
                // Every balloon's top is two text sizes below the bottom-left arrow's bottom, cast
                // to int, so the balloon follows wherever the bottom corners of the clipping area
                // fall.
                top = (int)(centerDownLeftArrow.getBounds().bottom + textPaint.getTextSize() * 2);
                bottom = top + heightUp;

                balloonCenter01En.setBounds(left, top, right, bottom);
                balloonCenter01En.draw(canvas);

                // テキストを表示
                String shareMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_04_2);
                Rect boundsBallon = new Rect();
                smallTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsBallon);
                int textSize = (int)((smallTextPaint.getFontMetrics().descent
                        - smallTextPaint.getFontMetrics().ascent) / 2);

                canvas.drawText(shareMessage, (viewWidth - boundsBallon.width()) / 2,
                        balloonCenter01En.getBounds().bottom - textSize - 2, smallTextPaint);

                shareMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_04_1);
                boundsBallon = new Rect();
                smallTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsBallon);

                canvas.drawText(shareMessage, (viewWidth - boundsBallon.width()) / 2,
                        balloonCenter01En.getBounds().bottom - smallTextPaint.getTextSize() - textSize - 4, smallTextPaint);
                // 次ページに飛ぶガイド
                String nextMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_05);
                Rect boundsMessageNext = new Rect();
                nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                // In this branch the next-page hint is drawn only in portrait; in landscape it was
                // already drawn above the top message.
                if (isPortrait()) {
                    canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                            balloonCenter01En.getBounds().bottom + textPaint.getTextSize() * 2, nextTextPaint);
                }
            } else {
                widthUp = balloonCenter01.getBounds().width();
                heightUp = balloonCenter01.getBounds().height();
                left = (viewWidth - widthUp) / 2;
                right = left + widthUp;
                top = (int)(centerDownLeftArrow.getBounds().bottom + textPaint.getTextSize() * 2);
                bottom = top + heightUp;

                balloonCenter01.setBounds(left, top, right, bottom);
                balloonCenter01.draw(canvas);

                // テキストを表示
                String shareMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_04);
                Rect boundsBallon = new Rect();
                smallTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsBallon);
                int textSize = (int)((smallTextPaint.getFontMetrics().descent
                        - smallTextPaint.getFontMetrics().ascent) / 2);

                canvas.drawText(shareMessage, (viewWidth - boundsBallon.width()) / 2,
                        balloonCenter01.getBounds().bottom - textSize - 2, smallTextPaint);

                // 次ページに飛ぶガイド
                String nextMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_05);
                Rect boundsMessageNext = new Rect();
                nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                if (isPortrait()) {
                    canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                            balloonCenter01.getBounds().bottom + textPaint.getTextSize() * 2, nextTextPaint);
                }
            }

            // 中央矢印画像のセンタリング
            widthUp = centerArrow.getBounds().width();
            // The center arrow is centered horizontally with its top at one third of the view
            // height; integer division, so viewHeight 1920 gives 640. Its message sits one text
            // size below it.
            heightUp = centerArrow.getBounds().height();
            left = (viewWidth - widthUp) / 2;
            right = (widthUp + viewWidth) / 2;
            top = viewHeight / 3;
            bottom = top + heightUp;

            centerArrow.setBounds(left, top, right, bottom);
            centerArrow.draw(canvas);

            // テキスト
            String shareMessage = getContext().getString(R.string.overlap_camera_first_p2_msg_02);
            Rect boundsArrow = new Rect();
            textPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsArrow);
            canvas.drawText(shareMessage, (viewWidth - boundsArrow.width()) / 2,
                    centerArrow.getBounds().bottom + textPaint.getTextSize(), textPaint);

            // フォーカス画像
            widthUp = focusIcon.getBounds().width();
            heightUp = focusIcon.getBounds().height();

            Rect arrowRect = centerArrow.getBounds();
            // The focus icon's right edge touches the center arrow's left edge, and it is
            // vertically centered on the one-third line, the center arrow's top. Example:
            // viewHeight 1920 and a 48-pixel icon give 616 to 664.
            focusIcon.setBounds(arrowRect.left - widthUp, (viewHeight / 3) - heightUp / 2,
                arrowRect.left, (viewHeight / 3) + heightUp / 2);
            focusIcon.draw(canvas);

        } else {
            // テキストまで
            if (isForeignLocale()) {
                // For the image guide the second balloon is used, and the next-page hint is drawn
                // two text sizes below it in every orientation.
                widthUp = balloonCenter02En.getBounds().width();
                heightUp = balloonCenter02En.getBounds().height();
                left = (viewWidth - widthUp) / 2;
                right = left + widthUp;
                top = (int)(centerDownLeftArrow.getBounds().bottom + textPaint.getTextSize() * 2);
                bottom = top + heightUp;

                balloonCenter02En.setBounds(left, top, right, bottom);
                balloonCenter02En.draw(canvas);

                // テキストを表示
                String shareMessage = getContext().getString(R.string.overlap_image_first_p2_msg_02);
                Rect boundsBallon = new Rect();
                smallTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsBallon);

                int textSize = (int)((smallTextPaint.getFontMetrics().descent
                        - smallTextPaint.getFontMetrics().ascent) / 2);

                canvas.drawText(shareMessage, (viewWidth - boundsBallon.width()) / 2,
                        balloonCenter02En.getBounds().bottom - textSize - 2, smallTextPaint);

                // 次ページに飛ぶガイド
                String nextMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_05);
                Rect boundsMessageNext = new Rect();
                nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                        balloonCenter02En.getBounds().bottom + textPaint.getTextSize() * 2, nextTextPaint);
            } else {
                widthUp = balloonCenter02.getBounds().width();
                heightUp = balloonCenter02.getBounds().height();
                left = (viewWidth - widthUp) / 2;
                right = left + widthUp;
                top = (int)(centerDownLeftArrow.getBounds().bottom + textPaint.getTextSize() * 2);
                bottom = top + heightUp;

                balloonCenter02.setBounds(left, top, right, bottom);
                balloonCenter02.draw(canvas);

                // テキストを表示
                String shareMessage = getContext().getString(R.string.overlap_image_first_p2_msg_02);
                Rect boundsBallon = new Rect();
                smallTextPaint.getTextBounds(shareMessage, 0, shareMessage.length(), boundsBallon);
                int textSize = (int)((smallTextPaint.getFontMetrics().descent
                        - smallTextPaint.getFontMetrics().ascent) / 2);

                canvas.drawText(shareMessage, (viewWidth - boundsBallon.width()) / 2,
                        balloonCenter02.getBounds().bottom - textSize - 2, smallTextPaint);

                // 次ページに飛ぶガイド
                String nextMessage = getContext().getString(R.string.overlap_camera_first_p1_msg_05);
                Rect boundsMessageNext = new Rect();
                nextTextPaint.getTextBounds(nextMessage, 0, nextMessage.length(), boundsMessageNext);
                canvas.drawText(nextMessage, (viewWidth - boundsMessageNext.width()) / 2,
                        balloonCenter02.getBounds().bottom + textPaint.getTextSize() * 2, nextTextPaint);
            }
        }
    }

    /**
     * 認識範囲指定用のガイドの描画（カメラ）.
     *
     * @param baseBitmap 描画のベースとなるBitmap
     * @return オーバレイ画像
     */
    private Bitmap drawRecognizeGuide(Bitmap baseBitmap) {
        // clippingRect is read without a null check; drawCameraFirst calls this only when it is
        // non-null. clippingRect is in camera pixels, so scaling by view size over camera size
        // maps it onto the view: view 1080 by 1920 and camera 1920 by 1080 give scaleX 0.5625, so
        // a left of 400 becomes 225. A camera size of 0 makes the float division give Infinity
        // instead of throwing.
        Resources resources;
        resources = getResources();

        // クリップ範囲の左上・右上・右下・左下の四点を矢印を描くための四角形で保持するリスト
        List<Rect> drawRect = new ArrayList<Rect>();

        // 座標
        Point point = new Point();
        int margin = recognizeMargin;

        // 倍率を計算
        scaleX = (float) viewWidth / (float) cameraWidth;
        scaleY = (float) viewHeight / (float) cameraHeight;
        Logger.debug(TAG, "mWidth[" + viewWidth + "] mHight[" + viewHeight + "] mCameraWidth[" + cameraWidth + "] mCameraHeight[" + cameraHeight + "]");
        Logger.debug(TAG, "mClippingRect.left[" + clippingRect.left
                + "] mClippingRect.top[" + clippingRect.top
                + "] mClippingRect.right[" + clippingRect.right
                + "] mClippingRect.bottom[" + clippingRect.bottom + "]");

        // 左上の座標を設定
        point.set((int)(clippingRect.left * scaleX), (int)(clippingRect.top * scaleY));
        // Each corner becomes a square of side twice recognizeMargin centered on the scaled point;
        // with margin 45 and point (225, 300), the square spans 180, 255 to 270, 345.
        Rect topLeft = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 右上の座標を設定
        point.set((int)(clippingRect.right * scaleX), (int)(clippingRect.top * scaleY));
        Rect topRight = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 左下の座標を設定
        point.set((int)(clippingRect.left * scaleX), (int)(clippingRect.bottom * scaleY));
        Rect bottomLeft = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 右下の座標を設定
        point.set((int)(clippingRect.right * scaleX), (int)(clippingRect.bottom * scaleY));
        Rect bottomRight = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 左上から時計回りで山括弧を描く
        Logger.debug(TAG, "mWidth[" + viewWidth + "] mHight[" + viewHeight + "] mCameraWidth[" + cameraWidth + "] mCameraHeight[" + cameraHeight + "]");
        // Added clockwise from the top-left, the order drawArrowGuides reads by index; the
        // bottom-right square comes before the bottom-left one.
        drawRect.add(topLeft);
        drawRect.add(topRight);
        drawRect.add(bottomRight); // 右下
        drawRect.add(bottomLeft);

        Logger.debug(TAG, "drawLeft[" + topLeft.left
                + "] drawTop[" + topLeft.top
                + "] drawRight[" + bottomRight.right
                + "] drawBottom[" + bottomRight.bottom + "]");
        // The mask and the arrows all end up on baseBitmap.
        drawMaskWithHoles(baseBitmap, drawRect);

        // オーバラップ画像が描いたマスクの上にオーバーラップ画像を透過させるために新しいキャンパスへ
        // 透過しているビットマップの作成。
        Canvas canvas = new Canvas(baseBitmap);

        // 透明の色の部分の作成。
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        // 矢印の描画
        drawArrowGuides(baseBitmap, drawRect, true);
        return baseBitmap;
    }

    /**
     * オーバーラップ画像描画（クリップ用）
     * @param baseBitmap 描画ベース
     * @return オーバーラップのビットマップ
     */
    private Bitmap drawClipGuide(Bitmap baseBitmap) {
        List<Rect> drawRect = new ArrayList<Rect>();
        Point point = new Point();
        Resources resources = getResources();

        // UIバーの高さは位置の補正に利用
        int uiBarHeight = (int) resources.getDimension(R.dimen.ui_bar_height);
        // Unlike drawRecognizeGuide, clippingRect is taken as view pixels without scaling, and
        // only the UI bar height is added to y. The local uiBarHeight hides the field and is read
        // from the same dimension. Example: clip top 100 and a 48-pixel bar give y 148, so margin
        // 45 makes the square span 103 to 193.
        int margin = recognizeMargin;

        // 左上の座標を設定（UIバーの分は垂直に補正）
        point.set(0 + clippingRect.left, 0 + clippingRect.top + uiBarHeight);
        Rect topLeft = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 左下の座標を設定
        point.set(0 + clippingRect.left, 0 + clippingRect.bottom + uiBarHeight);
        Rect bottomLeft = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 右上の座標を設定
        point.set(0 + clippingRect.right, 0 + clippingRect.top + uiBarHeight);
        Rect topRight = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 右下の座標を設定
        point.set(0 + clippingRect.right, 0 + clippingRect.bottom + uiBarHeight);
        Rect bottomRight = new Rect(point.x - margin, point.y - margin
                , point.x + margin, point.y + margin);

        // 左上から時計回りで山括弧を描く
        drawRect.add(topLeft);
        drawRect.add(topRight);
        drawRect.add(bottomRight); // 右下
        drawRect.add(bottomLeft);

        // マスク画像を書いたBitmap
        drawMaskWithHoles(baseBitmap, drawRect);

        // オーバラップ画像が描いたマスクの上にオーバーラップ画像を透過させるために新しいキャンパスへ
        // 透過しているビットマップの作成。
        Canvas canvas = new Canvas(baseBitmap);

        // 透明の色の部分の作成。
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        // 矢印の描画
        drawArrowGuides(baseBitmap, drawRect, false);
        return baseBitmap;
    }

    /**
     * ガイドに使うリソースを読み込む.
     *
     */
    private void loadResources() {
        // 横幅のメッセージエリアのマージン
        final Resources resources = getResources();
        // getDimension returns pixels for the current display density and each cast truncates, so
        // a dimension of 16.8 pixels becomes 16.
        sideMargin = (int) resources.getDimension(R.dimen.view_guide_side_margin);
        // This is the field that drawOverlayForViews uses for the right-hand arrows and the image
        // menu arrow, unlike the local of the same name in drawClipGuide.
        uiBarHeight = (int) resources.getDimension(R.dimen.ui_bar_height);

        // setupAnchored never sets the camera sizes, so here they may still be 0 and the division
        // gives Infinity or NaN instead of throwing; drawCameraFirst and drawRecognizeGuide
        // recompute both before using them.
        scaleX = (float) viewWidth / (float) cameraWidth;
        scaleY = (float) viewHeight / (float) cameraHeight;

        // These replace the field defaults of 15 and 45 on every setup, so the padding around
        // highlighted controls and the size of the corner squares come from dimension resources.
        clipMargin = (int) resources.getDimension(R.dimen.view_guide_clipping_margin);
        recognizeMargin = (int) resources.getDimension(R.dimen.view_guide_clipping_recognize_margin);

        Math.max(scaleX, scaleY);

        final float scale = getResources().getDisplayMetrics().density;

        Bitmap orgBitmap;
        // フォーカスアイコン
        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_focus);
        // Every guide image is decoded from resources and given bounds from a dimension resource;
        // those bounds set the drawn size, because the drawing code reads each drawable's width
        // and height back from getBounds. The focus icon uses one dimension for both sides.
        focusIcon = new BitmapDrawable(orgBitmap);
        focusIcon.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.overlay_focus_icon_size)
                , (int) resources.getDimension(R.dimen.overlay_focus_icon_size));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_baloon_center01);
        balloonCenter01 = new BitmapDrawable(orgBitmap);
        balloonCenter01.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center01_width)
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center01_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_baloon_center02);
        balloonCenter02 = new BitmapDrawable(orgBitmap);
        balloonCenter02.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center02_width)
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center02_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_baloon_center01_en);
        balloonCenter01En = new BitmapDrawable(orgBitmap);
        balloonCenter01En.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center01_en_width)
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center01_en_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_baloon_center02_en);
        balloonCenter02En = new BitmapDrawable(orgBitmap);
        balloonCenter02En.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center02_en_width)
                , (int) resources.getDimension(R.dimen.view_guide_baloon_center02_en_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_center_arrow);
        centerArrow = new BitmapDrawable(orgBitmap);
        centerArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_center_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_center_arrow_height));

        Bitmap orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_center_down_left_arrow);
        centerDownLeftArrow = new BitmapDrawable(orgBitmapArrow);
        centerDownLeftArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_center_down_left_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_center_down_left_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_center_down_right_arrow);
        cornerDownRightArrow = new BitmapDrawable(orgBitmapArrow);
        cornerDownRightArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_center_down_right_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_center_down_right_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_center_up_left_arrow);
        cornerUpLeftArrow = new BitmapDrawable(orgBitmapArrow);
        cornerUpLeftArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_center_up_left_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_center_up_left_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_center_up_right_arrow);
        cornerUpRightArrow = new BitmapDrawable(orgBitmapArrow);
        cornerUpRightArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_center_up_right_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_center_up_right_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_down_arrow);
        downArrow = new BitmapDrawable(orgBitmapArrow);
        downArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_down_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_down_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_down_left_arrow);

        downLeftArrow = new BitmapDrawable(orgBitmapArrow);
        downLeftArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_down_left_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_down_left_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_down_right_arrow);
        downRightArrow = new BitmapDrawable(orgBitmapArrow);
        downRightArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_down_right_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_down_right_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_land_down_arrow);
        landDownArrow = new BitmapDrawable(orgBitmapArrow);
        landDownArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_land_down_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_land_down_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_land_down_left_arrow);
        landDownLeftArrow = new BitmapDrawable(orgBitmapArrow);
        landDownLeftArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_land_down_left_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_land_down_left_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_land_down_right_arrow);
        landDownRightArrow = new BitmapDrawable(orgBitmapArrow);
        landDownRightArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_land_down_right_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_land_down_right_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_left_arrow);
        leftArrow = new BitmapDrawable(orgBitmapArrow);
        // The left arrow is drawn at 1.5 times its dimensions and the right and straight arrows at
        // 1.2 times, truncated: a 20-pixel width becomes 30 and 24.
        leftArrow.setBounds(0, 0
                , (int)(resources.getDimension(R.dimen.view_guide_left_arrow_width) * 1.5)
                , (int)(resources.getDimension(R.dimen.view_guide_left_arrow_height) * 1.5));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_left_up_arrow);
        leftUpArrow = new BitmapDrawable(orgBitmapArrow);
        leftUpArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_left_up_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_left_up_arrow_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_result_baloon);
        resultBalloon = new BitmapDrawable(orgBitmap);
        resultBalloon.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_result_baloon_width)
                , (int) resources.getDimension(R.dimen.view_guide_result_baloon_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_right_arrow);
        rightArrow = new BitmapDrawable(orgBitmap);
        rightArrow.setBounds(0, 0
                , (int)(resources.getDimension(R.dimen.view_guide_right_arrow_width) * 1.2)
                , (int)(resources.getDimension(R.dimen.view_guide_right_arrow_height) * 1.2));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_right_up_arrow);
        rightUpArrow = new BitmapDrawable(orgBitmapArrow);
        rightUpArrow.setBounds(0, 0
                , rightUpArrow.getBitmap().getWidth()
                , rightUpArrow.getBitmap().getHeight());
        // The later setBounds replaces the one above, so here, as for the rotate, straight and up
        // arrows, the dimension resources rather than the bitmap's pixel size decide the drawn
        // size.
        rightUpArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_right_up_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_right_up_arrow_height));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_rotate_arrow);
        rotateArrow = new BitmapDrawable(orgBitmap);
        rotateArrow.setBounds(0, 0
                , rotateArrow.getBitmap().getWidth()
                , rotateArrow.getBitmap().getHeight());
        rotateArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_rotate_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_rotate_arrow_height));

        orgBitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.guide_straight_arrow);
        straightArrow = new BitmapDrawable(orgBitmapArrow);
        straightArrow.setBounds(0, 0
                , (int)(straightArrow.getBitmap().getWidth() * 1.2)
                , (int)(straightArrow.getBitmap().getHeight() * 1.2));
        straightArrow.setBounds(0, 0
                , (int)(resources.getDimension(R.dimen.view_guide_straight_arrow_width) * 1.2)
                , (int)(resources.getDimension(R.dimen.view_guide_straight_arrow_height) * 1.2));

        orgBitmap = BitmapFactory.decodeResource(resources, R.drawable.guide_up_arrow);
        upArrow = new BitmapDrawable(orgBitmap);
        upArrow.setBounds(0, 0
                , upArrow.getBitmap().getWidth()
                , upArrow.getBitmap().getHeight());
        upArrow.setBounds(0, 0
                , (int) resources.getDimension(R.dimen.view_guide_up_arrow_width)
                , (int) resources.getDimension(R.dimen.view_guide_up_arrow_height));

        // textPaint carries the main labels and is also the unit of the vertical offsets in the
        // layouts, such as the four and three text size gaps before the next-page hints.
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(resources.getDimension(R.dimen.view_guide_text_size));

        smallTextPaint = new Paint();
        smallTextPaint.setColor(Color.WHITE);
        smallTextPaint.setTextSize(resources.getDimension(R.dimen.view_guide_text_size_small));

        // Nextページを描くためのテキストクラス
        nextTextPaint = new Paint();
        // nextTextPaint has its own color and size for the next-page hints, but those hints are
        // positioned with textPaint sizes.
        nextTextPaint.setColor(resources.getColor(R.color.guide_message_next));
        nextTextPaint.setTextSize(resources.getDimension(R.dimen.view_guide_text_size_next));
    }

    /**
     * カメラ呼び出し初回のガイドの表示.
     *
     */
    private void drawCameraFirst() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        // getContext() must be an Activity whose application is MyApplication, or the casts throw
        // ClassCastException. The stored guide page is set to the page about to be drawn, before the
        // switch.
        MyApplication app = (MyApplication) ((Activity) getContext()).getApplication();
        app.setGuidePage(page);

        // page chooses the content: 1 highlights the menu, light and top menu controls, 2 draws
        // the clipping corners, 3 the bottom controls, and any other value ends the guide.
        switch (page) {
        case 1:
            // カメラ呼び出し初回: ヘルプ画面１
            // 左上に位置すると思われる設定項目のView
            ImageButton menuButton = (ImageButton) ((Activity) getContext()).findViewById(R.id.btn_menu);
            // A control missing from the current layout makes findViewById return null and is
            // skipped, so its hole and label are simply left out.
            if (menuButton != null) {
                targetViews.add(menuButton);
            }
            // The light button becomes a target only when lightAvailable is true, and with it the
            // next-page hint drawn from its branch.
            if (lightAvailable) {
                ImageButton lightButton = (ImageButton) ((Activity) getContext()).findViewById(R.id.btn_light);
                if (lightButton != null) {
                    targetViews.add(lightButton);
                }
            }
            View editButton = ((Activity) getContext()).findViewById(R.id.view_recognition_top_menu);
            if (editButton != null) {
                targetViews.add(editButton);
            }

            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            break;
        case 2:
            // カメラ呼び出し初回: クリッピング範囲のヘルプ
            if (clippingRect != null) {
                List<Rect> maskRect = new ArrayList<Rect>();
                Rect parentRect = getScreenRect(this);

                // 倍率を計算
                scaleX = (float) viewWidth / (float) cameraWidth;
                scaleY = (float) viewHeight / (float) cameraHeight;
                // With clippingRect null this is skipped, and maskBitmap is shown as created, with
                // nothing drawn on it.
                maskBitmap = drawRecognizeGuide(maskBitmap);
            }
            break;
        case 3:
            // カメラ呼び出し初回: ヘルプ画面３
            // 左下に位置するControlを配置するView
            RelativeLayout contrastLayout = (RelativeLayout) ((Activity) getContext()).findViewById(R.id.view_zoom_contrast_btn);
            if (contrastLayout != null) {
                targetViews.add(contrastLayout);
            }

            // The casts expect these ids to be the stated widget classes; a different class under
            // the same id throws ClassCastException.
            RelativeLayout langLayout = (RelativeLayout) ((Activity) getContext()).findViewById(R.id.view_language_btn);
            if (langLayout != null) {
                targetViews.add(langLayout);
            }

            ImageButton captureLayout = (ImageButton) ((Activity) getContext()).findViewById(R.id.view_capture_button);
            if (captureLayout != null) {
                targetViews.add(captureLayout);
            }

            // Viewを渡してオーバレイ部分を表示してもらう
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            break;
        default:
            // Any page past 3 ends the guide. page and the stored guide page go back to 0, the overlay
            // is released, the view is hidden and the shown flag is saved.
            page = 0;

            // 最後のページが終わったら表示をリセットしておく
            app.setGuidePage(0);

            // 終わった（３ページ目が最後）
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            this.setVisibility(View.GONE);
            guideSettings.setShownOverlapGuideCameraFirst(true);
            return;
        }

        // Reached only for pages 1 to 3, since the ending branch returns; each page's new bitmap
        // replaces the previous one here.
        setOverlayBitmap(maskBitmap);
    }

    /**
     * ズームコントロールのガイドを表示.
     */
    private void drawCameraZoom() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        switch (page) {
        // The contrast text becomes a target only when contrastAvailable is true. Controls are
        // looked up under anchorView, so setupAnchored must have supplied it; a null anchorView
        // throws NullPointerException.
        case 1:
            // 拡大率・コントラストコントロールガイド１ページ目
            if (contrastAvailable) {
                TextView description2 = (TextView) anchorView.findViewById(R.id.view_contrast_text);
                if (description2 != null) {
                    targetViews.add(description2);
                }
            }

            SeekBar description = (SeekBar) anchorView.findViewById(R.id.view_zoom_control);
            if (description != null) {
                targetViews.add(description);
            }

            TextView description3 = (TextView) anchorView.findViewById(R.id.view_reset_text);
            if (description3 != null) {
                targetViews.add(description3);
            }

            // Viewを渡してオーバレイ部分を表示してもらう
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            // Page 1 is the only content page of this panel guide; the next tap takes the default
            // branch.
            setOverlayBitmap(maskBitmap);
            return;
        default:
            // 終わった（ページ１が最後）
            guideSettings.setShownOverlapGuideCameraZoomPanel(true);
            // The shown flag is saved before finishGuide, which hides the view and finishes the
            // hosting Activity.
            finishGuide();
            return;
        }
    }

    /**
     * コントラストコントロールのガイドを表示.
     */
    private void drawCameraContrast() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        switch (page) {
        // Like the zoom panel, the contrast panel has a single page, looked up under anchorView,
        // and ends by saving its flag and finishing the Activity.
        case 1:
            // 拡大率・コントラストコントロールガイド１ページ目
            TextView description2 = (TextView) anchorView.findViewById(R.id.view_zoom_text);
            if (description2 != null) {
                targetViews.add(description2);
            }

            SeekBar description = (SeekBar) anchorView.findViewById(R.id.view_contrast_control);
            if (description != null) {
                targetViews.add(description);
            }

            // Viewを渡してオーバレイ部分を表示してもらう
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            setOverlayBitmap(maskBitmap);
            break;
        default:
            // 終わった（ページ１が最後）
            guideSettings.setShownOverlapGuideCameraContrastPanel(true);
            finishGuide();
            return;
        }
    }

    /**
     * 画像選択後の初回ガイドを表示.
     */
    private void drawImageFirst() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        switch (page) {
        case 1:
            // 左上に位置すると思われる設定項目のView
            ImageButton menuButton = (ImageButton) ((Activity) getContext()).findViewById(R.id.btn_menu);
            if (menuButton != null) {
                targetViews.add(menuButton);
            }
            View editButton = ((Activity) getContext()).findViewById(R.id.view_recognition_top_menu);
            if (editButton != null) {
                targetViews.add(editButton);
            }

            TextView imageLayout = (TextView) ((Activity) getContext()).findViewById(R.id.text_select_picture);
            if (imageLayout != null) {
                targetViews.add(imageLayout);
            }

            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            break;
        case 2:
            // 画像選択時ヘルプ画面２：クリッピング範囲
            if (clippingRect != null) {
                // Uses drawClipGuide, which takes clippingRect as view pixels offset by the UI
                // bar, not the camera-scaled drawRecognizeGuide.
                maskBitmap = drawClipGuide(maskBitmap);
            }
            break;
        case 3:
            // 画像選択時ヘルプ画面３：左下に位置するControlを配置するView
            RelativeLayout zoomLayout = (RelativeLayout) ((Activity) getContext()).findViewById(R.id.view_zoom_rotation_btn);
            if (zoomLayout != null) {
                targetViews.add(zoomLayout);
            }

            RelativeLayout langLayout = (RelativeLayout) ((Activity) getContext()).findViewById(R.id.view_language_btn);
            if (langLayout != null) {
                targetViews.add(langLayout);
            }

            ImageButton captureLayout = (ImageButton) ((Activity) getContext()).findViewById(R.id.view_capture_button);
            if (captureLayout != null) {
                targetViews.add(captureLayout);
            }

            // Targets for image page 3 are laid out by the IMAGE_FIRST page 3 branches, which
            // ignore orientation.
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);

            break;
        // Unlike the camera guide, this ending branch leaves page and the stored guide page as they
        // are.
        default:
            // 終わった（３ページ目が最後）
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            this.setVisibility(View.GONE);
            // The flag is saved after the overlay is released and the view hidden; nothing
            // finishes the Activity here.
            guideSettings.setShownOverlapGuideImageFirst(true);
            return;
        }

        setOverlayBitmap(maskBitmap);
    }

    /**
     * 画像ズームコントロールのガイドを表示.
     */
    private void drawImageZoom() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        switch (page) {
        case 1:
            TextView description1 = (TextView) anchorView.findViewById(R.id.view_rotation_text);
            if (description1 != null) {
                targetViews.add(description1);
            }

            // 位置をスライドバーに指定
            SeekBar description = (SeekBar) anchorView.findViewById(R.id.view_zoom_control);
            if (description != null) {
                targetViews.add(description);
            }

            // 最後の枠を表示
            TextView description2 = (TextView) anchorView.findViewById(R.id.view_reset_text);
            if (description2 != null) {
                targetViews.add(description2);
            }

            // Viewを渡してオーバレイ部分を表示してもらう
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            setOverlayBitmap(maskBitmap);
            return;
        default:
            // 終わった（ページ１が最後）
            guideSettings.setShownOverlapGuideImageZoomPanel(true);
            finishGuide();
            return;
        }

    }

    /**
     * 画像回転コントロールのガイドを表示.
     */
    private void drawImageRotation() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        switch (page) {
        case 1:
            TextView description1 = (TextView) anchorView.findViewById(R.id.view_zoom_text);
            if (description1 != null) {
                targetViews.add(description1);
            }

            // 位置をスライドバーに指定
            SeekBar description = (SeekBar) anchorView.findViewById(R.id.view_rotation_control);
            if (description != null) {
                targetViews.add(description);
            }

            // 左の画像部分
            ImageView leftBounds = (ImageView) anchorView.findViewById(R.id.view_left_image);
            if (leftBounds != null) {
                targetViews.add(leftBounds);
            }

            ImageView rightBounds = (ImageView) anchorView.findViewById(R.id.view_right_image);
            if (rightBounds != null) {
                targetViews.add(rightBounds);
            }

            // Viewを渡してオーバレイ部分を表示してもらう
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);
            // Unlike the zoom and contrast panel guides, this one and the result guide set the
            // view visible themselves before the overlay is stored.
            this.setVisibility(View.VISIBLE);
            setOverlayBitmap(maskBitmap);
            return;
        default:
            // 終わった（ページ１が最後）
            guideSettings.setShownOverlapGuideImageRotationPanel(true);
            finishGuide();
            return;
        }
    }

    /**
     * 文字認識結果表示のガイドを表示.
     */
    private void drawRecognizeResult() {
        // 透過しているビットマップの作成。
        Bitmap maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);

        // 対象とするViewを保持するリスト
        List<View> targetViews = new ArrayList<View>();

        switch (page) {
        case 1:
            // 結果画面ガイド１ページ目
            RelativeLayout description2 = (RelativeLayout) ((Activity) getContext()).findViewById(R.id.view_button_copy);
            if (description2 != null) {
                targetViews.add(description2);
            }

            RelativeLayout description3 = (RelativeLayout) ((Activity) getContext()).findViewById(R.id.view_button_share);
            if (description3 != null) {
                targetViews.add(description3);
            }

            // Viewを渡してオーバレイ部分を表示してもらう
            maskBitmap = drawOverlayForViews(targetViews, maskBitmap);

            this.setVisibility(View.VISIBLE);
            setOverlayBitmap(maskBitmap);
            return;
        default:
            // 終わった（ページ１が最後）
            guideSettings.setShownOverlapGuideResult(true);

            // Ends without finishing the Activity: the flag is saved, the overlay released and the
            // view hidden.
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            this.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * ガイドを終了.
     */
    private void finishGuide() {
        // Releases the overlay, hides the view and finishes the Activity obtained from
        // getContext(), which must be an Activity or the cast throws ClassCastException.
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        this.setVisibility(View.GONE);
        Activity settingActivity = (Activity) getContext();
        settingActivity.finish();
    }

    /**
     * 言語設定が日本語、日本（日本語）以外かを判断します.
     *
     * @return 日本語、日本（日本語）以外の場合はtrue。日本語、日本（日本語）の場合はfalse。
     */
    private boolean isForeignLocale() {
        // Locale.JAPAN is language ja with country JP and Locale.JAPANESE is ja with no country,
        // and equals compares every field, so ja-JP and plain ja return false while ja with
        // another country, such as ja-US, returns true.
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            return false;
        }
        return true;
    }

    /**
     * 現在のモードのガイドを表示する.
     */
    public void refresh() {
        // mode is set only by the setup methods; switching on a null mode throws
        // NullPointerException, so refresh must follow a setup call.
        switch (mode) {
        case CAMERA_FIRST:
            drawCameraFirst();
            break;

        case CAMERA_PANEL_ZOOM:
            // カメラの拡大率コントロール
            drawCameraZoom();
            break;

        case CAMERA_PANEL_CONTRAST:
            // カメラのコントラストコントロール
            drawCameraContrast();
            break;

        case IMAGE_FIRST:
            // 画像選択後の画面
            drawImageFirst();
            break;

        case IMAGE_PANEL_ZOOM:
            // 画像の拡大率コントロール
            drawImageZoom();
            break;

        case IMAGE_PANEL_ROTATION:
            // 画像の回転コントロール
            drawImageRotation();
            break;

        case RECOGNIZE_RESULT_FIRST:
            // 結果画面
            drawRecognizeResult();
            break;
        default:
            break;
        }
    }

    /**
     * Each constructor creates the AppPreferences that stores the shown flags; drawables and
     * paints are created only later, when a setup method calls loadResources.
     */
    public OverlapGuideView(Context context) {
        super(context);
        guideSettings = new AppPreferences(context);
    }

    public OverlapGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        guideSettings = new AppPreferences(context);
    }

    public OverlapGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        guideSettings = new AppPreferences(context);
    }

    /**
     * アンカーするViewとモードを指定してガイドをセットアップする.
     *
     * @param anchor
     *            アンカーするView
     * @param mode
     *            モード
     * @param viewWidth
     *            画面サイズ（横幅）
     * @param viewHeight
     *            画面サイズ（高さ）
     */
    public void setupAnchored(View anchor, GuideMode mode, int viewWidth, int viewHeight) {
        // Stores the anchor, mode and view size and always restarts at page 1, leaving
        // clippingRect and the camera sizes as they were. loadResources runs after the sizes are
        // stored because it derives scaleX and scaleY from them.
        anchorView = anchor;
        this.mode = mode;
        page = 1;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        loadResources();
    }

    /**
     * ガイド表示のセットアップ.
     *
     * @param mode           モード
     * @param page           表示するページ
     * @param viewWidth      画面サイズ（横幅）
     * @param viewHeight     画面サイズ（高さ）
     * @param rect           クリッピング領域の座標
     * @param cameraWidth    カメラ解像度ヨコ
     * @param cameraHeight   カメラ解像度タテ
     */
    public void setupWithPage(GuideMode mode, int page, int viewWidth, int viewHeight, Rectangle rect, int cameraWidth, int cameraHeight){
        // page is taken as given; a value outside the mode's content pages makes the next refresh
        // end the guide at once.
        this.mode = mode;
        this.clippingRect = rect;
        this.page = page;
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        loadResources();
    }

    /**
     * ガイド表示のセットアップ.
     *
     * @param mode           モード
     * @param viewWidth      画面サイズ（横幅）
     * @param viewHeight     画面サイズ（高さ）
     * @param rect           クリッピング領域の座標
     * @param cameraWidth    カメラ解像度ヨコ
     * @param cameraHeight   カメラ解像度タテ
     */
    public void setupWithClip(GuideMode mode, int viewWidth, int viewHeight, Rectangle rect, int cameraWidth, int cameraHeight){
        // Same as setupWithPage with the page fixed at 1; the clipping rectangle is in camera
        // pixels for CAMERA_FIRST and in view pixels for IMAGE_FIRST.
        this.mode = mode;
        this.clippingRect = rect;
        this.page = 1 ;
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        loadResources();
    }

    public boolean isPortrait() {
        // Reads the configuration on each call, so layouts follow the orientation at the moment of
        // drawing, not at setup.
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns 0 once the camera-first guide has ended, since only its ending branch resets page.
     */
    public int getPage() {
        return page;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Draws the cached overlay at the view's origin; after the overlay is recycled the field
        // is null, so nothing is drawn.
        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, new Paint(Paint.ANTI_ALIAS_FLAG));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event consumes ACTION_DOWN, which is what makes the view
        // receive the following ACTION_UP; it also keeps those touches from reaching views behind
        // the guide.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            Resources resources = getResources();
            listener.onAnalyticsEvent(resources.getString(R.string.analytics_category_overlap_guide),
                    resources.getString(R.string.analytics_action_overlap_guide_tap));
            // タップされたら次のページを表示する
            page++;
            // page is incremented before refresh, so the tap on the last page runs the mode's
            // ending branch. ACTION_UP then falls through to default, which only breaks.
            refresh();
        default:
            break;
        }

        return true;
    }

    /**
     * コントラストが利用可能か設定する.
     * @param available 利用可否
     */
    public void setIsAvailableContrast(boolean available) {
        // Read only when page 1 of the camera zoom panel guide is drawn, so it has to be set
        // before that refresh.
        contrastAvailable = available;
    }

    /**
     * ライトが利用可能か設定する.
     * @param available 利用可否
     */
    public void setIsAvailableLight(boolean available) {
        // Read only on page 1 of the camera-first guide, where it decides whether the light button
        // and its next-page hint appear.
        lightAvailable = available;
    }

    public void setListener(Listener listener) {
        // The listener has to be set before the first tap, since onTouchEvent calls it on every
        // ACTION_UP.
        this.listener = listener;
    }

}
