/*
 * Limits how wide a menu list item may grow. After the normal measure pass, an item measured wider
 * than 280 dp is measured again at exactly that width in pixels, and the height spec is passed
 * through unchanged.
 */
package com.minelin.funtouchui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.ListMenuItemView;

@SuppressLint ("RestrictedApi")
public class VListMenuItemView extends ListMenuItemView {
    private int maxWidth = 280; // dp

    public VListMenuItemView (Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = dpToPx(maxWidth);
    }

    public VListMenuItemView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxWidth = dpToPx(maxWidth);
    }

    private int dpToPx (int dpValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 280 dp at density 2.75 gives 770 + 0.5 =
        // 770.5, which truncates to 770.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.getMeasuredWidth() > maxWidth) {
            int newSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            this.measure(newSpec, heightMeasureSpec);
        }
    }
}
