/*
 * Draws the live recording waveform with the newest moment pinned at the horizontal center.
 * Recorded bars spread to the left, placeholder dots fill the right, and a 500 ms tick scale with
 * labels every 2000 ms runs across both sides. addSample and setMark write into a
 * ConcurrentHashMap keyed by time, and addSample also moves currentTime and calls postInvalidate,
 * which lets samples come from a non-UI thread. Each frame, onDraw reads the map and currentTime
 * at 10 ms per pixel. Marks share the map and are told apart by the value contentHeight.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

import app.util.TimeFormat;

import tools.audio.sound.voice.recorder.R;

public class SoundSpectrumView extends View {
    private Paint markPaint, barPaint, dimPaint, textPaint, scaleBigPaint, scaleSmallPaint;
    private int strokeWidth, viewWidth, halfWidth, contentHeight, centerY, dotOffset, labelY, scaleTopTick, scaleBottomTick,
            smallTickTop, smallTickBottom, markTop, scaleTopY, scaleBottomOffsetY, smallTickBottomOffset, markInset, textSize, markHalfHeight;
    private Bitmap markBitmap;
    /**
     * Time of the latest sample; the center column shows it, and every x position is measured back
     * or forward from it.
     */
    private long currentTime;
    // 时间戳对应的频谱高度，标记点的值为 contentHeight
    private ConcurrentHashMap<Long, Integer> sampleMap = new ConcurrentHashMap<>();

    public SoundSpectrumView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Walks back from the center in steps of 100 ms and 10 px. Keys lie on the 100 ms grid below
     * currentTime, and x shifts left by the remainder at 10 ms per pixel. For currentTime 12340,
     * remainder 40 gives key 12300 at halfWidth - 4, then key 12200 at halfWidth - 14. Remainders
     * other than 20, 40, 60 and 80 get no correction.
     */
    private void drawDataBars(Canvas canvas) {
        // 绘制已录制的波形（中心左半部分）
        int startX;
        int barHeight = 0;
        for (int i = 0; i < halfWidth; i += 2) {// 从中心开始向左绘制
            long gap = i * 50;

            if (currentTime % 100 == 20) {// 按时间戳的偏移修正x坐标
                gap = currentTime - 20 - gap;
                startX = halfWidth - i * 5 - 2;
            } else if (currentTime % 100 == 40) {
                gap = currentTime - 40 - gap;
                startX = halfWidth - i * 5 - 4;
            } else if (currentTime % 100 == 60) {
                gap = currentTime - 60 - gap;
                startX = halfWidth - i * 5 - 6;
            } else if (currentTime % 100 == 80) {
                gap = currentTime - 80 - gap;
                startX = halfWidth - i * 5 - 8;
            } else {
                gap = currentTime - gap;
                startX = halfWidth - i * 5 - 0;// 由中间开始
            }

            if (gap < 0) { // 时间戳小于0时跳过
                continue;
            }
            // barHeight is not reset per step, so a time without a sample repeats the last height
            // found, which is 0 before any is found.
            if (sampleMap.get(gap) != null) {
                // 从map中获取到对应x的音频波形数据
                barHeight = sampleMap.get(gap);
            }
            // 标记点不绘制频谱线
            if (barHeight != contentHeight) {
                // 绘制竖线
                canvas.drawLine(startX, dotOffset + centerY - barHeight, startX, dotOffset + centerY + barHeight, barPaint);
            }
        }
    }

    private void drawDots(Canvas canvas) {
        // 绘制中心右半部分波形的背景点
        int startX;
        for (int i = 0; i < halfWidth; i++) {
            if (currentTime % 100 == 20) {// 按时间戳的偏移修正x坐标
                startX = halfWidth + i * 5 - 2;
            } else if (currentTime % 100 == 40) {
                startX = halfWidth + i * 5 - 4;
            } else if (currentTime % 100 == 60) {
                startX = halfWidth + i * 5 - 6;
            } else if (currentTime % 100 == 80) {
                startX = halfWidth + i * 5 - 8;
            } else {
                startX = halfWidth + i * 5 - 0;
            }
            // 绘制默认竖线,markHalfHeight*2为长度
            canvas.drawLine(startX, dotOffset + centerY - markHalfHeight, startX, dotOffset + centerY + markHalfHeight, dimPaint);
            // The extra increment makes i step by 2, so dots fall every 10 px right of center,
            // shifted by the same remainder as the bars.
            i++;
        }
    }

    /**
     * On the right, nextScale numbers the first 500 ms tick after currentTime, and every fourth
     * tick (2000 ms) is big. For currentTime 1200, the first tick sits 30 px right of center at
     * 1500 ms and is small; the next, at 80 px, is big and labelled baseTime + 2500 = 2000. The
     * loop draws one tick past viewWidth before stopping.
     */
    private void drawScaleTicks(Canvas canvas) {
        int leftIndex = 0;
        int rightIndex = 0;
        float scaleX;
        // 绘制中心右侧大小刻度线，直到超出控件宽度
        do {
            long time = currentTime;
            int nextScale = (int) (time / 500 + 1);
            int scaleOffset = nextScale % 4;
            long baseTime = time - scaleOffset * 500 - time % 500;
            scaleX = halfWidth + (nextScale * 500 - time) * 1.0f / 500 * 50 + rightIndex * 50;
            int relativeNumber = rightIndex - (4 - scaleOffset);
            if (relativeNumber % 4 == 0) { // 绘制大刻度
                canvas.drawText(TimeFormat.formatTime(baseTime + 500 + relativeNumber * 500 + 2000), scaleX, labelY, textPaint);
                canvas.drawLine(scaleX, scaleTopTick, scaleX, scaleBottomTick, scaleBigPaint);
            } else { // 绘制小刻度
                canvas.drawLine(scaleX, smallTickTop, scaleX, smallTickBottom, scaleSmallPaint);
            }
            rightIndex++;
        } while (scaleX <= viewWidth);

        // 绘制中心左侧大小刻度线
        long time = currentTime;
        // The left side starts at the 500 ms tick at or before currentTime, difValue × 50 px left
        // of center. bigIndex marks the latest 2000 ms multiple: for currentTime 1200 it is 2, so
        // index 0 is 1000 ms and index 2 is labelled 0. Labels drop by 2000 every four indexes,
        // and negative times keep the tick but lose the label.
        long nextScale = time / 500 + 1;
        long remainder = time % 500;
        float difValue = remainder * 1.0f / 500;
        long scaleOffset = nextScale % 4;
        long baseTime = time - scaleOffset * 500 - remainder;
        // halfWidth + 1 ticks, 50 px apart, far more than fit; those past the left edge land off
        // the canvas.
        long count = halfWidth + 1;
        while (true) {
            long index = leftIndex;
            if (index >= count) {
                return;
            }
            int leftScaleX = (int) (halfWidth - difValue * 50 - leftIndex * 50);
            long bigIndex = scaleOffset - 1;
            if (index != bigIndex && (index <= bigIndex || (index - bigIndex) % 4 != 0)) { // 绘制小刻度
                canvas.drawLine(leftScaleX, smallTickTop, leftScaleX, smallTickBottom, scaleSmallPaint);
            } else { // 绘制大刻度
                long labelTime = baseTime - (index - bigIndex) / 4 * 2000 + 500;
                if (labelTime >= 0) {
                    canvas.drawText(TimeFormat.formatTime(labelTime), leftScaleX, labelY, textPaint);
                }
                canvas.drawLine(leftScaleX, scaleTopTick, leftScaleX, scaleBottomTick, scaleBigPaint);
            }
            leftIndex++;
        }
    }

    /**
     * Checks times every 20 ms back from currentTime at 1 px per 10 ms, so a mark shows only when
     * its time differs from currentTime by a multiple of 20. markNow keeps its last found value
     * between steps.
     */
    private void drawMarks(Canvas canvas) {
        // 绘制标注的时间节点
        int startX;
        // 当前的时间节点，用作比较
        int markNow = 0;

        long time;
        for (int i = 0; i < halfWidth; i += 2) {
            time = currentTime - i * 10;
            if (time >= 0) {

                if (sampleMap.get(time) != null) {
                    // 从map中获取到对应时间的值
                    markNow = sampleMap.get(time);
                }
                // 值等于 contentHeight 表示该时间点为标记
                if (markNow == contentHeight) {
                    // 绘制标注线
                    startX = halfWidth - i;
                    // The line spans the background band, and the label bitmap is centered
                    // horizontally just below it.
                    canvas.drawLine(startX, scaleTopY, startX, contentHeight - markInset, markPaint);
                    // 绘制底部标志
                    canvas.drawBitmap(markBitmap, startX - markBitmap.getWidth() / 2f, contentHeight - markInset, markPaint);
                }
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        int count = canvas.save();

        // Same band the mark lines span, from scaleTopY down to markInset above the content
        // bottom.
        Rect rect = new Rect(0, scaleTopY, viewWidth, contentHeight - markInset);
        canvas.clipRect(rect);
        canvas.drawColor(getResources().getColor(R.color.sound_spectrum_bg));
        canvas.restoreToCount(count);
    }

    /**
     * Drops every sample and mark and returns to time 0; postInvalidate lets this be called off
     * the UI thread.
     */
    public void clearMarks() {
        if (sampleMap != null) {
            sampleMap.clear();
        }

        currentTime = 0;
        postInvalidate();
    }

    /**
     * Renders at the drawable's intrinsic size; Bitmap.createBitmap rejects a zero or negative
     * size, so the drawable must report a positive one.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void initPaints() {
        // init dp
        strokeWidth = (int) getResources().getDimension(R.dimen.dp_1);
        markHalfHeight = (int) getResources().getDimension(R.dimen.dp_2);
        markInset = (int) getResources().getDimension(R.dimen.dp_5);
        textSize = (int) getResources().getDimension(R.dimen.dp_10);
        dotOffset = (int) getResources().getDimension(R.dimen.dp_12);
        markTop = (int) getResources().getDimension(R.dimen.dp_25);
        scaleBottomOffsetY = (int) getResources().getDimension(R.dimen.dp_28);
        smallTickBottomOffset = (int) getResources().getDimension(R.dimen.dp_32);
        scaleTopY = (int) getResources().getDimension(R.dimen.dp_40);
        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setStrokeWidth(strokeWidth);
        markPaint.setColor(getResources().getColor(R.color.sound_spectrum_mark));
        Drawable markDrawable = getResources().getDrawable(R.drawable.ic_home_scale_label);
        markBitmap = drawableToBitmap(markDrawable);

        // 频谱线
        barPaint = new Paint();
        barPaint.setStrokeWidth(strokeWidth);
        barPaint.setColor(getResources().getColor(R.color.sound_spectrum));

        // 频谱线的背景点
        dimPaint = new Paint();
        dimPaint.setStrokeWidth(strokeWidth);
        dimPaint.setColor(getResources().getColor(R.color.sound_spectrum_des));

        // 时间文本
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.sound_spectrum_scale_text));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 大刻度线
        scaleBigPaint = new Paint();
        scaleBigPaint.setColor(getResources().getColor(R.color.sound_spectrum_scale_big));
        scaleBigPaint.setStrokeWidth(strokeWidth);
        scaleBigPaint.setAntiAlias(true);

        // 小刻度线
        scaleSmallPaint = new Paint();
        scaleSmallPaint.setColor(getResources().getColor(R.color.sound_spectrum_scale_small));
        scaleSmallPaint.setAntiAlias(true);
        scaleSmallPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * 刷新绘制当前最新录制的音频快照
     */
    public void addSample(int barHeight, long time) {
        // Each sample becomes the latest time, even if earlier than the previous one, and
        // overwrites any bar or mark stored at that time.
        currentTime = time;
        if (sampleMap == null) {
            sampleMap = new ConcurrentHashMap<>();
        }
        // 保存波形数据及其对应的时间
        sampleMap.put(currentTime, barHeight);
        // 重绘波浪
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sampleMap != null) {
            drawBackground(canvas);
            drawScaleTicks(canvas);
            drawDots(canvas);
            drawMarks(canvas);
            drawDataBars(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredHeight = (int) getResources().getDimension(R.dimen.dp_245);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;

        // 扣除底部区域
        contentHeight = h;
        // contentHeight is also the mark value, so marks stored before a resize keep the old
        // height value.
        contentHeight -= textSize;
        halfWidth = w / 2;
        centerY = contentHeight / 2;
        labelY = markTop;
        // Ticks rise from scaleTopY (dp_40) toward the label row: big ones end at dp_28, small
        // ones at dp_32, and labels sit at dp_25.
        scaleTopTick = scaleTopY;
        scaleBottomTick = scaleBottomOffsetY;
        smallTickTop = scaleTopY;
        smallTickBottom = smallTickBottomOffset;
    }

    /**
     * 设置当前时间位置的标志点
     *
     * @param time 当前录制时间
     */
    public void setMark(long time) {
        // 标记点的值设为 contentHeight
        sampleMap.put(time, contentHeight);
        // A real bar of exactly contentHeight is read as a mark too. invalidate, unlike the
        // postInvalidate in addSample, must run on the UI thread.
        invalidate();
    }

    public SoundSpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

}
