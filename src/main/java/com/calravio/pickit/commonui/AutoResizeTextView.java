/*
 * Fits text to the view's box by shrinking it one pixel at a time from its starting size, and
 * checks again after every text change and every measure.
 */
package com.calravio.pickit.commonui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A TextView that shrinks its text, from the size set in its layout, until the text fits. */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE = 8;
    /**
     * The starting size in pixels, taken once from the layout's value. Every fit starts from it,
     * so the text can grow back.
     */
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // A copy, so trying sizes leaves the view's own paint unchanged.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Example: from 20 px it tries 20, 19 and so on, and keeps the first size whose wrapped
        // height fits. If no size down to 9 fits, it settles at 8.
        for (; size > MIN_TEXT_SIZE; size--) {
            paint.setTextSize(size);
            if (new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true).getHeight() <= height) {
                break;
            }
        }
        // The view is measured again only when the size changed, so text that already fits does
        // not trigger another layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
