/*
 * Posts work to the main thread through the application's main handler, and sets question HTML
 * on a TextView after parsing it on a background thread.
 */
package edu.evbetra.wrongbook.utils;

import android.text.Spanned;
import android.widget.TextView;

import edu.evbetra.library.update.HtmlParser;
import edu.evbetra.library.update.SpanTagHandler;
import edu.evbetra.wrongbook.WrongApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final ExecutorService htmlExecutor = Executors.newSingleThreadExecutor();

    public static void postToMain(Runnable runnable) {
        WrongApplication.mainHandler.post(runnable);
    }

    public static void postToMain(Runnable runnable, long delayMillis) {
        WrongApplication.mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void postToMainDelayed(Runnable runnable, int delayMillis) {
        postToMain(runnable, delayMillis);
    }

    /**
     * The html is kept as the view's tag, so a recycled row that was bound again meanwhile does not
     * get the older text.
     */
    public static void setText(final TextView textView, final String html) {
        textView.setTag(html);
        htmlExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Spanned text = HtmlParser.fromHtml(html, null, new SpanTagHandler(textView.getContext()));
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (html == textView.getTag()) {
                            textView.setText(text);
                        }
                    }
                });
            }
        });
    }
}
