/*
 * Carries the parameters of one recognition request to RecognizeHandler as msg.obj. One
 * constructor builds an album request with a bitmap and area, the other a capture request with a
 * RawImage and merger. All fields are set only in the constructors, and the getters expose them
 * unchanged.
 */
package app.ixnovan.utsushite.copy.handler;

import android.graphics.Bitmap;
import android.net.Uri;

import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;
import app.ixnovan.utsushite.copy.report.filter.FilterChain;
import app.ixnovan.utsushite.copy.report.history.ReportMerger;

/**
 *	キャプチャ画像からの認識, アルバム画像からの認識の2つの要求オブジェクト
 */
public class RecognizeRequest {
	/* use at capture */
	private RawImage image;
	private Uri uri;
	/**
	 * Language used for text recognition; QR recognition does not receive it.
	 */
	private Language option;
	private boolean clipEnabled;
	/**
	 * Receives the recognition report, which is null when recognition failed.
	 */
	private FilterChain resultCallback;
	private ReportMerger merger;

	/* use at album */
	private Bitmap bitmap;
	/**
	 * Region of the bitmap to recognize; its width and height size the recognition buffer.
	 */
	private Rectangle area;

	/**
	 * Album request: image and merger are null, so successful results are never merged.
	 */
	public RecognizeRequest(Bitmap bitmap, Rectangle area, Language option,
			boolean isClipEnabled, FilterChain resultCallback) {
		this.image = null;
		this.option = option;
		this.clipEnabled = isClipEnabled;
		this.resultCallback = resultCallback;
		this.merger = null;
		this.bitmap = bitmap;
		this.area = area;
	}

	/**
	 * Capture request: bitmap and area stay null; merger is the one that successful frames
	 * are added to.
	 */
	public RecognizeRequest(RawImage image, Language option,
			boolean isClipEnabled, FilterChain resultCallback,
			ReportMerger merger) {
		this.image = image;
		this.uri = null;
		this.option = option;
		this.clipEnabled = isClipEnabled;
		this.resultCallback = resultCallback;
		this.merger = merger;
	}

	public RawImage getImage() {
		return image;
	}

	public Uri getUri() {
		return uri;
	}

	public Language getOption() {
		return option;
	}

	public boolean isClipEnabled() {
		return clipEnabled;
	}

	public FilterChain getResultCallback() {
		return resultCallback;
	}

	public ReportMerger getMerger() {
		return merger;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Rectangle getArea() {
		return area;
	}
}
