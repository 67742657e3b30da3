/*
 * Fresco image view for a question's photos: shows a local file when there is one, else the
 * remote URL.
 */
package edu.evbetra.wrongbook.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class WrongImageView extends SimpleDraweeView {

    /**
     * A photo being edited: its local file until uploaded, and its URL once uploaded.
     */
    public static class ImageData {
        public String localPath;
        public String remoteUrl;
    }

    /**
     * A photo of a listed question, by its URL.
     */
    public static class ImageInfo {
        public String url;
    }

    public WrongImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ImageData data) {
        if (!TextUtils.isEmpty(data.localPath)) {
            setImageURI(Uri.fromFile(new File(data.localPath)));
        } else {
            setImageURI(data.remoteUrl);
        }
    }

    public void setData(ImageInfo info) {
        setImageURI(info.url);
    }
}
