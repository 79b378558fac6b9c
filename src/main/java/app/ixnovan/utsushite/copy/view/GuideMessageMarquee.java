package app.ixnovan.utsushite.copy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * ガイドメッセージを右から左へ流して表示するビューです。
 * テキストが左端から見えなくなるたびに MarqueeListener.onMarqueeCycle() を呼びます。
 */
public class GuideMessageMarquee extends View {

	/** 1ステップの間隔（ミリ秒）。 */
	private static final long STEP_MILLIS = 30;

	/** テキストが画面外へ抜けたことを受け取るリスナーです。 */
	public interface MarqueeListener {
		void onMarqueeCycle();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String text = "";
	private int moveSpeed = 1;
	private float textX;
	private boolean running = false;
	private MarqueeListener listener;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			textX -= moveSpeed;
			if (textX + paint.measureText(text) < 0) {
				// 左端から見えなくなったので右端から流し直します。
				textX = getWidth();
				if (listener != null) {
					listener.onMarqueeCycle();
				}
			}
			invalidate();
			handler.postDelayed(this, STEP_MILLIS);
		}
	};

	public GuideMessageMarquee(Context context) {
		super(context);
	}

	/** 文字サイズ（ピクセル）を設定します。 */
	public void setTextSize(int px) {
		paint.setTextSize(px);
		invalidate();
	}

	/** 1ステップで動かすピクセル数を設定します。 */
	public void setTextMoveSpeed(int px) {
		moveSpeed = px;
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/** テキストを差し替え、右端から流し始めます。 */
	public void setText(String text) {
		this.text = text;
		textX = getWidth();
		invalidate();
	}

	public void setListener(MarqueeListener listener) {
		this.listener = listener;
	}

	public void startMarquee() {
		handler.removeCallbacks(step);
		running = true;
		handler.postDelayed(step, STEP_MILLIS);
	}

	public void stopMarquee() {
		running = false;
		handler.removeCallbacks(step);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldw == 0) {
			textX = w;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2;
		canvas.drawText(text, textX, baseline, paint);
	}
}
