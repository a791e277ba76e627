/*
 * Draws an audio waveform as a row of bars, overlays a selection from startPosition to endPosition
 * with two triangle handles, and lets the user drag those handles or scrub a cursor. setRange
 * supplies the time bounds and setWaveform the amplitudes, and onSizeChanged derives bar layout
 * from the view width. drawContent paints the overlay and appends bars to a cached path. On touch,
 * ACTION_DOWN picks what was pressed (pressType 0 cursor, 1 start, 2 end), ACTION_MOVE turns x
 * into milliseconds through setTouchX, and release reports a seek position through
 * OnWaveformListener.
 */
package com.fenvaro.basscutter.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import audio.cutter.CutterUtils
import com.fenvaro.basscutter.R
import kotlin.math.roundToInt

class CutterWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CutterTextureView(context, attrs, defStyleAttr) {
    /**
     * Height of the bands kept free at the top and bottom; the waveform area runs from edgeMargin
     * to height - edgeMargin, the time text sits in the top band and the triangles in the bottom
     * one.
     */
    private val edgeMargin = CutterUtils.dpToPx(context, 20.0f).toFloat()
    private val thinLine = CutterUtils.dpToPx(context, 1.0f).toFloat()

    var startPosition: Int = 0
        private set

    var endPosition: Int = 0
        private set

    var duration: Int = 0
        private set

    /**
     * Smallest gap in milliseconds between start and end; init sets 5000 and setRange replaces it.
     */
    private var minSelection: Int = 0

    /**
     * Stores the values as given, without clamping them against each other, and puts the cursor
     * back to 0.
     */
    fun setRange(durationMs: Int, minSelectionMs: Int, startMs: Int, endMs: Int) {
        duration = durationMs
        minSelection = minSelectionMs
        startPosition = startMs
        endPosition = endMs
        currentPosition = 0
        startDrawing()
    }

    /**
     * From the user, end is clamped to [minSelection, duration] and start is pushed back to keep
     * the gap: duration 60000, gap 5000, start 20000, end dragged to 22000 gives end 22000 and
     * start 17000. Otherwise end is clamped to [start + gap, duration] and start stays; start
     * 10000 and value 12000 give 15000.
     */
    fun setEndPosition(value: Int, fromUser: Boolean = false) {
        if (fromUser) {
            endPosition = if (value < minSelection) minSelection else Math.min(value, duration)
            listener?.onEndChanged(endPosition)
            if (startPosition > endPosition - minSelection) {
                startPosition = endPosition - minSelection
                listener?.onStartChanged(startPosition)
            }
        } else {
            endPosition = Math.min(Math.max(value, startPosition + minSelection), duration)
            listener?.onEndChanged(endPosition)
        }
        startDrawing()
    }

    /**
     * Mirror of setEndPosition: from the user, start is clamped to [0, duration - minSelection]
     * and end is pushed forward; otherwise start is clamped to end - minSelection, with the clamp
     * to 0 applied last so 0 wins. The listener hears each new value even when it did not change.
     */
    fun setStartPosition(value: Int, fromUser: Boolean = false) {
        if (fromUser) {
            startPosition = if (value > duration - minSelection) {
                duration - minSelection
            } else {
                Math.max(value, 0)
            }
            listener?.onStartChanged(startPosition)
            if (endPosition < startPosition + minSelection) {
                endPosition = startPosition + minSelection
                listener?.onEndChanged(endPosition)
            }
        } else {
            startPosition = Math.max(Math.min(value, endPosition - minSelection), 0)
            listener?.onStartChanged(startPosition)
        }
        startDrawing()
    }

    private val linePaint = Paint()
    private val accentPaint = Paint()
    private val textPaint = TextPaint()
    private val handleDrawable: Drawable?
    private val handleRadius = CutterUtils.dpToPx(context, 3.0f).toFloat()
    private val strokeWidth = CutterUtils.dpToPx(context, 2.0f).toFloat()

    private var pressing = false

    /**
     * -1 when nothing is pressed, 0 for the cursor, 1 for the start handle, 2 for the end handle.
     */
    private var pressType = -1

    /**
     * Only read in non-trim mode: true when scrubbing began left of the start, so the cursor is
     * held at or before it.
     */
    private var draggingStart = false

    private var listener: OnWaveformListener? = null

    private var playing: Boolean = false

    fun setPlaying(playing: Boolean) {
        this.playing = playing
        startDrawing()
    }

    private var trimMode: Boolean = true

    fun setTrim(trim: Boolean) {
        trimMode = trim
        startDrawing()
    }

