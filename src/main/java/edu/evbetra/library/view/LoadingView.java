/*
 * Draws a round loading indicator on a square view: a white disc with two small rings and,
 * depending on state, a pull arc, a one-second sweep with fading trails, or endlessly spinning
 * spiral rings. onSizeChanged derives the radius and the two ring rectangles from the side length,
 * and each draw helper moves the canvas to the view centre or a ring centre before drawing.
 * setPullProgress, startLoading, startRotation and stop each cancel running animators and set
 * state, and onDraw picks what to draw from state. The start animator hands over to the rotation
 * only when it finishes without being cancelled.
 */
package edu.evbetra.library.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.FloatRange;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a loading indicator whose look depends on state: 0 idle, 1 arc set by setPullProgress, 2
 * the one-second start animation, 4 the endless rotation. Any other value draws only the white
 * background.
 */
public class LoadingView extends View {

    /**
     * Drawing mode read by onDraw, using the codes described above; it is set only by
     * setPullProgress, startLoading, startRotation and stop.
     */
    private int state;
    /**
     * Side length in pixels, copied from the width in onSizeChanged; all centring uses size / 2 in
     * integer math.
     */
    private int size;
    private Paint whitePaint;       // 画笔：白色填充
    private Paint innerPaint;       // 画笔：黑色填充
    private Paint outerRingPaint;   // 画笔：黑色描边圆环
    private Paint blueArcPaint;     // 画笔：蓝色描边
    private Paint redArcPaint;      // 画笔：红色描边
    private Paint trailPaint;       // 画笔：画轨迹曲线

    /**
     * Thin dark stroke used for the spiral lines of drawRotatingRing.
     */
    private Paint gridPaint;
    private int radius;             // 圆半径
    private int firstTrailAngle;    // 第一条轨迹曲线的角度
    /**
     * The two trails start 30 degrees apart.
     */
    private int secondTrailAngle;   // 第二条轨迹曲线的角度
    /**
     * Trail opacity during the start animation: 1 at 0 degrees, falling to 0 at 180 and back to 1
     * at 360.
     */
    private double progress;        // 进度
    private final float startOffset = 30f; //绘制弧线的起始角度
    /**
     * With startOffset this keeps the setPullProgress arc between 30 and 150 degrees.
     */
    private final float maxSweep = 120f;//绘制弧度的最大值

    /**
     * Rotation of both spiral rings in degrees, 0 to 360, written by the loop animator.
     */
    private int loopAngle;
    /**
     * Trail length as a fraction of the radius, 0.7 after initPaints.
     */
    private double ratio;
    private RectF leftRect;         // 左侧圆环区域
    private RectF rightRect;        // 右侧圆环区域
    private float sweepAngle = 0f;  // setPullProgress 设置的弧度
    private float angle = 0f;       // 启动动画的实时角度值
    private Paint highlightPaint;   // 画笔：半透明填充

    /**
     * Created again on each startLoading and kept so cancelAnimators can stop it.
     */
    private ValueAnimator startAnimator;
    /**
     * Repeats until cancelled by cancelAnimators.
     */
    private ValueAnimator loopAnimator;

    public LoadingView(Context context) {
        this(context, null, 0);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Paints and trail settings are ready here, but the size-based geometry waits for
        // onSizeChanged.
        initPaints(context, attrs, defStyleAttr);
    }

    /**
     * Cancels only animators that are running; a cancelled start animator gets onAnimationCancel,
     * which keeps it from starting the rotation.
     */
    private void cancelAnimators() {
        if (startAnimator != null && startAnimator.isRunning()) {
            startAnimator.cancel();
        }
        if (loopAnimator != null && loopAnimator.isRunning()) {
            loopAnimator.cancel();
        }
    }

    /**
     * Point on a circle around the origin; because the canvas y axis points down, angles grow
     * clockwise, so 270 is straight up.
     */
    private float getPointX(int radius, double angle) {
        return (float) (radius * Math.cos(toRadians(angle)));
    }

    private float getPointY(int radius, double angle) {
        return (float) (radius * Math.sin(toRadians(angle)));
    }

