/*
 * Works after each layout pass, measuring the wrapped text with a copied paint at sizes one pixel
 * apart and applying the first size that fits.
 */
package com.jalvito.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to 8sp, until the text fits its height.
 */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
		// A copy, so trial sizes never touch the view's own paint before a fit is found.
		TextPaint paint = new TextPaint(getPaint());
		// Starts from the current size, so once shrunk the text never grows back, even if it later
		// gets shorter.
		float size = getTextSize();
		while (width > 0 && size > min && new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight() > height) {
			size -= 1;
			paint.setTextSize(size);
		}
		// setTextSize requests another layout, so it is called only when the size really changed,
		// which stops an endless relayout.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