    private var totalSeconds = 0.0f
    private var amplitudes: List<Int>? = null
    /**
     * Number of bars already added to waveformPath; drawContent resumes from here and
     * onSizeChanged resets it to 0.
     */
    private var drawnBarCount = 0
    private val waveformPath = Path()
    private val backgroundPaint = Paint()
    private val exclusionRect = Rect()
    private var barCount = 50
    private var barWidth = thinLine * 2.0f

    private var currentPosition: Int = 0

    fun setCurrentPosition(position: Int) {
        currentPosition = position
        startDrawing()
    }

    fun setWaveform(totalSeconds: Float, data: List<Int>) {
        this.totalSeconds = totalSeconds
        this.amplitudes = data
        startDrawing()
    }

    /**
     * Returns half a bar's height. Amplitude is taken as a percent of 80% of the usable half
     * height, then clamped between half the bar width and the full half height. With height 200px
     * and edgeMargin 40px the half height is 60, so amplitude 50 gives 48 * 50 / 100 = 24.
     */
    private fun barHeight(amplitude: Int): Float {
        val maxHeight = (height * 0.5f - edgeMargin) * 0.8f
        val scaledHeight = maxHeight * amplitude / 100
        return Math.min(height * 0.5f - edgeMargin, Math.max(barWidth * 0.5f, scaledHeight))
    }

    /**
     * Maps milliseconds linearly across the padded width: width 1000, no padding, duration 60000
     * and position 15000 give x 250.
     */
    private fun positionToX(position: Int): Float {
        return if (duration > 0) {
            paddingStart + 1.0f * (width - paddingStart - paddingEnd) * position / duration
        } else {
            0.0f
        }
    }

    /**
     * Inverse of positionToX, rounded to the nearest millisecond; it returns 0 when there is no
     * duration or no content width, to avoid dividing by zero.
     */
    private fun xToPosition(x: Float): Int {
        return if (duration > 0 && width - paddingStart - paddingEnd > 0) {
            Math.round(duration * (x - paddingStart) / (width - paddingStart - paddingEnd))
        } else {
            0
        }
    }

    init {
        // May be null; the triangles are then not drawn and the bottom band takes no hits.
        handleDrawable = ContextCompat.getDrawable(context, R.drawable.cutter_ic_triangle)
        minSelection = 5000
        trimMode = true
        barCount = 50
        barWidth = thinLine * 2.0f
        linePaint.color = ContextCompat.getColor(context, R.color.cutter_waveform_line)
        textPaint.textSize = CutterUtils.spToPx(context, 10.0f).toFloat()
        textPaint.color = ContextCompat.getColor(context, R.color.cutter_text_color)
        pressType = -1
    }

