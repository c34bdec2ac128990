package com.ixnovex.common.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.holoeverywhere.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size it was created with, until the text fits
 * on one line of its width.
 */
public class AutofitTextView extends TextView {
	private float mMaxTextSize;

	public AutofitTextView(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refitText(w);
		}
	}

	private void refitText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Not laid out yet (or still in the constructor): nothing to fit to.
		if (available <= 0 || mMaxTextSize <= 0) {
			return;
		}
		Paint paint = new Paint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > 1 && paint.measureText(getText().toString()) > available) {
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
