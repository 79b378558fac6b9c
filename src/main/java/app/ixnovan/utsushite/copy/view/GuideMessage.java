/*
 * Shows a guide strip: a background image stretched over the whole view, with a
 * GuideMessageMarquee on top that cycles through an array of messages. The layout constructors
 * read the message array and a display interval from styled attributes, and the code constructor
 * passes neither; every constructor ends in configure, which builds both children. When the
 * marquee calls onMarqueeCycle, the next message is posted to the handler, and messageId wraps
 * back to 0 after the last entry. The marquee runs only while the view is attached to a window.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

/**
 * ガイドメッセージ表示ビューです。
 */
public class GuideMessage extends RelativeLayout implements GuideMessageMarquee.MarqueeListener {

	private static final String logTag = GuideMessage.class.getSimpleName();
	
	/** ガイドメッセージのマーキーを実装するクラス。 */
	GuideMessageMarquee marquee;

	private Context context;
	private int messageId;
	
	/**
	 * Created during construction, so it is bound to the constructing thread's looper. Posting to
	 * it makes each text change run on that thread, whatever thread the marquee calls back from.
	 */
	private Handler handler = new Handler();

	/** このビュー自身。 */
	GuideMessage selfView;

	private int index;
	private int displayInterval;
	private CharSequence messages[];

	/**
	 * inflaterからのインスタンス生成のためのコンストラクタです。
	 * 
	 * @param context
	 * @param attrs
	 */
	public GuideMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * コード内からのインスタンス生成のためのコンストラクタです。
	 * 
	 * @param context
	 *            このウィジットを表示するコンテキスト
	 */
	public GuideMessage(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * inflaterからのインスタンス生成のためのコンストラクタです。
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public GuideMessage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void initView(Context context) {
		configure(context, null, -1);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Index 0 of the GuideMessage styleable holds the message array and index 1 the interval;
		// the interval falls back to -1 when the attribute is absent.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.GuideMessage, 0, 0);
		// 表示間隔
		int displayInterval = typedArray.getInteger(1, -1);
		// 表示するメッセージ
		CharSequence[] messages = typedArray.getTextArray(0);
		// Recycling must come after both reads, since the TypedArray cannot be used afterwards.
		typedArray.recycle();

		configure(context, messages, displayInterval);
	}

	/**
	 * メッセージと表示間隔からViewを構成します。
	 * 
	 * @param context
	 * @param messages
	 * @param displayInterval
	 */
	private void configure(Context context, CharSequence messages[],
			int displayInterval) {

		this.context = context;
		this.messageId = 0;
		
		new Handler();

		this.selfView = this;
		this.index = 0;
		this.displayInterval = displayInterval;
		// Without a message array (the code constructor, or a layout without the attribute) one
		// empty message is shown.
		this.messages = messages != null ? messages : new CharSequence[] {""};
		
		// Each entry must be non-null, because each entry is logged here and entry 0 is shown
		// below.
		for(int i=0; i<this.messages.length; i++){
			Logger.debug(logTag, this.messages[i].toString());
		}

		final Resources resources = context.getResources();

		resources.getConfiguration();

		// The marquee spans the parent's width; its height comes from the
		// help_zoom_icon_marginUpDown dimension.
		final int width = LayoutParams.MATCH_PARENT;
		final int height = resources
				.getDimensionPixelSize(R.dimen.help_zoom_icon_marginUpDown);
		LayoutParams params;

		// 背景画像を作成します。
		ImageView imageView = new ImageView(context);
		// Added first, so the RelativeLayout draws it beneath the marquee; FIT_XY stretches it to
		// the view's full size.
		imageView.setImageResource(R.drawable.lead);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setBackgroundDrawable(null);

		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.addView(imageView, params);

		// ガイドメッセージのテキストを作成します。
		marquee = new GuideMessageMarquee(context);
		marquee.setTextSize(resources
				.getDimensionPixelSize(R.dimen.guide_text_size));
		marquee.setTextMoveSpeed(resources
				.getDimensionPixelSize(R.dimen.guide_message_speed));
		marquee.setTextColor(resources.getColor(R.color.guide_text));

		marquee.setText(messages[messageId].toString());
		// Registers this view so that onMarqueeCycle receives the marquee's cycle events.
		marquee.setListener(this);

		// マーキーの配置位置を指定します。
		params = new LayoutParams(width, height);
		// Pins the marquee to the left edge and centres it vertically; the margins below inset it
		// from both sides.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		int leftMargin = resources
				.getDimensionPixelSize(R.dimen.guide_text_margin_left);
		int rightMargin = resources
				.getDimensionPixelSize(R.dimen.guide_text_margin_right);
		
		params.setMargins(leftMargin, 0, rightMargin, 0);

		this.addView(marquee, params);
	}
	
	@Override
	public void onMarqueeCycle() {
		Logger.debug(logTag, "update");
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The marquee is stopped, given the new text, then started again, so each message
				// starts a fresh run.
				marquee.stopMarquee();
				messageId++;
				// Wraps the cursor: with 3 messages, messageId 2 becomes 3, which equals the
				// length, so it resets to 0. With a single message it stays 0 and the same text
				// restarts.
				if(messageId == messages.length){
					messageId = 0;
				}
				marquee.setText(messages[messageId].toString());
				marquee.startMarquee();
			}
		});
	}

	/**
	 * Returns the index of the message on display, from 0 to messages.length - 1.
	 */
	public int getCurrentMessageId(){
		return messageId;
	}
    
    public String getText() {
        return "";
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The marquee starts only once the view is attached; onDetachedFromWindow stops it again.
        marquee.startMarquee();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (marquee != null) {
            marquee.stopMarquee();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener goes to the marquee child rather than to this layout, so only taps on the
        // text area reach it.
        marquee.setOnClickListener(l);
    }
}
