/*
 * Holds an integer progress clamped to 0..max for a custom view, reads its starting progress and
 * max from XML attributes, and reports changes to one ProgressListener. Subclasses change progress
 * through updateProgress. It drops programmatic updates while mPressed is set and, because of the
 * init flag, fires the listener on the first update even when the value is unchanged. setProgress
 * updates the value and then invalidates so the subclass redraws.
 */
package com.fenvaro.basscutter.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.fenvaro.basscutter.R

abstract class CutterProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    protected var mProgress = 0

    protected var mMax = 100

    /**
     * Lowering max below the current progress pulls progress down to the new max, e.g. progress 80
     * with max set to 50 becomes 50; otherwise only a redraw is requested.
     */
    var max: Int
        get() = mMax
        set(value) {
            mMax = value
            if (mProgress > value) {
                mProgress = value
                setProgress(value)
            } else {
                invalidate()
            }
        }

    private var init = false

    protected var mPressed = false
    protected var mListener: ProgressListener? = null
    protected var animator: ValueAnimator? = null

    init {
        readAttributes(context, attrs)
        // Set after the attributes are read, so the first updateProgress call reports its value
        // even if it matches.
        init = true
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CutterProgressView)
            mProgress = typedArray.getInteger(R.styleable.CutterProgressView_cutterProgress, 0)
            mMax = typedArray.getInteger(R.styleable.CutterProgressView_cutterMax, 100)
            typedArray.recycle()
        }
        // Keeps the XML progress within max, e.g. progress 150 with max 100 starts at 100.
        mProgress = Math.min(mProgress, mMax)
    }

    protected open fun updateProgress(value: Int, fromUser: Boolean) {
        if (!mPressed || fromUser) {
            // Clamps to 0..max, e.g. -5 becomes 0 and 120 with max 100 becomes 100.
            val progress = Math.min(Math.max(value, 0), max)
            if (mProgress != progress || init) {
                init = false
                mProgress = progress
                mListener?.onProgressChanged(this, progress, fromUser)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.run {
            if (isRunning) {
                end()
            }
        }
    }

    fun getProgress(): Int = mProgress

    open fun setProgress(progress: Int) {
        updateProgress(progress, false)
        invalidate()
    }

    protected fun isInit(): Boolean = init

    protected fun setInit(init: Boolean) {
        this.init = init
    }

    fun setOnProgressChangedListener(listener: ProgressListener?) {
        mListener = listener
    }

    interface ProgressListener {

        fun onTrackingStarted(view: CutterProgressView)

        fun onProgressChanged(view: CutterProgressView, progress: Int, fromUser: Boolean)

        fun onTrackingStopped(view: CutterProgressView)
    }

}
