package com.fenvaro.basscutter.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Renders frames on Dispatchers.Default into the texture's Surface; subclasses draw in drawContent
 * and return whether more frames are needed.
 */
abstract class CutterTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle), TextureView.SurfaceTextureListener {
    @Volatile
    private var drawing = true
    private var surface: Surface? = null
    private var bounds: Rect? = null
    private val scope: CoroutineScope = MainScopeHolder()
    private var available = true

    init {
        surfaceTextureListener = this
        setOpaque(false)
    }

    /**
     * TextureView does not support background drawables; ignoring the call keeps a background set
     * from XML or code from failing.
     */
    override fun setBackgroundDrawable(background: Drawable?) {

    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        this.surface = Surface(surface)
        this.bounds = Rect(0, 0, width, height)
        available = true
        // Frame loop: wait for the frame delay, then draw while drawing is requested
        scope.launch(Dispatchers.Default) {
            while (available && isActive) {
                try {
                    val delay = getFrameDelay()
                    // A cancellation thrown by delay is swallowed here; the loop then ends on the
                    // isActive check.
                    if (delay > 0) delay(delay.toLong())
                } catch (t: Throwable) {
                }
                if (drawing) drawFrame()
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Clearing available ends the frame loop at its next check. Only the loop is cancelled,
        // so the scope can launch a new one when the texture is available again.
        available = false
        scope.coroutineContext.cancelChildren()
        // The wrapping Surface is released here; returning true lets the view release the
        // SurfaceTexture.
        this.surface?.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    fun startDrawing() {
        setDrawing(true)
    }

    private fun drawFrame() {
        var canvas: Canvas? = null
        try {
            canvas = surface!!.lockCanvas(bounds)
            canvas.drawColor(
                Color.TRANSPARENT,
                PorterDuff.Mode.CLEAR
            )
            try {
                // False pauses drawing until setDrawing(true). The flag is cleared before drawing,
                // so a setDrawing(true) made while this frame draws is kept; if drawContent throws,
                // the failure is logged and drawing pauses.
                drawing = false
                if (drawContent(canvas)) drawing = true
            } catch (t: Throwable) {
                Log.e("CutterTextureView", "drawContent failed", t)
            }
            surface!!.unlockCanvasAndPost(canvas)
        } catch (e: Throwable) {
            try {
                // If lockCanvas failed, canvas is null, this retry throws, and the frame loop
                // stops.
                surface!!.unlockCanvasAndPost(canvas)
            } catch (t: Throwable) {
                available = false
            }
        }
    }

    protected abstract fun drawContent(canvas: Canvas): Boolean

    fun setDrawing(drawing: Boolean) {
        this.drawing = drawing
    }

    companion object {
        /**
         * Shared by all instances: about 10 ms between frames.
         */
        private var delay = 10

        fun getFrameDelay(): Int {
            return delay
        }
    }
}