    /**
     * Paints the background, the cached bars, the dimming, both handles and the cursor in that
     * order, then appends any missing bars. Because the new bars are added after drawPath, they
     * show on the next call. Returns true whenever bar layout and waveform data exist, false
     * otherwise.
     */
    override fun drawContent(canvas: android.graphics.Canvas): Boolean {
        backgroundPaint.color = ContextCompat.getColor(context, R.color.cutter_waveform_background)
        canvas?.drawRect(0.0f, edgeMargin, (width).toFloat(), (height).toFloat() - edgeMargin, backgroundPaint)
        linePaint.strokeWidth = barWidth
        canvas?.drawPath(waveformPath, linePaint)

        if (duration > 0) {
            val startX = positionToX(startPosition)
            val endX = positionToX(endPosition)

            // Half-transparent black: trim mode dims outside the selection, the other mode dims
            // the span between the handles.
            backgroundPaint.color = android.graphics.Color.parseColor("#80000000")
            if (trimMode) {
                canvas?.drawRect(0.0f, edgeMargin, startX, (height).toFloat() - edgeMargin, backgroundPaint)
                canvas?.drawRect(endX, edgeMargin, (width).toFloat(), (height).toFloat() - edgeMargin, backgroundPaint)
            } else {
                canvas?.drawRect(startX, edgeMargin, endX, (height).toFloat() - edgeMargin, backgroundPaint)
            }

            accentPaint.strokeWidth = strokeWidth
            accentPaint.color = ContextCompat.getColor(context, R.color.cutterAccent)
            // The handle line runs handleRadius below the band so it meets the triangle drawn
            // under it.
            canvas?.drawLine(startX, edgeMargin, startX, (height).toFloat() - edgeMargin + handleRadius, accentPaint)
            handleDrawable?.let { drawable ->
                drawable.setBounds(
                    (startX - drawable.intrinsicWidth * 0.5f).roundToInt(),
                    ((height).toFloat() - edgeMargin).roundToInt(),
                    (startX + drawable.intrinsicWidth * 0.5f).roundToInt(),
                    ((height).toFloat() - edgeMargin + drawable.intrinsicHeight).roundToInt()
                )
                drawable.setTint(ContextCompat.getColor(context, R.color.cutterAccent))
                canvas?.let { drawable.draw(it) }
            }

            accentPaint.color = ContextCompat.getColor(context, R.color.cutterAccent)
            canvas?.drawLine(endX, edgeMargin, endX, (height).toFloat() - edgeMargin + handleRadius, accentPaint)
            handleDrawable?.let { drawable ->
                drawable.setBounds(
                    (endX - drawable.intrinsicWidth * 0.5f).roundToInt(),
                    ((height).toFloat() - edgeMargin).roundToInt(),
                    (endX + drawable.intrinsicWidth * 0.5f).roundToInt(),
                    ((height).toFloat() - edgeMargin + drawable.intrinsicHeight).roundToInt()
                )
                drawable.setTint(ContextCompat.getColor(context, R.color.cutterAccent))
                canvas?.let { drawable.draw(it) }
            }

            // The cursor shows while playing or while the user scrubs it (press type 0).
            if (playing || (pressing && pressType == 0)) {
                accentPaint.strokeWidth = thinLine
                accentPaint.color = ContextCompat.getColor(context, R.color.cutter_text_color)
                val currentX = positionToX(currentPosition)
                canvas?.drawLine(currentX, edgeMargin, currentX, (height).toFloat() - edgeMargin, accentPaint)
                canvas?.drawCircle(currentX, edgeMargin + handleRadius / 2, handleRadius, accentPaint)
                canvas?.drawCircle(currentX, (height).toFloat() - edgeMargin - handleRadius / 2, handleRadius, accentPaint)

                val currentText = CutterUtils.formatTimeTenths(currentPosition.toLong())
                val textWidth = textPaint.measureText(currentText)
                // The baseline sits at edgeMargin - handleRadius, placing the time text in the top
                // band above the upper dot.
                canvas?.drawText(currentText, currentX - textWidth * 0.5f, edgeMargin - handleRadius, textPaint)
            }
        }

        // Bars are appended to the path incrementally, continuing from the last drawn one
        if (barCount > 0 && totalSeconds > 0.0f && amplitudes != null) {
            val amps = amplitudes!!
            var i = drawnBarCount
            while (i < barCount) {
                val ratio = 1.0f * i / barCount
                // The index grows with the bar ratio times amps.size divided by totalSeconds; once
                // it would pass the list's end the loop stops, and drawnBarCount stays at the
                // first bar not drawn.
                val idx = (amps.size * ratio / totalSeconds).toInt()
                if (idx >= amps.size) break
                val amp = amps[idx]
                val h = barHeight(amp)
                // Each bar is followed by a gap of the same width, so bar i starts 2 * barWidth *
                // i from paddingStart.
                val left = paddingStart + barWidth * 2 * i
                waveformPath.addRect(left, (height).toFloat() * 0.5f - h, left + barWidth, (height).toFloat() * 0.5f + h, Path.Direction.CW)
                // Saved after each bar so that a later call goes on from here and does not add the
                // same rects twice.
                drawnBarCount = ++i
            }
            return true
        }
        return false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // On API 29 and above the whole view is excluded from system gestures, so drags near the
        // screen edges reach the handles.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            exclusionRect.set(0, 0, width, height)
            systemGestureExclusionRects = java.util.Collections.singletonList(exclusionRect)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bars and gaps share the same width, so n bars need 2n - 1 slots
        barCount = (0.5f * ((w - paddingStart - paddingEnd) / barWidth + 1)).toInt()
        barWidth = 1.0f * (w - paddingStart - paddingEnd) / (2 * barCount - 1)
        if (amplitudes != null && amplitudes!!.isNotEmpty()) {
            // The bar path depends on width, so it is cleared and rebuilt from bar 0.
            waveformPath.reset()
            drawnBarCount = 0
            startDrawing()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a duration nothing can be mapped to time, so the touch is refused.
        if (duration <= 0) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps scrolling parents from taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                val startX = positionToX(startPosition)
                val endX = positionToX(endPosition)
                if (trimMode) {
                    if (event.y > edgeMargin && event.y < (height).toFloat() - edgeMargin) {
                        // Trim mode: a press inside the band between the handles scrubs, to the
                        // left of it moves the start, to the right of it moves the end.
                        if (event.x > startX && event.x < endX) {
                            setPressType(0)
                        } else if (event.x <= startX) {
                            setPressType(1)
                        } else if (event.x >= endX) {
                            setPressType(2)
                        }
                    } else if (handleDrawable != null && event.y >= (height).toFloat() - edgeMargin && event.y <= (height).toFloat() - edgeMargin + handleDrawable!!.intrinsicHeight) {
                        // In the bottom band only a hit on a triangle counts; start is tested
                        // first, so where both triangles overlap the start handle wins.
                        if (event.x >= startX - handleDrawable!!.intrinsicWidth * 0.5f && event.x <= startX + handleDrawable!!.intrinsicWidth * 0.5f) {
                            setPressType(1)
                        } else if (event.x >= endX - handleDrawable!!.intrinsicWidth * 0.5f && event.x <= endX + handleDrawable!!.intrinsicWidth * 0.5f) {
                            setPressType(2)
                        }
                    }
                } else if (event.y > edgeMargin && event.y < (height).toFloat() - edgeMargin) {
                    // Non-trim mode: scrubbing is only allowed outside the selection, and a press
                    // between the handles selects nothing.
                    if (event.x < startX) {
                        setPressType(0)
                        draggingStart = true
                    } else if (event.x > endX) {
                        setPressType(0)
                        draggingStart = false
                    }
                } else if (handleDrawable != null && event.y >= (height).toFloat() - edgeMargin && event.y <= (height).toFloat() - edgeMargin + handleDrawable!!.intrinsicHeight) {
                    if (event.x >= startX - handleDrawable!!.intrinsicWidth * 0.5f && event.x <= startX + handleDrawable!!.intrinsicWidth * 0.5f) {
                        setPressType(1)
                    } else if (event.x >= endX - handleDrawable!!.intrinsicWidth * 0.5f && event.x <= endX + handleDrawable!!.intrinsicWidth * 0.5f) {
                        setPressType(2)
                    }
                }
                if (pressing) {
                    // Applies the touch at once so a tap moves the handle or cursor without a move
                    // event.
                    setTouchX(event.x)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressing) {
                    // The release is reported before pressType is cleared, because
                    // notifyTouchReleased needs it.
                    notifyTouchReleased(pressType)
                }
                pressing = false
                pressType = -1
                // Redraws so that, unless playing, the scrub cursor goes away.
                startDrawing()
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE -> {
                if (pressing) {
                    setTouchX(event.x)
                }
                return true
            }
        }
        return true
    }

