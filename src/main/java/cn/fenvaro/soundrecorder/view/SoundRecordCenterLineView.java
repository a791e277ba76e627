/*
 * Draws one vertical accent-colored line at the horizontal middle of the view, from dp_40 down to
 * dp_28 above the bottom. dp_40 is the same top offset at which the spectrum views start their
 * background. The view keeps no data; the line position is recomputed from the size in
 * onSizeChanged.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tools.audio.sound.voice.recorder.R;

public class SoundRecordCenterLineView extends View {
    private Paint linePaint;
    private int lineBottom, centerX;

    public SoundRecordCenterLineView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(getResources().getColor(R.color.colorAccent));
        linePaint.setAntiAlias(true);// 抗锯齿
        linePaint.setStrokeWidth((int) getResources().getDimension(R.dimen.dp_1));
    }

    private void drawCenterLine(Canvas canvas) {
        canvas.drawLine(centerX, (int) getResources().getDimension(R.dimen.dp_40), centerX, lineBottom, linePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCenterLine(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredHeight = (int) getResources().getDimension(R.dimen.dp_240);
        // The AT_MOST spec caps the height at dp_240, and the default measuring takes that spec
        // size as the height whatever the parent offered.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The line ends dp_28 short of the bottom; centerX rounds down for odd widths.
        lineBottom = h - (int) getResources().getDimension(R.dimen.dp_28);
        centerX = w / 2;
    }

    public SoundRecordCenterLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

}
