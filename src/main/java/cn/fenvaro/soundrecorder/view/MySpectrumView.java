/*
 * Draws filled bars mirrored around the view's horizontal midline, one per SpectrumModel in bars.
 * Each bar's x comes from getTime() and its half-height from getDb(). centerY is set only in
 * onSizeChanged, so before the first layout the bars are centred on y 0. The bar colour is read
 * from resources once, in the constructor.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.fenvaro.soundrecorder.entity.SpectrumModel;

import tools.audio.sound.voice.recorder.R;

public class MySpectrumView extends View {
    private Context context;
    private Paint paint;
    private int barWidth = 3;
    private int barGap = 10;
    private List<SpectrumModel> bars = new ArrayList<>();
    private int centerY;



    public MySpectrumView(Context context) {
        this(context, null);
    }

    public MySpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.my_spectrum_volume_size_paint));
        paint.setStyle(Paint.Style.FILL);

        bars.add(new SpectrumModel(0,0));
    }
    /**
     * 画出所有条形
     */
    private void drawBars(Canvas canvas) {
        // Each bar spans its height both above and below centerY, so its drawn height is twice
        // getDb(). Its width is barWidth pixels from getTime().
        for(int i = 0; i < bars.size(); i++) {
            // A new Rect is allocated for every bar on every draw.
            canvas.drawRect(
                    new Rect(
                    bars.get(i).getTime(),
                    centerY - bars.get(i).getDb(),
                    bars.get(i).getTime() + barWidth,
                    centerY + bars.get(i).getDb()),
                    paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBars(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a height of 101 gives centerY 50.
        centerY = h / 2;
    }
}
