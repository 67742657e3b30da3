/*
 * Opens a list of image URIs in a full-screen ImageWatcher viewer and loads each image through the
 * Fresco pipeline. The viewer's loader sends every request to loadImageInto. loadImageInto fetches
 * a decoded bitmap and passes it, or a fallback drawable, to the viewer's callback on the UI
 * thread.
 */
package edu.evbetra.library.update;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import edu.evbetra.library.R;
import edu.evbetra.library.view.imagewatcher.ImageWatcher;
import edu.evbetra.library.view.imagewatcher.ImageWatcherHelper;

import java.util.List;

public class ImageUtils {

	/**
	 * Returns the helper after show has already been called, so the viewer opens at index position
	 * of uris.
	 */
	public static ImageWatcherHelper showImageViewer(Activity activity, List<Uri> uris, int position) {
		ImageWatcherHelper iwHelper = ImageWatcherHelper.with(activity, new ImageWatcher.ImageLoader() {
			@Override
			public void load(Context context, Uri uri, final ImageWatcher.LoadCallback loadCallback) {
				// Every image in the viewer uses the default_image resource as its error drawable.
				loadImageInto(context, uri, loadCallback, context.getResources().getDrawable(R.drawable.default_image));
			}
		});
		// The status bar height is handed to the helper before show, so it is in place when the
		// viewer first lays out.
		iwHelper.setTranslucentStatus(StatusBarUtils.getStatusBarHeight(activity));
		iwHelper.show(uris, position);
		return iwHelper;
	}

	public static void loadImageInto(Context context, Uri uri, final ImageWatcher.LoadCallback loadCallback, final Drawable errorDrawable){
		// A null uri never reaches the pipeline; the error drawable is reported at once.
		if(uri != null){
			ImageDecodeOptions imageOptions = ImageDecodeOptions.newBuilder().build();
			// FULL_FETCH as the lowest permitted level lets the request go past the caches to a
			// full fetch. Auto-rotate turns the image by its EXIF orientation.
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setImageDecodeOptions(imageOptions).setAutoRotateEnabled(true)
					.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).setProgressiveRenderingEnabled(true).build();
			DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);
			// Passing the UI-thread executor runs both callbacks on the main thread, so the viewer
			// can be updated directly from them.
			dataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
					loadCallback.onError(errorDrawable);
				}
				@Override
				protected void onNewResultImpl(final Bitmap bitmap) {
					loadCallback.onLoaded(new BitmapDrawable(bitmap));
				}
			}, com.facebook.common.executors.UiThreadImmediateExecutorService.getInstance());
			
		}else{
			loadCallback.onError(errorDrawable);
		}
		
	}
}
