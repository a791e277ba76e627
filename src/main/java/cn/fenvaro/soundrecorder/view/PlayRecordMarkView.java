/*
 * Draws mark lines, each topped by a label bitmap, across a wide recording timeline. setTimeList
 * fixes the width: onMeasure takes the size of timePositions as the width in pixels. setMarkEntity
 * supplies the marks; each mark's x is its time divided by 10, shifted right by half the screen
 * width. onSizeChanged derives all vertical positions from the height. Sizes, paint and bitmap are
 * prepared once, by initSizes, in each constructor.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import entity.MarkEntity;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

public class PlayRecordMarkView extends View {
    private final Context context;
    private Paint paint;

    /**
     * onMeasure reads only its size, used as the width in pixels.
     */
    private final ArrayList<Integer> timePositions = new ArrayList<>();
    private List<MarkEntity> markEntities = new ArrayList<>();

    private int lineWidth;
    private int bitmapPadding;
    private int viewHeight;
    private int topMargin;
    private int markTopOffset; //画线起始点距离上部的距离
    private Bitmap markBitmap;



    private float centerX;
    private int lineTop;
    private int lineBottom;
    private int bitmapY;
    private int midY;

    public PlayRecordMarkView(Context context) {
        super(context);
        this.context = context;
        initSizes();
    }

    public PlayRecordMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSizes();
    }

    private void drawMarks(Canvas canvas) {
        // A null list draws nothing. setMarkEntity stores the caller's list by reference, so later
        // changes to that list show on the next redraw.
        if(markEntities!=null){
            int size = markEntities.size();
            for (int i =0;i<size;i++) {
                // Rounded to whole pixels: time 1234 becomes 123.4, then 123.
                float marginX = Math.round(markEntities.get(i).getTime() / 10f);
                // Both casts truncate. With centerX 540.5 and an offset of 123, the line is drawn
                // at x 663.
                float v = (int) (centerX + (int)marginX);
                canvas.drawLine(v, lineTop, v, lineBottom, paint);
                // The bitmap is centred horizontally on the line. Its top sits at bitmapY -
                // bitmapPadding, which equals lineBottom, so it hangs from the line's lower end.
                canvas.drawBitmap(markBitmap, v - markBitmap.getWidth() / 2f, bitmapY - bitmapPadding, paint);
            }
        }
    }

    private void initSizes() {
        lineWidth = (int)getResources().getDimension(R.dimen.dp_1);
        bitmapPadding = (int)getResources().getDimension(R.dimen.dp_5);
        topMargin = (int)getResources().getDimension(R.dimen.dp_10);
        markTopOffset = (int)getResources().getDimension(R.dimen.dp_40);
        viewHeight = (int)getResources().getDimension(R.dimen.dp_245);

        // Uses half the screen width, not half this view's width. The view itself is much wider
        // once setTimeList has run.
        centerX = DensityUtils.getScreenWidth(context) / 2f;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.sound_spectrum_mark));
        paint.setStrokeWidth(lineWidth);

        markBitmap = toBitmap(getResources().getDrawable(R.drawable.ic_home_scale_label));
    }

    public Bitmap toBitmap(Drawable drawable) {
        // Rendered once at the drawable's intrinsic size, so each onDraw draws this bitmap instead
        // of redrawing the drawable.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth()
                , drawable.getIntrinsicHeight()
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMarks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // widthMeasureSpec is ignored. The width stays 0 until setTimeList fills the list.
        int w = timePositions.size();
        // Asks for viewHeight. An EXACTLY spec overrides it, and an AT_MOST spec takes whichever
        // is smaller.
        int h = resolveSize(viewHeight, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: h 735 and topMargin 30 give bitmapY 705. With bitmapPadding 15, lineBottom is
        // 690.
        bitmapY = h - topMargin;
        midY = bitmapY / 2;
        lineTop = markTopOffset;
        lineBottom = bitmapY - bitmapPadding;
    }

    public void setMarkEntity(List<MarkEntity> markEntity){
        this.markEntities = markEntity;
        // postInvalidate may be called off the UI thread; it schedules a redraw.
        postInvalidate();
    }

    /**
     * 按时长生成刻度位置并重新布局
     */
    public void setTimeList(long time) {
        timePositions.clear();
        try{
            // One entry per pixel, covering the duration plus half a screen on each side. time
            // 6000 with centerX 540 gives 7080 entries, so the view is 7080 px wide. If memory
            // runs out, the partial list is kept and layout still proceeds.
            for (int i = 0; i < time + centerX * 2; ++i) {
                timePositions.add(i * 10);
            }
        }catch (OutOfMemoryError error){
            error.printStackTrace();
        }
        // Triggers onMeasure, which picks up the new list size as the width.
        requestLayout();
    }
}