    public double toRadians(double angle) {
        return Math.PI * angle / 180.0;// 角度转弧度
    }

    private void initPaints(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#5566ffaa"));
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeWidth(1);

        innerPaint = new Paint();
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.BLACK);
        innerPaint.setAntiAlias(true);
        innerPaint.setDither(true);

        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setDither(true);

        outerRingPaint = new Paint();
        outerRingPaint.setStyle(Paint.Style.STROKE);
        outerRingPaint.setColor(Color.BLACK);
        outerRingPaint.setAntiAlias(true);
        outerRingPaint.setDither(true);
        outerRingPaint.setStrokeWidth(4);


        blackRingPaint = new Paint();
        blackRingPaint.setStyle(Paint.Style.STROKE);
        blackRingPaint.setColor(Color.BLACK);
        blackRingPaint.setAntiAlias(true);
        blackRingPaint.setDither(true);
        blackRingPaint.setStrokeWidth(4);

        blueArcPaint = new Paint();
        blueArcPaint.setStyle(Paint.Style.STROKE);
        blueArcPaint.setColor(Color.BLUE);
        blueArcPaint.setAntiAlias(true);
        blueArcPaint.setDither(true);
        blueArcPaint.setStrokeWidth(4);

        redArcPaint = new Paint();
        redArcPaint.setStyle(Paint.Style.STROKE);
        redArcPaint.setColor(Color.RED);
        redArcPaint.setAntiAlias(true);
        redArcPaint.setDither(true);
        redArcPaint.setStrokeWidth(4);

