/*
 * Shows a centered, square loading indicator inside a frame and drives it from refresh events.
 * startRefresh and stopRefresh forward to the indicator, and pull progress is turned into a
 * fraction of this layout's height while not refreshing.
 */
package edu.evbetra.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import edu.evbetra.library.R;

/**
 * 简单的刷新Layout
 */
public class RefreshLayout extends FrameLayout {

    private LoadingView indicator;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        indicator = new LoadingView(context);
        addView(indicator);

        // The cast holds because addView gave the child FrameLayout parameters. Both sides use the
        // same dimension, which keeps the indicator square.
        LayoutParams p = (LayoutParams) indicator.getLayoutParams();
        p.gravity = Gravity.CENTER;
        p.width = context.getResources().getDimensionPixelOffset(R.dimen.refresh_view_height);
        p.height = context.getResources().getDimensionPixelOffset(R.dimen.refresh_view_height);
        indicator.setLayoutParams(p);

    }


    /**
     * 开始刷新的时候调用
     */
    public void startRefresh() {
        indicator.startLoading();
    }

    /**
     * @param refreshing  是否是刷新状态
     * @param topPullDown 是否从上往下拉
     */
    public void onPullProgress(boolean refreshing, boolean topPullDown, int progress) {
        if (!refreshing) {
            // Multiplying by 1d avoids integer division: a 150-pixel pull in a 600-pixel layout
            // gives 0.25 rather than 0. A zero height yields Infinity or NaN, not an exception.
            indicator.setPullProgress((float) (1d * progress / getHeight()));
        }
    }

    /**
     * 停止刷新的时候调用
     */
    public void stopRefresh() {
        indicator.stop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces an exact width at the offered size, so even a wrap_content width takes all the
        // space the parent allows.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                heightMeasureSpec);
    }
}
