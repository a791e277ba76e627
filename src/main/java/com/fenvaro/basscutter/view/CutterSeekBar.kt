/*
 * Draws a horizontal seek bar with a background track, an accent fill up to the thumb, optional
 * key marks and a drawable thumb, and turns touches into progress. On touch down the view sets
 * mPressed, grows the thumb and reports that tracking started. Each move snaps near key marks,
 * then setTouchX converts x into progress and stores the thumb position. Up or cancel clears
 * mPressed and shrinks the thumb. While pressed, onDraw places the thumb at the touched x;
 * otherwise it derives the position from progress and max.
 */
package com.fenvaro.basscutter.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.fenvaro.basscutter.R
import kotlin.math.roundToInt
import audio.cutter.CutterUtils

class CutterSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : CutterProgressView(context, attrs, defStyle) {
    private val paint = Paint()
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var thumb: Drawable?
    private var progressBackgroundColor = 0
    private val accentColor: Int
    private var textColor: Int
    private var thumbAnimator: ValueAnimator? = null
    /**
     * keyHalfWidth is 1dp in pixels and the other sizes scale from it: keyWidth is 6dp and padding
     * is 20dp on each side of the track.
     */
    private val keyHalfWidth: Float
    private val keyWidth: Float
    private val padding: Float
    private var thumbX = 0f
    private val keyProgresses = ArrayList<Int>()

    // 0 draws key marks as dots, any other value as bars
    private var keyShape = 0
    /**
     * Thumb size factor, animated between 1.0 at rest and 1.5 while pressed; onDraw also derives
     * the halo alpha from it.
     */
    private var thumbScale = 1.0f

    init {
        thumb = ContextCompat.getDrawable(context, R.drawable.cutter_thumb)
        progressBackgroundColor =
            ContextCompat.getColor(context, R.color.cutter_progress_background)
        accentColor = ContextCompat.getColor(context, R.color.cutterAccent)
        textColor = ContextCompat.getColor(context, R.color.cutter_text_color)
        keyHalfWidth = CutterUtils.dpToPx(context, 1.0f).toFloat()
        keyWidth = keyHalfWidth * 6
        padding = keyHalfWidth * 20
        paint.strokeWidth = keyWidth
        paint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * A running animation is ended before the new one starts, so two animators never write
     * thumbScale at once; callers pass the current thumbScale as from, so the new animation starts
     * at the mid-way scale.
     */
    private fun animateScale(from: Float, to: Float, duration: Long) {
        thumbAnimator?.run {
            if (isRunning) end()
        }
        thumbAnimator = ValueAnimator.ofFloat(from, to).also {
            it.addUpdateListener { animation ->
                thumbScale = (animation.animatedValue as Float)
                invalidate()
            }
            it.setDuration(duration).start()
        }
    }


    private fun setTouchX(x: Float) {
        updateProgress(
            if (width.toFloat() - padding * 2 > 0) {
                // Maps x on the padded track to progress, e.g. width 1000 px and padding 20 px
                // give a 960 px track, so x 500 with max 100 becomes round(480 * 100 / 960) = 50;
                // a track with no width yields 0.
                Math.round((x - padding) * max / (width - padding * 2))
            } else {
                0
            }, true)
        thumbX = x
        // The stored thumb position is clamped to the track ends even when the touch lies outside
        // the view.
        thumbX = Math.max(thumbX, padding)
        thumbX = Math.min(thumbX, (width - padding))
        invalidate()
    }

    override fun updateProgress(value: Int, fromUser: Boolean) {
        // While the user drags, setProgress calls are ignored so the thumb is not moved away from
        // the finger.
        if (!mPressed || fromUser) {
            val progress = Math.min(Math.max(value, 0), max)
            if (mProgress != progress || isInit()) {
                setInit(false)
                mProgress = progress
                mListener?.onProgressChanged(this, progress, fromUser)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        thumbAnimator?.run {
            if (isRunning) end()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas?.drawFilter = drawFilter
        paint.color = progressBackgroundColor
        canvas?.drawLine(padding, height * .5f, width - padding, height * .5f, paint)
        // With max zero or negative only the background track is drawn, which also avoids dividing
        // by max below.
        if (max <= 0) {
            return
        }
        val thumbX = if (mPressed) {
            thumbX
        } else {
            padding + (width - 2 * padding) * getProgress() / 1f / max
        }
        paint.color = accentColor
        canvas?.drawLine(padding, height * 0.5f, thumbX, 0.5f * height, paint)
        paint.color = textColor
        for (progress in keyProgresses) {
            val keyX = padding + (width - 2 * padding) * 1f * progress / max
            if (keyShape == 0) {
                canvas?.drawCircle(keyX, height * 0.5f, keyWidth * .5f, paint)
            } else {
                canvas?.drawRect(
                    keyX - keyHalfWidth,
                    (height - keyWidth) * 0.5f,
                    keyX + keyHalfWidth,
                    (height + keyWidth) * 0.5f,
                    paint
                )
            }
        }
        if (isEnabled) {
            thumb?.let {
                // The halo alpha argument is thumbScale - 1, running from 0 at rest to 0.5 when
                // fully pressed, and its radius grows with the thumb.
                paint.color = CutterUtils.withAlpha(Color.parseColor("#DDDDDD"), (thumbScale - 1))
                canvas?.drawCircle(thumbX, height * 0.5f, it.intrinsicWidth * thumbScale / 2, paint)
                // The drawable itself keeps its intrinsic size, centred on thumbX and vertically
                // in the view; only the halo scales.
                it.setBounds(
                    (thumbX - it.intrinsicWidth / 2).roundToInt(),
                    ((height - it.intrinsicHeight) * 0.5f).roundToInt(),
                    (thumbX + it.intrinsicWidth / 2).roundToInt(),
                    ((height + it.intrinsicHeight) * 0.5f).roundToInt()
                )
                if (canvas != null) {
                    it.draw(canvas)
                }
            }
        }

    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height is 1.5 times the thumb's intrinsic height, leaving room for the enlarged halo;
        // without a thumb it is 0, and the width keeps the value from super.
        val height = thumb?.intrinsicHeight?.times(1.5f) ?: 0f
        setMeasuredDimension(measuredWidth, height.toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        thumbX = (w - 2 * padding) * 1f * getProgress() / max
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops scrolling parents from taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                mPressed = true
                animateScale(thumbScale, 1.5f, 133)
                mListener?.onTrackingStarted(this)
                setTouchX(event.x)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mPressed = false
                animateScale(thumbScale, 1.0f, 133)
                mListener?.onTrackingStopped(this)
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE -> {
                var x = event.x
                if (max > 0) {
                    // The snap range is 1% of the track width on each side of a key mark, e.g. 9.6
                    // px on a 960 px track, so a touch at 300 px snaps to a key at progress 30,
                    // drawn at 308 px.
                    val scale = (width - 2 * padding) / 100f

                    for (progress in keyProgresses) {
                        val keyX = padding + (width - 2 * padding) * 1f * progress / max
                        if (x >= keyX - scale && x <= keyX + scale) {
                            x = keyX
                            break
                        }
                    }
                }
                setTouchX(x)
            }
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true
    }


    fun setKeyProgress(keyProgress: Int) {
        // Duplicate key values are ignored, so each mark is stored and drawn once.
        if (!keyProgresses.contains(keyProgress)) {
            keyProgresses.add(keyProgress)
            invalidate()
        }
    }

    fun setProgressBackgroundColor(color: Int) {
        progressBackgroundColor = color
        invalidate()
    }
}