        trailPaint = new Paint();
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setColor(Color.BLACK);
        trailPaint.setAntiAlias(true);
        trailPaint.setDither(true);
        trailPaint.setStrokeWidth(4);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.parseColor("#333333"));
        gridPaint.setAntiAlias(true);
        gridPaint.setDither(true);
        gridPaint.setStrokeWidth(2);

        // Trail start angles 250 and 280 sit on either side of 270, the top of the circle on a
        // y-down canvas.
        secondTrailAngle = 280;
        firstTrailAngle = 250;
        ratio = 0.7;
    }

    /**
     * 绘制背景
     *
     * @param canvas 画布
     * @param radius 半径
     */
    private void drawBackground(Canvas canvas, int radius) {
        // Each helper brackets its translate with save and restore so the offset does not carry
        // into the next draw.
        canvas.save();
        canvas.translate(size / 2, size / 2);
        canvas.drawCircle(0, 0, radius, whitePaint);
        canvas.restore();
    }

    /**
     * 从 0 度开始绘制外圈弧线
     *
     * @param canvas 画布
     * @param radius 半径
     * @param sweep  扫过的角度
     */
    private void drawArcBackground(Canvas canvas, int radius, float sweep) {
        canvas.save();
        canvas.translate(size / 2, size / 2);
        // Starts at 0 degrees, the right-hand point, and runs clockwise; during startLoading the
        // sweep grows from 0 to 360, closing the ring in one second.
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 0,
                sweep, false, outerRingPaint);
        canvas.restore();
    }

    private Paint blackRingPaint;

    /**
     * 自定义: 绘制弧
     *
     * @param canvas 画布
     * @param radius 半径
     * @param sweep  扫过的角度
     */
    private void drawSweepArc(Canvas canvas, int radius, float sweep) {
        canvas.save();
        canvas.translate(size / 2, size / 2);
        // Inset by 10 pixels so the pull arc sits just inside the outer ring, beginning at
        // startOffset, 30 degrees below the right-hand point.
        canvas.drawArc(new RectF(-radius + 10, -radius + 10, radius - 10, radius - 10), startOffset,
                sweep, false, blackRingPaint);
        canvas.restore();
    }


    /**
     * 在圆周上的指定角度处绘制一条轨迹曲线
     *
     * @param canvas 画布
     * @param radius 半径
     * @param angle  起始点角度
     * @param ratio  曲线长度与半径之比
     * @param alpha  透明度
     */
    private void drawTrail(Canvas canvas, int radius, int angle, double ratio,
                           double alpha) {
        // Maps alpha 0 to 1 onto 0 to 255; for example, progress 0.5 gives 127 after truncation.
        trailPaint.setAlpha((int) (255 * alpha));
        Path path = new Path();
        float trailX = getPointX(radius, angle);
        float trailY = getPointY(radius, angle);
        canvas.save();
        canvas.translate(size / 2, size / 2);
        // After moving to the point on the circle and rotating by angle, the local x axis points
        // outward from the centre, so the curve follows the radius direction.
        canvas.translate(trailX, trailY);
        canvas.rotate(angle);
        // With ratio 0.7 and radius 220, the curve ends 154 pixels outward and 154 pixels across.
        float width = (float) (radius * ratio);
        // 从坐标点[0,0]到坐标点[width,-width]画一条二阶贝塞尔曲线
        path.moveTo(0, 0);
        path.quadTo((float) (width * 0.6), width / 2, width, -width);
        canvas.drawPath(path, trailPaint);
        canvas.restore();
    }

    private void drawStaticRing(Canvas canvas, RectF rect) {
        float w = rect.width();
        float h = rect.height();
        canvas.save();
        canvas.translate(rect.left + w / 2, h / 2 + rect.top);
        canvas.drawCircle(0, 0, w / 2, whitePaint);
        // The inner black disc takes 80 percent of the half width; for a 160-pixel ring that is 64
        // pixels.
        float smallRadius = (float) (w / 2 * 0.8);
        canvas.drawCircle(0, 0, smallRadius, innerPaint);
        // White highlight dot with half the inner radius, centred on the inner circle's edge at
        // -30 degrees, up and to the right.
        canvas.drawCircle((float) (smallRadius * Math.cos(-Math.PI / 6)),
                (float) (smallRadius * Math.sin(-Math.PI / 6)), smallRadius / 2, whitePaint);
        // Outline at 95 percent so its 4-pixel stroke sits just inside the white disc.
        canvas.drawCircle(0, 0, (float) (w / 2 * 0.95), outerRingPaint);
        canvas.restore();
    }

    private void drawRotatingRing(Canvas canvas, RectF rect, int rotateDegree) {
        float w = rect.width();
        float h = rect.height();
        canvas.save();
        canvas.translate(rect.left + w / 2, h / 2 + rect.top);
        // The rotation only shows in the spiral, since the disc and the outline are round.
        canvas.rotate(rotateDegree);

        canvas.drawCircle(0, 0, w / 2, whitePaint);
        double maxRadius = 1d * w / 2 * 0.75;
        Path path = new Path();
        int time = 2;
        // 两圈由内向外逐渐扩大的螺旋线
        for (int i = 0; i < 360 * time; i++) {
            // The radius grows linearly from 1 to maxRadius over 720 one-degree steps; at i = 360
            // it is halfway, so each turn adds half the spread.
            float r = (float) (1 + (maxRadius - 1) * (1.0 * i / (360 * time)));
            path.addArc(new RectF(-r, -r, r, r), i, 1);
        }
        canvas.drawPath(path, gridPaint);

        canvas.drawCircle(0, 0, (float) (w / 2 * 0.95), outerRingPaint);
        canvas.restore();
    }


    /**
     * 自定义: 开启绘制进度动画
     */
    public void startLoading() {
        state = 2;                                              //将动画状态确定为2
        // Cancelling first ends any earlier start sweep without a handover to the rotation, and
        // stops a running rotation.
        cancelAnimators();                                      //取消所有动画
        startAnimator = ValueAnimator.ofInt(0, 360);            // start 值从0到360内插
        startAnimator.setDuration(1000);                        // 设置时间间隔
        startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (int) animation.getAnimatedValue();    //返回动画的当前值。
                // For example, angle 90 gives progress 0.5, angle 180 gives 0 and angle 360 gives
                // 1.
                progress = Math.abs(1d * (angle - 180) / 180);
                invalidate();
            }
        });
        startAnimator.addListener(new Animator.AnimatorListener() {
            // Kept per listener, so each startLoading run tracks its own cancellation.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the start sweep finishes, control passes to the endless rotation. A cancel
                // (stop, setPullProgress, a new start or a detach) ends the sweep too, and starts
                // nothing.
                if (!cancelled) {
                    startRotation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Needed because cancel is followed by onAnimationEnd; angle and progress drop to
                // 0, so a draw in state 2 before new values arrive shows no arc and fully
                // transparent trails.
                cancelled = true;
                angle = 0;
                progress = 0;
            }
        });
        startAnimator.start();          //启动动画
    }

    public void startRotation() {
        state = 4;
        cancelAnimators();
        loopAnimator = ValueAnimator.ofInt(0, 360);
        loopAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Four full turns per second: 360 degrees every 250 ms, repeating until cancelled.
        loopAnimator.setDuration(250);
        loopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                loopAngle = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        loopAnimator.start();
    }

    /**
     * 重置为初始状态
     */
    public void stop() {
        // State 0 draws the idle rings; invalidate is needed because no animator is left to
        // request a redraw.
        state = 0;
        cancelAnimators();
        invalidate();
    }

    /**
     * The animators stop when the view leaves its window; if it comes back while loading, the
     * rotation starts again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (state == 2 || state == 4) {
            startRotation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the listeners from invalidating a view that has left its window; state
        // is kept, so onAttachedToWindow can resume.
        cancelAnimators();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas, radius);                                     //默认: 画白色圆形背景
        switch (state) {
            case 0:     /*初始状态*/
                drawStaticRing(canvas, leftRect);                           // 左侧圆环
                drawStaticRing(canvas, rightRect);                          // 右侧圆环
                break;
            case 1:
                drawStaticRing(canvas, leftRect);
                drawStaticRing(canvas, rightRect);
                drawSweepArc(canvas, radius, sweepAngle);
                break;
            case 2: /*启动动画*/
                // The arc is drawn first so the rings and trails lie on top of it; angle holds the
                // sweep from the start animator.
                drawArcBackground(canvas, radius, angle);
                drawStaticRing(canvas, leftRect);
                drawStaticRing(canvas, rightRect);
                drawTrail(canvas, radius, firstTrailAngle, ratio, progress);
                drawTrail(canvas, radius, secondTrailAngle, ratio, progress);
                break;
            case 4:
                drawArcBackground(canvas, radius, 360f);                //画完整外圈
                drawRotatingRing(canvas, leftRect, loopAngle);
                drawRotatingRing(canvas, rightRect, loopAngle);
                drawTrail(canvas, radius, firstTrailAngle, ratio, 1);
                drawTrail(canvas, radius, secondTrailAngle, ratio, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The layout math below assumes a square view.
        if (w != h) {
            throw new RuntimeException("width must be equeal to height!!");
        }
        size = w;
        // 根据视图的大小来计算圆半径
        int top = size / 8 * 3;
        int left = size / 8;
        int length = size / 10;
        radius = size / 2 - left - length;
        // Each ring box is 2 * length square; for size 800, the left box is (100, 300, 260, 460)
        // and the right box is (540, 300, 700, 460).
        leftRect = new RectF(left, top, left + length * 2, top + length * 2);
        rightRect = new RectF(size - left - length * 2, top, size - left, top + length * 2);
    }

    /**
     * 自定义: 根据数值大小绘制弧度
     *
     * @param fraction range 0 ~ 1
     */
    public void setPullProgress(@FloatRange(from = 0f, to = 1f) float fraction) {
        // Clamps to 0..1, so 1.5 draws the full 120-degree arc and -0.2 draws none.
        float s = fraction > 1f ? 1f : fraction;
        s = s < 0f ? 0f : s;
        // Cancelling any running animation hands the view back to the pull arc; a cancelled start
        // sweep does not go on to the rotation.
        cancelAnimators();
        state = 1;
        // For example, fraction = 0.5 gives a 60-degree arc drawn from 30 to 90 degrees.
        sweepAngle = maxSweep * s;                      //自定义绘制弧度的最大弧度
        invalidate();                                   //调用重绘方法OnDraw
    }

}