    private fun setTouchX(value: Float) {
        // The touch time is clamped to [0, duration] first; handles then go through the user
        // setters, which add the gap rules.
        val newPos = Math.min(Math.max(xToPosition(value), 0), duration)
        when (pressType) {
            0 -> {
                if (trimMode) {
                    var pos = newPos
                    // Trim mode keeps the scrub cursor within the selection.
                    if (pos < startPosition) pos = startPosition
                    if (pos > endPosition) pos = endPosition
                    currentPosition = pos
                    startDrawing()
                } else {
                    var pos = newPos
                    if (draggingStart) {
                        // Non-trim mode keeps the cursor on the side of the selection where the
                        // press began.
                        if (pos > startPosition) pos = startPosition
                    } else {
                        if (pos < endPosition) pos = endPosition
                    }
                    currentPosition = pos
                    startDrawing()
                }
            }
            1 -> setStartPosition(newPos, true)
            2 -> setEndPosition(newPos, true)
        }
    }

    private fun setPressType(type: Int) {
        // Sets pressing, which lets ACTION_MOVE and ACTION_UP act on this press.
        pressing = true
        pressType = type
        listener?.onPressTypeChanged(type)
    }

    // Reports the position to seek to once the touched element is released
    fun notifyTouchReleased(type: Int) {
        // When the end handle is released in trim mode the seek goes minSelection before it (end
        // 30000, gap 5000 gives 25000); when the start handle is released in the other mode it
        // goes minSelection before the start.
        if (trimMode) {
            when (type) {
                0 -> listener?.onSeekCommitted(currentPosition)
                1 -> listener?.onSeekCommitted(startPosition)
                2 -> listener?.onSeekCommitted(endPosition - minSelection)
            }
        } else {
            when (type) {
                0 -> listener?.onSeekCommitted(currentPosition)
                1 -> listener?.onSeekCommitted(startPosition - minSelection)
                2 -> listener?.onSeekCommitted(endPosition)
            }
        }
    }

    fun setOnWaveformListener(cb: OnWaveformListener?) {
        listener = cb
    }

    /**
     * onPressTypeChanged fires on ACTION_DOWN with 0, 1 or 2; onStartChanged and onEndChanged fire
     * after each clamp; onSeekCommitted fires on release.
     */
    interface OnWaveformListener {
        fun onSeekCommitted(pos: Int)
        fun onEndChanged(pos: Int)
        fun onStartChanged(pos: Int)
        fun onPressTypeChanged(type: Int)
    }
}
