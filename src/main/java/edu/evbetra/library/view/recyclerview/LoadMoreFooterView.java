/*
 * Shows a list footer in one of four states by inflating a layout with a loading image, an error
 * view and an end view, and making one of them visible, or none for GONE. The state changes only
 * through setStatus, which stores it and has updateViews set all three visibilities and start or
 * stop the loading animation, so the animation runs only while LOADING. Taps on the error view are
 * passed to the registered OnRetryListener, so a caller can set ERROR, wait for a retry and then
 * set LOADING again.
 */
package edu.evbetra.library.view.recyclerview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import edu.evbetra.library.R;

/**
 * this is the footer of the RecyclerView
 * <p/>
 * it implements 4 status to display to the users
 */
public class LoadMoreFooterView extends FrameLayout {
    public enum Status{GONE, LOADING, ERROR, THE_END}

    /**
     * Null only until the constructor's setStatus call, which must come before any updateViews
     * because switching on a null enum throws NullPointerException.
     */
    private Status status;
    /**
     * This is taken from the loading image's drawable; it stays null only if that image has no
     * drawable.
     */
    private AnimationDrawable loadingAnimation;
    private ImageView loadingView;
    private View errorView;
    private View theEndView;

    private OnRetryListener retryListener;

    public LoadMoreFooterView(Context context) {
        this(context, null);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this FrameLayout puts the layout's children directly under the footer,
        // which is why the findViewById calls below can find them.
        inflater.inflate(R.layout.load_more_footer_view, this, true);

        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);
        theEndView = findViewById(R.id.theEndView);

        // The cast throws ClassCastException if the image holds some other drawable type.
        loadingAnimation = (AnimationDrawable) loadingView.getDrawable();

        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    // The footer itself is passed so one listener can serve several footers; with
                    // no listener set the tap does nothing.
                    retryListener.onRetry(LoadMoreFooterView.this);
                }
            }
        });

        // it is GONE initially
        setStatus(Status.GONE);
    }


    private void updateViews() {
        // Every case sets all three visibilities, so the result depends only on the new state and
        // never on the previous one.
        switch (status) {
            case GONE:
                loadingView.setVisibility(GONE);
                errorView.setVisibility(GONE);
                theEndView.setVisibility(GONE);
                stopAnimation();
                break;

            case LOADING:
                loadingView.setVisibility(VISIBLE);
                errorView.setVisibility(GONE);
                theEndView.setVisibility(GONE);
                // Started only here and stopped in every other case, so the animation does not
                // keep running while its view is hidden.
                startAnimation();
                break;

            case ERROR:
                loadingView.setVisibility(GONE);
                errorView.setVisibility(VISIBLE);
                theEndView.setVisibility(GONE);
                stopAnimation();
                break;

            case THE_END:
                loadingView.setVisibility(GONE);
                errorView.setVisibility(GONE);
                theEndView.setVisibility(VISIBLE);
                stopAnimation();
                break;
        }
    }

    private void startAnimation() {
        if (loadingAnimation != null) {
            loadingAnimation.start();
        }
    }

    private void stopAnimation() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void setStatus(Status status) {
        this.status = status;

        updateViews();
    }

    public interface OnRetryListener {
        void onRetry(LoadMoreFooterView view);
    }
}
