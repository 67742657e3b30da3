/*
 * Builds an image viewer overlay and attaches it to the root view of an activity's window. with
 * checks the activity and loader and returns a helper, and option setters store values on it. Each
 * show call installs a fresh ImageWatcher with the stored options, removes any earlier watcher
 * found by its id anywhere in the view tree, adds the new one to the decor view and then shows the
 * list. isShowing and handleBackPressed act on the most recently installed watcher.
 */
package edu.evbetra.library.view.imagewatcher;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import edu.evbetra.library.R;
import edu.evbetra.library.view.imagewatcher.ImageWatcher.ImageLoader;
import edu.evbetra.library.view.imagewatcher.ImageWatcher.IndexProvider;
import edu.evbetra.library.view.imagewatcher.ImageWatcher.LoadingUIProvider;
import edu.evbetra.library.view.imagewatcher.ImageWatcher.OnPictureLongPressListener;
import edu.evbetra.library.view.imagewatcher.ImageWatcher.OnStateChangedListener;

import java.util.List;

/**
 * 将 ImageWatcher 添加到 Activity 根布局中的辅助类
 */
public class ImageWatcherHelper {
    private static final int watcherId = R.id.view_image_watcher;   //图片浏览器视图的ID
    private final Activity activity;                                //创建实例的活动（在初始化的时候赋值）
    private ImageLoader loader;                                     //图片加载器（在初始化的时候赋值）
    private ImageWatcher watcher;                                   //负责图片展示的视图
    private final ViewGroup decorView;                              //根布局，添加图片浏览器时使用
    /* options 选项 安装时传给 watcher 对象*/
    private Integer translucentStatus;
    private OnPictureLongPressListener longPressListener;
    private IndexProvider indexProvider;
    private Integer errorImageRes;
    private LoadingUIProvider loadingUIProvider;
    private OnStateChangedListener stateListener;

    /**
     * Private, so instances come only from with, which checks its arguments first.
     */
    private ImageWatcherHelper(Activity activity) {
        this.activity = activity;
        decorView = (ViewGroup) activity.getWindow().getDecorView();    //根布局赋值
    }

    /**
     * @param activity 一般传入调用activity
     * @param loader   图片加载器
     * @return 新的 ImageWatcherHelper
     */
    public static ImageWatcherHelper with(Activity activity, ImageLoader loader) {
        // Both arguments are checked here, so a bad call fails at once rather than later inside
        // show.
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }
        if (loader == null) {
            throw new NullPointerException("loader is null");
        }
        ImageWatcherHelper iwHelper = new ImageWatcherHelper(activity);
        iwHelper.loader = loader;
        return iwHelper;
    }

    /**
     * 设置透明状态栏
     */
    public ImageWatcherHelper setTranslucentStatus(int translucentStatus) {
        this.translucentStatus = translucentStatus;
        return this;
    }


    /**
     * Walks the tree depth first and removes views whose id is watcherId, so an earlier watcher
     * does not stay attached beside the new one.
     */
    private void removeOldWatchers(ViewGroup parent) {
        for(int i = 0;i < parent.getChildCount();i ++){
            View child = parent.getChildAt(i);
            if(child.getId() == watcherId){
                parent.removeView(child);
            }
            if(child instanceof ViewGroup){
                removeOldWatchers((ViewGroup) child);
            }
        }
    }

    /**
     * 安装：应用缓存的配置，移除旧的 Watcher 后将新的 Watcher 添加到根布局中。
     */
    private void install() {
        // A new watcher on every call, so options changed between show calls take effect.
        watcher = new ImageWatcher(activity);
        watcher.setId(watcherId);
        watcher.setLoader(loader);                  //回传给imageWatcher  图片加载器
        watcher.block_removeParent();
        if (translucentStatus != null) {
            watcher.setTranslucentStatus(translucentStatus);
        }
        if (errorImageRes != null) {
            watcher.setErrorImageRes(errorImageRes);
        }
        if (longPressListener != null) {
            watcher.setOnPictureLongPressListener(longPressListener);
        }
        if (indexProvider != null) {
            watcher.setIndexProvider(indexProvider);
        }
        if (loadingUIProvider != null) {
            watcher.setLoadingUIProvider(loadingUIProvider);
        }
        if (stateListener != null) {
            watcher.setOnStateChangedListener(stateListener);
        }
        // Runs after the new watcher is configured but before it is added, so the search cannot
        // remove it.
        removeOldWatchers(decorView);
        decorView.addView(watcher);
    }


    /**
     * Show ImageWatcher and browse through the specified list.
     *
     * @param urls 图片地址列表
     * @param index 起始位置
     */
    public void show(List<Uri> urls, int index) {
        install();
        // install must run first, since it creates the watcher this call uses.
        watcher.show(urls, index);
    }

    /**
     * 是否正在显示
     */
    public boolean isShowing() {
        // False before the first show, when no watcher exists yet.
        return watcher != null && watcher.isShowing();
    }

    /**
     * Closes the watcher if it is showing, as the back key does; returns whether it was showing.
     */
    public boolean handleBackPressed() {
        if (!isShowing()) {
            return false;
        }
        // Returning true tells the caller the back press was consumed.
        watcher.close();
        return true;
    }

}
