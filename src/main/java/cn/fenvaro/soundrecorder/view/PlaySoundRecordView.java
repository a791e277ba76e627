/*
 * Draws a horizontally scrolling playback timeline inside a MyHorizontalScrollView. Each pixel
 * column of the view is one entry of timeMarks, 10 ms apart, with half a screen of padding on each
 * side so both time 0 and the end can reach the screen center. setTimeList sizes the view,
 * setVolumeData or setStorageVolume chooses where bar heights come from, and onDraw paints a tick
 * every 500 ms, a label every 2000 ms and a bar every fifth column. Scrolling turns scroll X into
 * playTime, checks marks against it and reports both, then snaps the position once movement
 * settles. For that path, setHorizontalScrollView, the ProgressListener and the ScrollCallback
 * must all be set first.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import entity.MarkEntity;
import tools.audio.sound.voice.recorder.R;
import app.util.DensityUtils;

public class PlaySoundRecordView extends View {
    private final Context context;
    /**
     * One entry per pixel column, holding column index × 10; the list size becomes the measured
     * width in onMeasure.
     */
    private final ArrayList<Integer> timeMarks = new ArrayList<>();
    private List<Float> volumeData;
    private Handler handler = null;
    private List<MarkEntity> markEntities;
    private MyHorizontalScrollView scrollView;
    public PlaySoundRecordView.ProgressListener progressListener;
    /**
     * Sentinel unlikely to equal a real scroll X, so the first scrollSettle run records the
     * position and polls again instead of snapping.
     */
    private int lastScrollX = -999999999;
    /**
     * Running value that setTimeList writes into timeMarks, 10 per column.
     */
    private int timeOffset = 0;
    private boolean useStorageVolume;
    /**
     * Entries of the form "time,volume", split from the ';'-separated string given to
     * setStorageVolume.
     */
    private String[] storageVolumes;
    /**
     * Next storage entry to match; onDraw resets it to 0 so each frame scans the entries again
     * from the first.
     */
    private int storageIndex = 0;
    // 固定使用 '.' 作为小数点，保证后续 parseDouble 可以解析
    DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    int progressValue = 0;
    /**
     * Time under the screen center in ms, derived from scroll X by updateProgress; marks are
     * matched against it.
     */
    private int playTime;
    boolean hasMark = false;
    /**
     * One flag per mark, true when that mark lies within 1000 ms of playTime; rebuilt on every
     * update.
     */
    private final ArrayList<Boolean> markMatches = new ArrayList<>();
    private Paint spectrumPaint, scaleBigPaint, scaleSmallPaint, textPaint;
    private int viewWidth, contentHeight, centerY, baseY, timeTop, textY,
            scaleBigTop, scaleBigBottom, scaleSmallTop, scaleSmallBottom;
    private float startOffset;    // 起始偏移量
    private float screenWidth;
    private int lineWidth;    // 频谱线宽度
    private int minBarHeight; // 频谱线最小高度
    private int tickLength;
    private int textSize; // 刻度字体大小
    private int lineOffset; // 中心线偏移量
    private int textBaseline;
    private int scaleBottomOffset;
    private int scaleTopOffset;
    private int labelOffset;
    private int maxBarHeight;
    private int viewHeight;
    /**
     * Snap unit: scrollSettle rounds scroll X to tenths of 4 × scrollStep pixels.
     */
    private int scrollStep;

    public PlaySoundRecordView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public void initPaints() {
        // init dp
        lineWidth = (int) getResources().getDimension(R.dimen.dp_1);
        minBarHeight = (int) getResources().getDimension(R.dimen.dp_2);
        tickLength = (int) getResources().getDimension(R.dimen.dp_5);
        textSize = (int) getResources().getDimension(R.dimen.dp_10);
        lineOffset = (int) getResources().getDimension(R.dimen.dp_12);
        textBaseline = (int) getResources().getDimension(R.dimen.dp_25);
        scaleBottomOffset = (int) getResources().getDimension(R.dimen.dp_28);
        scaleTopOffset = (int) getResources().getDimension(R.dimen.dp_32);
        labelOffset = (int) getResources().getDimension(R.dimen.dp_40);
        maxBarHeight = (int) getResources().getDimension(R.dimen.dp_100);
        viewHeight = (int) getResources().getDimension(R.dimen.dp_245);
        timeTop = labelOffset;
        scrollStep = minBarHeight;
        // startOffset is half the screen width in pixels, so tick time 0 lands at x = startOffset.
        screenWidth = DensityUtils.getScreenWidth(context);
        // 起始偏移量
        startOffset = screenWidth / 2f;
        // Handler on the main looper, so scrollSettle runs on the UI thread where the scroll view
        // is read and moved.
        handler = new Handler(context.getMainLooper());
        spectrumPaint = new Paint();
        spectrumPaint.setColor(getResources().getColor(R.color.sound_spectrum));
        spectrumPaint.setStrokeWidth(lineWidth);

        scaleBigPaint = new Paint();
        scaleBigPaint.setColor(getResources().getColor(R.color.sound_spectrum_scale_big));
        scaleBigPaint.setStrokeWidth(lineWidth);
        scaleBigPaint.setAntiAlias(true);

        scaleSmallPaint = new Paint();
        scaleSmallPaint.setColor(getResources().getColor(R.color.sound_spectrum_scale_big));
        scaleSmallPaint.setAntiAlias(true);
        scaleSmallPaint.setStrokeWidth(lineWidth);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.sound_spectrum_scale_text));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

    }

    /**
     * The window is ±1000 ms, inclusive at both ends: at playTime 5000, a mark at 5800 (difference
     * -800) matches and one at 6100 (-1100) does not. progressListener is called without a null
     * check, so it must be set before any marks are given.
     */
    public void updateMarkState() {
        if (markEntities != null) {
            markMatches.clear();
            for (int i = 0; i < markEntities.size(); i++) {
                long time = markEntities.get(i).getTime();
                if (playTime - time <= 1000 && playTime - time >= -1000) {
                    markMatches.add(true);
                } else {
                    markMatches.add(false);
                }
            }
            hasMark = markMatches.contains(true);
            progressListener.onMarkMatch(hasMark);
        }
    }

    /**
     * 根据滚动位置更新播放进度
     */
    public void updateProgress(int l, int t, int oldl, int oldt) {
        progressValue = l;
        int progress = l;
        // Each scrolled pixel is 10 ms, so percent is playTime in seconds, not a fraction of the
        // length: scroll X 250 gives percent 2.5 and playTime 2500.
        float percent = progress / 100.0f;
        // 由滚动位置换算出当前的播放时间
        playTime = (int) (1000 * percent);
        updateMarkState();
        progressListener.onProgress(percent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景
        drawBackground(canvas);

        int left = 0;
        int right = timeMarks.size();
        int startX;
        // Both branches compute the same limit; only the storage path resets storageIndex, because
        // drawVolumeBar advances it while visiting the columns in order.
        if (!useStorageVolume) {
            // Bars stop at this column. Since the width is duration + screenWidth, startX is half
            // of duration: duration 3000 with screenWidth 1080 gives width 4080 and startX 1500.
            startX = (viewWidth - (int) screenWidth) / 2;
        } else {
            storageIndex = 0;
            startX = (viewWidth - (int) screenWidth) / 2;
        }
        // Columns are visited in increasing order, which the sequential storage scan in
        // drawVolumeBar depends on.
        for (int i = left; i < right; i++) {
            drawTimeTick(canvas, i);
            drawVolumeBar(canvas, startX, baseY, i);
        }
    }

    private void drawBackground(Canvas canvas) {
        int count = canvas.save();
        // Only the band from timeTop down to tickLength above the content bottom is filled; save
        // and restore keep the clip from cutting the ticks and bars drawn afterwards.
        canvas.clipRect(new Rect(0, timeTop, viewWidth, contentHeight - tickLength));
        canvas.drawColor(getResources().getColor(R.color.sound_spectrum_bg));
        canvas.restoreToCount(count);
    }

    /**
     * Column i holds i × 10, so subtracting startOffset × 10 puts time 0 at column startOffset.
     * With startOffset 540, column 740 is 2000 ms and gets a labelled big tick, while columns left
     * of 540 have negative times and get ticks but no text.
     */
    private void drawTimeTick(Canvas canvas, int i) {
        // 获取刻度时间戳
        long time = (long) (timeMarks.get(i) - startOffset * 10);
        if (time % 2000 == 0) { // 每2秒显示大刻度和文本
            if (time >= 0) {
                canvas.drawText(formatTime(time), i, textY, textPaint);
            }
            canvas.drawLine(i, scaleBigTop, i, scaleBigBottom, scaleBigPaint);
        } else if (time % 500 == 0) { // 每0.5s显示一个小刻度
            canvas.drawLine(i, scaleSmallTop, i, scaleSmallBottom, scaleSmallPaint);
        }
    }

    /**
     * Only every fifth column below startX draws a bar, placed at x = startOffset + 2i, so bars
     * are 10 px apart. In the example above, columns 0 to 1495 place bars from x 540 to x 3530.
     */
    private void drawVolumeBar(Canvas canvas, int startX, int baseY, int i) {
        // 只绘制下标小于 startX 的频谱条
        if (startX <= i) {
            return;
        }
        float top = 0;
        float bottomY = 0;
        if (i % 5 == 0) {
            if (!useStorageVolume) {
                // Memory data holds one value per bar, so column 1495 reads index 299; if the list
                // is shorter, the remaining columns get no bar.
                int volumeIndex = i / 5;
                if (volumeIndex >= volumeData.size()) return;
                float barHeight = volumeData.get(volumeIndex);
                // The volume is scaled by 600 and converted as dp to pixels, then clamped to the
                // range minBarHeight to maxBarHeight.
                barHeight = DensityUtils.dip2px(context, barHeight * 600);
                if (barHeight < minBarHeight) {
                    barHeight = minBarHeight;
                }
                if (barHeight >= maxBarHeight) {
                    barHeight = maxBarHeight;
                }
                top = baseY - barHeight;
                bottomY = baseY + 1 + barHeight;
            } else {
                // 由外存读取的音量文件，数据
                float barHeight = minBarHeight;
                // 刻度时间戳除以50即为音量数据中的时间戳
                long time = timeMarks.get(i) / 50;
                //当 list长度为0时无数据可用，不改变barHeight，返回的barHeight即为minBarHeight
                if (storageVolumes.length != 0) {
                    //当读取到最后一个时间戳时,给予的长度不变
                    if (storageIndex != storageVolumes.length - 1) {
                        //每条音量数据的格式为 时间戳,音量
                        String entryTime = storageVolumes[storageIndex].split(",")[0];
                        // Entries are consumed in order. The current entry is used only when its
                        // time equals this column's time; otherwise it waits for a later column.
                        // Entries must therefore be in ascending time, and one whose time has
                        // already passed stops every later entry from matching.
                        if (entryTime.equals(String.valueOf(time))) {
                            String volume = storageVolumes[storageIndex].split(",")[1];
                            int tempVolume = Integer.parseInt(volume);
                            // A matched value is not raised to minBarHeight; values above it are
                            // doubled before being capped.
                            barHeight = tempVolume;
                            //以下为控制 barHeight
                            if (barHeight > minBarHeight) {
                                barHeight *= 2;
                            }
                            if (barHeight >= maxBarHeight) {
                                barHeight = maxBarHeight;
                            }
                            if (storageIndex < storageVolumes.length - 1) {
                                storageIndex += 1;
                            }
                        }
                    }
                }
                // The bar reaches barHeight above and below baseY, extending one pixel further
                // below.
                top = baseY - barHeight;
                bottomY = baseY + 1 + barHeight;
            }
            // 频谱条的横坐标，每个下标占 2px
            int startXNew = (int) (startOffset + i * 2);
            // 绘制频谱条
            canvas.drawLine(startXNew, top, startXNew, bottomY, spectrumPaint);
        }
    }

    /**
     * Minutes are whole 60,000 ms units, zero-padded below 10. Seconds are rounded rather than
     * truncated, so 125,000 ms gives 02:05 and 1,600 ms gives 00:02.
     */
    public static String formatTime(long ms) {

        long minute = ms / 60000;
        long second = Math.round((ms % 60000) / 1000f);

        String strMinute;
        String strSecond;

        strMinute = minute < 10 ? "" + "0" + minute : minute + "";
        strSecond = second < 10 ? strMinute + ":0" + second : strMinute + ":" + second;

        return strSecond;
    }

    /**
     * Width is always timeMarks.size(), whatever the parent offers. Height is viewHeight, within
     * what the parent allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = timeMarks.size();
        int measuredHeight = viewHeight;
        setMeasuredDimension(width, resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The content area is the height minus a text-size strip. baseY sits lineOffset below its
        // middle and is the axis the bars mirror around, while tick and label rows are fixed
        // offsets from the top, independent of h.
        viewWidth = w;
        contentHeight = h;
        contentHeight -= textSize;
        centerY = contentHeight / 2;
        baseY = centerY + lineOffset;
        textY = textBaseline;
        scaleBigTop = labelOffset;
        scaleBigBottom = scaleBottomOffset;
        scaleSmallTop = labelOffset;
        scaleSmallBottom = scaleTopOffset;
    }

    public void setHorizontalScrollView(MyHorizontalScrollView scrollView) {
        this.scrollView = scrollView;
        // Each scroll change first reaches scrollCallback, which is called here without a null
        // check, then recomputes playTime and mark matching.
        scrollView.setOnScrollListener(new MyHorizontalScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                scrollCallback.onScrolled(l, t, oldl, oldt);
                updateProgress(l, t, oldl, oldt);
            }

            @Override
            public void onScrollStateChanged(MyHorizontalScrollView.ScrollState state) {
                if (state == MyHorizontalScrollView.ScrollState.FLING
                        || state == MyHorizontalScrollView.ScrollState.TOUCH_SCROLL) {
                    if (scrollCallback != null)
                        scrollCallback.onScrollStarted(playTime);

                    // Removing before posting keeps a single pending scrollSettle, however many
                    // fling or touch states arrive.
                    handler.removeCallbacks(scrollSettle);
                    handler.postDelayed(scrollSettle, 50);
                } else if (state == MyHorizontalScrollView.ScrollState.IDLE) {
                    if (scrollCallback != null)
                        scrollCallback.onScrollIdle();
                }
            }

        });
    }

    /**
     * Polls every 50 ms, a few frames apart, until scroll X is unchanged between two runs, then
     * snaps. A fling moves scroll X only when a frame is drawn.
     */
    private final Runnable scrollSettle = new Runnable() {
        @Override
        public void run() {
            // The same position on two runs 50 ms apart means the scroll has stopped moving.
            if (lastScrollX == scrollView.getScrollX()) {
                try {
                    // With scrollStep at 6 px the unit is 24: scroll X 100 gives ratio 4.1666…,
                    // formatted as 4.2, so the target is (int)(4.2 × 24) = 100.
                    float ratio = (float) scrollView.getScrollX() / (scrollStep * 4);
                    double numValue = Double.parseDouble(decimalFormat.format(ratio));
                    int position = (int) (numValue * scrollStep * 4.0);
                    scrollView.smoothScrollTo(position, 0);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Nothing is reposted, so polling ends until the next fling or touch state starts
                // it again.
                handler.removeCallbacks(scrollSettle);
            } else {
                lastScrollX = PlaySoundRecordView.this.scrollView.getScrollX();
                handler.postDelayed(scrollSettle, 50);
            }
        }
    };

    /**
     * Marks are checked against the current playTime straight away, so progressListener must
     * already be set when the list is non-null.
     */
    public void setMarkEntity(List<MarkEntity> markEntity) {
        markEntities = markEntity;
        updateMarkState();
    }

    /**
     * Switches drawing to stored entries; whichever of this and setVolumeData runs last decides
     * the source.
     */
    public void setStorageVolume(String volumes) {
        useStorageVolume = true;
        storageVolumes = volumes.split(";");
    }

    /**
     * Builds about duration + screenWidth columns holding 0, 10, 20 and so on, then requests
     * layout so onMeasure takes the new count as the width. If memory runs out partway, the
     * columns added so far stay and layout still runs.
     */
    public void setTimeList(long duration) {
        timeMarks.clear();
        timeOffset = 0;
        try {
            for (int i = 0; i < duration + startOffset * 2; i++) {
                timeMarks.add(timeOffset);
                timeOffset += 10;
            }
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        }
        requestLayout();
    }

    public void setVolumeData(List<Float> volumes) {
        useStorageVolume = false;
        volumeData = volumes;
    }

    public PlaySoundRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public void setProgressListener(PlaySoundRecordView.ProgressListener listener) {
        this.progressListener = listener;
    }

    public interface ProgressListener {
        void onProgress(float percent);

        void onMarkMatch(boolean hasMark);
    }

    /**
     * Requires setHorizontalScrollView first. At the 10 ms per pixel scale used by updateProgress,
     * X 300 gives playTime 3000.
     */
    public void setDefaultScaleValue(int value) {
        scrollView.smoothScrollTo(value, 0);
    }

    /**
     * onScrollStarted receives playTime as it stood when the fling or touch scroll began.
     */
    public interface ScrollCallback {
        void onScrolled(int l, int t, int oldl, int oldt);

        void onScrollStarted(int playTime);

        void onScrollIdle();
    }

    private ScrollCallback scrollCallback;

    public void setOnScrollListenerCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }
}
