package app.ixnovan.utsushite.copy;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.log.Logger;

/**
 * Builds crop rectangles in view pixels by scaling dimension resources from image size to view
 * size.
 */
public class ClippingRects {

    private static final String TAG = ClippingRects.class.getSimpleName();

    /**
     * mode 0 gives a centred single-line box and 1 gives a document box. Any other value
     * leaves rect unchanged. imageWidth and imageHeight must be non-zero.
     */
    public static void calcClippingRect(Context context,
                                        int mode,
                                        int imageWidth,
                                        int imageHeight,
                                        int w,
                                        int h,
                                        Rectangle rect) {

        Logger.info(TAG, "calcClippingRect " + mode + ", " + imageWidth + ", " + imageHeight + ", " + w + ", " + h);
        Resources res = context.getResources();
        float widthScale = (float) w / imageWidth;
        float heightScale = (float) h / imageHeight;

        if (mode == 0) {
            int clipRectSingleLineTopMargin = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_single_line_top_margin) * heightScale);
            int clipRectSingleLineBottomMargin = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_single_line_bottom_margin) * heightScale);
            int clipRectSingleLineFirstWidth = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_single_line_first_width) * widthScale);
            // Rounds the width down to a multiple of 4, for example 303 becomes 300.
            clipRectSingleLineFirstWidth = clipRectSingleLineFirstWidth / 4 * 4;

            rect.top = clipRectSingleLineTopMargin;
            // This simplifies to h minus the bottom margin. For example, h 800, top 100 and bottom
            // 50 give rect.bottom 750.
            rect.bottom = (h - clipRectSingleLineTopMargin - clipRectSingleLineBottomMargin) + rect.top;
            // Centres the box. For example, w 720 and width 300 give left 210 and right 510.
            rect.left = (w - clipRectSingleLineFirstWidth) / 2;
            rect.right = clipRectSingleLineFirstWidth + rect.left;
        } else if (mode == 1) {
            int clipRectDocumentFirstTopMargin = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_document_first_top_margin) * heightScale);
            int clipRectDocumentFirstBottomMargin = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_document_first_bottom_margin) * heightScale);
            int clipRectDocumentFirstLeftMargin = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_document_first_left_margin) * widthScale);
            int clipRectDocumentFirstRightMargin = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_document_first_right_margin) * widthScale);

            int width = w - clipRectDocumentFirstLeftMargin - clipRectDocumentFirstRightMargin;
            width = width / 4 * 4; // 横幅は4の倍数
            int height = h - clipRectDocumentFirstTopMargin - clipRectDocumentFirstBottomMargin;
            height = height / 4 * 4; // 縦幅は4の倍数

            rect.left = clipRectDocumentFirstLeftMargin;
            rect.right = width + rect.left;
            rect.top = clipRectDocumentFirstTopMargin;
            rect.bottom = height + rect.top;
        }
    }

    /**
     * Sets rect to the view's own bounds, in its parent's coordinates.
     */
    public static void calcClippingRectForAlbum(Context context,
                                                ImageView imageView,
                                                float rotate,
                                                float pointX,
                                                float pointY,
                                                int imageWidth,
                                                int imageHeight,
                                                Rectangle rect) {

        Logger.info(TAG, "calcClippingRectForAlbum " + rotate + ", " + imageView.getLeft() + ", " + imageView.getTop() + ", " + imageView.getRight() + ", " + imageView.getBottom() + ", " + pointX + ", " + pointY + ", " + imageWidth + ", " + imageHeight);
        int top = imageView.getTop();
        int bottom = imageView.getBottom();
        rect.set(imageView.getLeft(), top, imageView.getRight(), bottom);
    }

    /**
     * Only shrinks rect. Each edge becomes the tighter of its current value and the view bound
     * inset by its margin, so rect must already hold an outer bound. For example, left margin 16,
     * view left 0 and rect.left 10 give 16.
     */
    public static void calcClippingRectForAlbum(Context context,
                                                ImageView imageView,
                                                float pointX,
                                                float pointY,
                                                int imageWidth,
                                                int imageHeight,
                                                Rectangle rect) {

        Logger.info(TAG, "calcClippingRectForAlbum " + imageView.getLeft() + ", " + imageView.getTop() + ", " + imageView.getRight() + ", " + imageView.getBottom() + ", " + pointX + ", " + pointY + ", " + imageWidth + ", " + imageHeight);
        Resources res = context.getResources();

        int top = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_album_first_top_margin) * 1.00f);
        int bottom = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_album_first_bottom_margin) * 1.00f);
        int left = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_album_first_left_margin) * 1.00f);
        int right = (int) (res.getDimensionPixelSize(R.dimen.clipping_rect_album_first_right_margin) * 1.00f);

        rect.set(Math.max(left + imageView.getLeft(), rect.left),
               Math.max(top + imageView.getTop(), rect.top),
               Math.min(imageView.getRight() - right, rect.right),
               Math.min(imageView.getBottom() - bottom, rect.bottom));
    }
}
