/*
 * Shows a list of pictures in a ViewPager laid over the screen, and closes on a tap or the back
 * key. show stores the Uri list, installs a fresh PictureAdapter, jumps to the start page, marks
 * the viewer as showing, makes it visible and takes focus so back key events reach
 * dispatchKeyEvent. Each page the pager builds asks the ImageLoader for its picture, and the
 * callback puts the drawable or an error image in place and hides that page's loading view. close
 * undoes show and, unless block_removeParent was called, detaches the viewer from its parent.
 * setLoader must be called before show, because every page calls the loader without a null check.
 */
package edu.evbetra.library.view.imagewatcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * Full-screen image viewer laid over an activity: one page per Uri, swiped sideways, each picture
 * fitted to the screen. A tap on a page or the back key closes it. Pictures come from the
 * ImageLoader.
 */
public class ImageWatcher extends FrameLayout {

    public interface ImageLoader {
        void load(Context context, Uri uri, LoadCallback loadCallback);
    }

    public interface LoadCallback {
        void onLoaded(Drawable drawable);

        void onError(Drawable errorDrawable);
    }

    /**
     * Supplies a view shown at the top that tells the current position; it is told each page change.
     */
    public interface IndexProvider {
        View initialView(Context context);

        void onPageChanged(ImageWatcher watcher, int position, List<Uri> uris);
    }

    /**
     * Supplies the view shown over a picture until it has loaded.
     */
    public interface LoadingUIProvider {
        View initialView(Context context);
    }

    public interface OnPictureLongPressListener {
        void onPictureLongPress(ImageView view, Uri uri, int position);
    }

    public interface OnStateChangedListener {
        void onStateChanged(ImageWatcher watcher, boolean showing);
    }

    /**
     * The first child, added in the constructor; an index view added later sits on top of it
     * because FrameLayout draws later children above earlier ones.
     */
    private final ViewPager pager;
    private ImageLoader loader;
    /**
     * True by default, so a closed viewer leaves the view tree and must be added to a parent again
     * before the next show.
     */
    private boolean removeFromParentOnClose = true;
    /**
     * Zero means no error image is set.
     */
    private int errorImageRes;
    private IndexProvider indexProvider;
    private LoadingUIProvider loadingUIProvider;
    private OnPictureLongPressListener longPressListener;
    private OnStateChangedListener stateListener;
    /**
     * Shared by show, the adapter and the index callback; show sets it before installing the
     * adapter.
     */
    private List<Uri> uris;
    /**
     * Read by dispatchKeyEvent so the back key is only taken while the viewer is open.
     */
    private boolean showing;

    public ImageWatcher(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Hidden until show is called.
        setVisibility(GONE);
        // Lets requestFocus in show succeed, so key events are dispatched to this view.
        setFocusableInTouchMode(true);
        pager = new ViewPager(context);
        addView(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the index view in step as the user swipes.
                updateIndex();
            }
        });
    }

    public void setLoader(ImageLoader loader) {
        this.loader = loader;
    }

    /**
     * Keeps the viewer in its parent, hidden, after it closes.
     */
    public void block_removeParent() {
        removeFromParentOnClose = false;
    }

    /**
     * Keeps the pictures below a translucent status bar of the given height.
     */
    public void setTranslucentStatus(int statusBarHeight) {
        setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Shown when the loader reports an error without a drawable of its own.
     */
    public void setErrorImageRes(int errorImageRes) {
        this.errorImageRes = errorImageRes;
    }

    public void setIndexProvider(IndexProvider indexProvider) {
        this.indexProvider = indexProvider;
        // The view is added each time this is called, placed at the top centre over the pager.
        addView(indexProvider.initialView(getContext()),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setLoadingUIProvider(LoadingUIProvider loadingUIProvider) {
        this.loadingUIProvider = loadingUIProvider;
    }

    public void setOnPictureLongPressListener(OnPictureLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    public void setOnStateChangedListener(OnStateChangedListener stateListener) {
        this.stateListener = stateListener;
    }

    public void show(List<Uri> uris, int index) {
        this.uris = uris;
        // A new adapter each time, so pages built for an earlier list are not reused.
        pager.setAdapter(new PictureAdapter());
        // False skips the scroll animation, so the viewer opens directly on the chosen picture.
        pager.setCurrentItem(index, false);
        showing = true;
        setVisibility(VISIBLE);
        requestFocus();
        // Called directly so the index view shows the start position even if the pager reports no
        // page change for it.
        updateIndex();
        if (stateListener != null) {
            stateListener.onStateChanged(this, true);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    void close() {
        showing = false;
        setVisibility(GONE);
        // The parent check means a second close does nothing further once the view has been
        // removed.
        if (removeFromParentOnClose && getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (stateListener != null) {
            stateListener.onStateChanged(this, false);
        }
    }

    private void updateIndex() {
        if (indexProvider != null) {
            indexProvider.onPageChanged(this, pager.getCurrentItem(), uris);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While showing, both the down and up events of the back key are consumed, so the activity
        // never sees them; closing waits for the up event.
        if (showing && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                close();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private class PictureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Never sees a null list, because show sets uris before installing the adapter.
            return uris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            FrameLayout page = new FrameLayout(getContext());
            final ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(image);
            // The provider is asked once per page and must return a new view each time, since a
            // view can have only one parent.
            final View loading = loadingUIProvider == null ? null : loadingUIProvider.initialView(getContext());
            if (loading != null) {
                page.addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            image.setOnClickListener(v -> close());
            if (longPressListener != null) {
                image.setOnLongClickListener(v -> {
                    longPressListener.onPictureLongPress(image, uris.get(position), position);
                    // Returning true consumes the press, so the tap listener does not also close
                    // the viewer.
                    return true;
                });
            }
            // Runs each time a page is built, including when the pager rebuilds a page it had
            // destroyed after the user swiped away.
            loader.load(getContext(), uris.get(position), new LoadCallback() {
                @Override
                public void onLoaded(Drawable drawable) {
                    display(drawable);
                }

                @Override
                public void onError(Drawable errorDrawable) {
                    // The loader's own error drawable wins. Only when it passes null and
                    // errorImageRes is non-zero is the resource used. With both absent, the image
                    // is set to null.
                    display(errorDrawable == null && errorImageRes != 0 ? getResources().getDrawable(errorImageRes) : errorDrawable);
                }

                private void display(Drawable drawable) {
                    image.setImageDrawable(drawable);
                    if (loading != null) {
                        loading.setVisibility(GONE);
                    }
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }
    }
}
