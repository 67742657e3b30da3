package edu.evbetra.library;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.adapter.BaseListAdapter;
import edu.evbetra.library.update.HtmlParser;
import edu.evbetra.library.update.Md5Utils;
import edu.evbetra.library.update.QuestionContentFormatter;
import edu.evbetra.library.update.SpanTagHandler;
import edu.evbetra.library.view.CameraView;
import edu.evbetra.library.view.RefreshLayout;
import edu.evbetra.library.view.recyclerview.LoadMoreFooterView;
import edu.evbetra.library.view.recyclerview.LoadMoreFooterView.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library part's pieces that the app itself does not call, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void md5GivesTheLowercaseHexDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
    }

    private static String covered(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void htmlBecomesStyledTextWithTheSpanTagHandler() {
        List<String> images = new ArrayList<>();
        Drawable picture = new ColorDrawable();
        Spanned text = HtmlParser.fromHtml("<p style=\"text-align:center\">Title</p>"
                        + "<span style=\"color:#ff0000;font-size:20px\">red</span> <b>bold</b> x<sub>2</sub><br>"
                        + "<ul><li>one</li><li>two</li></ul><ol><li>first</li><li>second</li></ol>"
                        + "<img src=\"http://cdn.service.example/a.png\" alt=\"pic\">",
                (source, state, scheme) -> {
                    images.add(source + " " + state + " " + scheme);
                    return picture;
                }, new SpanTagHandler(activity));

        assertEquals("Title\nred bold x2\none\ntwo\n1. first\n2. second\n\uFFFC", text.toString());
        AlignmentSpan align = text.getSpans(0, text.length(), AlignmentSpan.class)[0];
        assertEquals(Layout.Alignment.ALIGN_CENTER, align.getAlignment());
        assertEquals("Title\n", covered(text, align));
        ForegroundColorSpan color = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xffff0000, color.getForegroundColor());
        assertEquals("red", covered(text, color));
        AbsoluteSizeSpan size = text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0];
        assertEquals(Math.round(20 * activity.getResources().getDisplayMetrics().scaledDensity), size.getSize());
        assertEquals("red", covered(text, size));
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("bold", covered(text, bold));
        assertEquals("2", covered(text, text.getSpans(0, text.length(), SubscriptSpan.class)[0]));
        BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
        assertEquals(Arrays.asList("one\n", "two\n"), Arrays.asList(covered(text, bullets[0]), covered(text, bullets[1])));
        assertEquals(Arrays.asList("http://cdn.service.example/a.png pic http"), images);
        assertSame(picture, text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable());
    }

    /** Sub-questions appended to a question as the notebook shows them, and blank-fill underlines. */
    @Test
    public void theFormatterAppendsNumberedSubQuestionsAndTurnsBlankUnderlinesIntoRuns() {
        String html = QuestionContentFormatter.formatAnswers("Pick:", "[{\"qtype\":1,\"subcontent\":{\"opts\":[\"x\",\"y\"]}},"
                + "{\"qtype\":2,\"subcontent\":{\"title\":\"Why?\",\"opts\":[\"p\"]}}]");
        assertEquals("Pick:<br>(1). &nbsp;A. x&nbsp;B. y&nbsp;<br><br>(2). Why?<br>A. p", html);
        assertEquals("Pick:\n(1). \u00a0A. x\u00a0B. y\u00a0\n\n(2). Why?\nA. p",
                HtmlParser.fromHtml(html, null, new SpanTagHandler(activity)).toString());
        assertEquals("Bad JSON is left out:", QuestionContentFormatter.formatAnswers("Bad JSON is left out:", "{"));

        assertEquals("a__b<u>kept</u>c_d", QuestionContentFormatter.replaceUnderlines(
                "a<u>&nbsp;&nbsp;</u>b<u>kept</u>c<u><u>&nbsp;</u></u>d", 0));
    }

    @Test
    public void baseListAdapterShowsItsItemsAndReplacesThem() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        BaseListAdapter<String, RecyclerView.ViewHolder> adapter = new BaseListAdapter<String, RecyclerView.ViewHolder>(Arrays.asList("a", "b")) {
            @Override
            protected int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            protected RecyclerView.ViewHolder createViewHolder(View itemView) {
                return new RecyclerView.ViewHolder(itemView) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertEquals(Arrays.asList("a", "b"), shown(list));
        adapter.replaceItems(Arrays.asList("c"));
        assertEquals(Arrays.asList("c"), shown(list));
    }

    private static List<String> shown(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The arcs the loading view draws (start and sweep angles). */
    private static List<String> arcs(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> arcs = new ArrayList<>();
        for (int i = 0; i < drawn.getArcPaintHistoryCount(); i++) {
            arcs.add(drawn.getDrawnArc(i).startAngle + "+" + drawn.getDrawnArc(i).sweepAngle);
        }
        return arcs;
    }

    @Test
    public void refreshLayoutDrawsThePullAndAnimatesTheRefreshInItsLoadingView() {
        RefreshLayout refresh = new RefreshLayout(activity);
        refresh.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        refresh.layout(0, 0, 480, 200);
        View loading = refresh.getChildAt(0);
        int side = activity.getResources().getDimensionPixelOffset(R.dimen.refresh_view_height);
        assertEquals(Arrays.asList(side, side, (480 - side) / 2, (200 - side) / 2),
                Arrays.asList(loading.getWidth(), loading.getHeight(), loading.getLeft(), loading.getTop()));
        assertEquals(Arrays.asList(), arcs(loading));

        refresh.onPullProgress(false, true, 100);
        assertEquals(Arrays.asList("30.0+60.0"), arcs(loading));
        refresh.onPullProgress(true, true, 200);
        assertEquals(Arrays.asList("30.0+60.0"), arcs(loading));

        refresh.startRefresh();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("0.0+360.0"), arcs(loading));
        refresh.stopRefresh();
        assertEquals(Arrays.asList(), arcs(loading));
    }

    @Test
    public void loadMoreFooterShowsOneViewPerStatusAndRetriesOnTap() {
        LoadMoreFooterView footer = new LoadMoreFooterView(activity);
        ImageView loading = footer.findViewById(R.id.loadingView);
        View error = footer.findViewById(R.id.errorView);
        View end = footer.findViewById(R.id.theEndView);
        AnimationDrawable animation = (AnimationDrawable) loading.getDrawable();
        assertEquals(activity.getString(R.string.load_more_error), ((TextView) error).getText().toString());
        assertEquals(activity.getString(R.string.load_more_end), ((TextView) end).getText().toString());
        int[][] visible = {{View.GONE, View.GONE, View.GONE}, {View.VISIBLE, View.GONE, View.GONE},
                {View.GONE, View.VISIBLE, View.GONE}, {View.GONE, View.GONE, View.VISIBLE}};
        assertEquals(Status.GONE, footer.getStatus());
        for (Status status : Status.values()) {
            footer.setStatus(status);
            assertEquals(Arrays.toString(visible[status.ordinal()]),
                    Arrays.toString(new int[]{loading.getVisibility(), error.getVisibility(), end.getVisibility()}));
            assertEquals(status == Status.LOADING, animation.isRunning());
        }
        List<LoadMoreFooterView> retried = new ArrayList<>();
        footer.setOnRetryListener(retried::add);
        footer.setStatus(Status.ERROR);
        error.performClick();
        assertEquals(Arrays.asList(footer), retried);
    }

    @Test
    public void cameraViewBindsTheCameraToItsSurfaceFocusesOnTapAndStopsThePreview() {
        CameraView view = new CameraView(activity, null);
        Camera camera = Camera.open();
        view.setCamera(camera);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        view.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        camera.startPreview();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(shadowOf(camera).isPreviewing());
    }
}
