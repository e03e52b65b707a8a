/*
 * Draws one dot per adapter page of the attached ViewPager, colouring the current page's dot
 * differently and redrawing on page selection; layout attributes are ignored.
 */
package com.rbrooks.indefinitepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the IndefinitePagerIndicator library (not served by a registry here): one dot per
 * page of the attached ViewPager, the current page's dot in another colour.
 */
public class IndefinitePagerIndicator extends View {

    private static final int DOT_DP = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dot;
    private ViewPager viewPager;

    public IndefinitePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dot = DOT_DP * context.getResources().getDisplayMetrics().density;
    }

    public void attachToViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    public int getDotCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) (Math.max(getDotCount() * 2 - 1, 0) * dot), (int) (dot * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < getDotCount(); i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? Color.parseColor("#1565C0") : Color.parseColor("#B0B2BF"));
            canvas.drawCircle(dot * (2 * i + 0.5f), dot, dot / 2, paint);
        }
    }
}
