/*
 * Collects UI and media helpers: touch hit-testing for compound drawables, waveform decoding
 * through BASS, soft keyboard control, time and size formatting, MediaStore rename and share, and
 * system bar setup. Waveform data flows from loadWaveform into decodeWaveform, which runs in the
 * owner's lifecycleScope, switches to the IO dispatcher and reports to a WaveformCallback from
 * that IO thread. streamHandle and loadJob are object-wide, so one load is tracked at a time and
 * releaseStream frees whichever handle is current. setClearButton joins setDrawableClickListener
 * and ClearTextClickListener so that an end icon clears a text field.
 */
package audio.cutter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import bass.BassHelper
import com.un4seen.bass.BASS
import java.io.File
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CutterUtils {
    /**
     * Handle of the stream the latest decode opened, or 0 when none is held.
     */
    private var streamHandle = 0
    /**
     * Job of the latest loadWaveform call, cancelled when the next call starts.
     */
    private var loadJob: Job? = null

    @SuppressLint("ClickableViewAccessibility")

    fun setDrawableClickListener(textView: TextView, drawableClickListener: DrawableClickListener?) {
        // On ACTION_UP only, the touch x is tested against the start drawable first, then the end
        // drawable. A hit runs the listener and returns true to consume the event; anything else
        // returns false so the view handles the touch as usual. The y position is never checked,
        // and this replaces any touch listener set before on the view.
        textView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && drawableClickListener != null) {
                // Index 0 of compoundDrawablesRelative is start and index 2 is end; a drawable
                // whose bounds were never set has width 0, which shrinks its hit range to one
                // point.
                val drawableStart = textView.compoundDrawablesRelative[0]
                if (drawableStart != null) {
                    // In RTL the start drawable sits at the right edge, so its range is measured
                    // back from the width: width 400, paddingStart 20 and a 48-wide drawable hit x
                    // from 332 to 380.
                    if (isRtl()) {
                        if (event.x >= textView.width - textView.paddingStart - drawableStart.bounds.width() && event.x <= textView.width - textView.paddingStart) {
                            drawableClickListener.onStartClick()
                            return@setOnTouchListener true
                        }
                    } else if (event.x >= textView.paddingStart && event.x <= textView.paddingStart + drawableStart.bounds.width()) {
                        drawableClickListener.onStartClick()
                        return@setOnTouchListener true
                    }
                }
                val drawableEnd = textView.compoundDrawablesRelative[2]
                if (drawableEnd != null) {
                    if (isRtl()) {
                        // In RTL the end drawable sits at the left edge: paddingEnd 16 and a
                        // 48-wide drawable hit x from 16 to 64.
                        if (event.x >= textView.paddingEnd && event.x <= textView.paddingEnd + drawableEnd.bounds.width()) {
                            drawableClickListener.onEndClick()
                            return@setOnTouchListener true
                        }
                    } else if (event.x >= textView.width - textView.paddingEnd - drawableEnd.bounds.width() && event.x <= textView.width - textView.paddingEnd) {
                        drawableClickListener.onEndClick()
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    @JvmStatic
    fun loadWaveform(lifecycleOwner: LifecycleOwner, path: String, chunkCount: Int, callback: WaveformCallback) {
        // Cancels an earlier load's job and frees its stream before starting a new decode; the
        // cancelled loop stops at its next pass without reporting.
        loadJob?.cancel()
        releaseStream()
        // Because the job belongs to the owner's lifecycleScope, destroying the owner cancels it
        // just as a new load does.
        loadJob = lifecycleOwner.lifecycleScope.launch {
            decodeWaveform(path, chunkCount, callback)
        }
    }

    // Reads the decoded stream in chunks of length / chunkCount and records one clamped level per chunk.
    suspend fun decodeWaveform(path: String, chunkCount: Int, callback: WaveformCallback) {
        // BassHelper.prepare runs on the caller's dispatcher before the switch to IO.
        BassHelper.prepare()
        withContext(Dispatchers.IO) {
            // A decode-only channel is read with BASS_ChannelGetData instead of being played.
            // PRESCAN scans the whole file so the byte length below is exact.
            // The loop keeps its own handle, so a later load replacing streamHandle is not touched.
            val handle = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE or BASS.BASS_STREAM_PRESCAN)
            // Stored before the length check, so on the empty-length return below the handle stays
            // in streamHandle until releaseStream or the next load frees it.
            streamHandle = handle
            val totalBytes = BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE)
            // An unopenable or empty file yields no positive length and an empty level list.
            if (totalBytes <= 0) return@withContext callback.onLoaded(emptyList())
            val dataList = mutableListOf<Float>()
            // For example, 1,000,000 bytes with chunkCount 500 gives 2,000-byte chunks and about
            // 500 levels; a chunkCount under 1 (recordings under 90 ms) counts as 1.
            val buffer = ByteBuffer.allocate((totalBytes / Math.max(1, chunkCount)).toInt())
            // BASS_ChannelGetData returns -1 at the end of the stream or on error, which ends the
            // loop, as does cancelling the load.
            while (isActive && BASS.BASS_ChannelGetData(handle, buffer, buffer.limit()) != -1) {
                val levelPeak = FloatArray(2)
                // The length argument is in seconds, so this measures RMS over 0.01 s; with STEREO
                // the left level lands in [0] and the right in [1].
                BASS.BASS_ChannelGetLevelEx(handle, levelPeak, 0.01f, BASS.BASS_LEVEL_STEREO or BASS.BASS_LEVEL_RMS)
                // Only the left channel is kept, and the clamp keeps every stored level within 0
                // to 1.
                val left = levelPeak[0].coerceAtLeast(0f).coerceAtMost(1f)
                dataList.add(left)
                val currentBytes = BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)
                // Progress is the byte position over the total: 500,000 of 1,000,000 bytes gives
                // 0.5. onProgress gets the same growing list on every pass, not a copy.
                val progress = currentBytes * 1.0f / totalBytes
                callback.onProgress(progress, dataList)
            }
            // onLoaded runs only for a load that was not cancelled, while the stream below is
            // freed in both cases.
            if (isActive) callback.onLoaded(dataList)
            BASS.BASS_StreamFree(handle)
            if (streamHandle == handle) streamHandle = 0
        }
    }

    /**
     * Frees the current stream and sets the handle to 0, so a second call does nothing; it does
     * not cancel loadJob.
     */
    fun releaseStream() {
        if (streamHandle != 0) {
            BASS.BASS_StreamFree(streamHandle)
            streamHandle = 0
        }
    }

    /**
     * With isNeedListener true, the drawable goes to the end slot and a ClearTextClickListener is
     * wired. With false, all four compound drawables are removed but the touch listener stays, and
     * it then finds no drawable to hit.
     */
    fun setClearButton(editText: TextView?, drawable: Int, isNeedListener: Boolean) {
        if (editText == null || editText.context == null) return
        val clearButtonImage = ContextCompat.getDrawable(editText.context, drawable)
        if (clearButtonImage != null) {
            // setCompoundDrawablesRelative needs bounds set beforehand; their width also fixes the
            // hit area used by setDrawableClickListener.
            clearButtonImage.setBounds(0, 0, clearButtonImage.minimumWidth, clearButtonImage.minimumHeight)
        }
        if (isNeedListener) {
            editText.setCompoundDrawablesRelative(null, null, clearButtonImage, null)
            setDrawableClickListener(editText, ClearTextClickListener(editText))
        } else {
            editText.setCompoundDrawablesRelative(null, null, null, null)
        }
    }

    /**
     * Makes the view focusable, focuses it and asks for the keyboard at once; SHOW_IMPLICIT marks
     * the request as not started by the user.
     */
    fun requestKeyboard(view: View?) {
        if (view == null || view.context == null) return
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun requestKeyboardDelayed(view: View?) {
        if (view == null) return
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Unlike requestKeyboard, the show request is posted to the view's queue and runs 300 ms
        // after focus is requested.
        view.postDelayed({ showKeyboard(view) }, 300)
    }

    private fun showKeyboard(view: View) {
        if (view.context == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View?): Boolean {
        if (view == null || view.context == null) return false
        view.clearFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Returns what the input method reports about hiding; HIDE_NOT_ALWAYS leaves up a keyboard
        // that was shown with SHOW_FORCED.
        return imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Integer division splits milliseconds into whole hours, minutes and seconds: 3,725,000 ms
     * gives 01:02:05 and 65,000 ms gives 01:05, since hours appear only when non-zero.
     * String.format uses the default locale for its digits.
     */
    fun formatTime(timeLong: Long): String {
        val hours = timeLong / 1000 / 3600
        val minutes = timeLong / 1000 % 3600 / 60
        val seconds = timeLong / 1000 % 3600 % 60
        return try {
            if (hours != 0L) {
                String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else String.format("%02d:%02d", minutes, seconds)
        } catch (e: OutOfMemoryError) {
            if (hours != 0L) "00:00:00" else "00:00"
        }
    }

    /**
     * Splits the time the same way in floating point and adds tenths from the fractional second.
     * For 65,432 ms, 65.432 % 60 is 5.432; times 10 is 54.32; % 10 is 4.32, truncated to 4, giving
     * 01:05.4.
     */
    fun formatTimeTenths(timeLong: Long): String {
        val hours = (timeLong / 1000.0 / 3600.0).toInt()
        val minutes = (timeLong / 1000.0 % 3600.0 / 60.0).toInt()
        val seconds = (timeLong / 1000.0 % 60.0).toInt()
        val tenths = (timeLong / 1000.0 % 60.0 * 10.0 % 10.0).toInt()
        return try {
            if (hours != 0) String.format("%02d:%02d:%02d.%01d", hours, minutes, seconds, tenths)
            else String.format("%02d:%02d.%01d", minutes, seconds, tenths)
        } catch (e: OutOfMemoryError) {
            if (hours != 0) "00:00:00" else "00:00"
        }
    }

    /**
     * Uses the largest power-of-1024 unit the size reaches and prints one decimal in the default
     * locale: 1,572,864 gives 1.5 MB, 1023 gives 1023.0 B, and negative sizes fall through to B.
     */
    fun formatFileSize(size: Long): String {
        val df = DecimalFormat("0.0")
        return if (size >= 1024 * 1024 * 1024.toDouble()) df.format(size / (1024 * 1024 * 1024.toDouble())) + " GB"
        else if (size >= 1024 * 1024.toDouble()) df.format(size / (1024 * 1024.toDouble())) + " MB"
        else if (size >= 1024.toDouble()) df.format(size / 1024.toDouble()) + " KB"
        else df.format(size) + " B"
    }

    /**
     * Rejects a title that contains any listed character, including the full-width period '。'; an
     * empty title passes.
     */
    fun isValidFileName(title: String): Boolean {
        for (i in title.indices) {
            val c = title[i]
            if (c == '.' || c == ',' || c == '/' || c == '\\' || c == '@' || c == '#' || c == '*' || c == '&' || c == '。' || c == ':') return false
        }
        return true
    }

    /**
     * Both methods are called from decodeWaveform on the IO dispatcher, so implementations must
     * switch threads before touching views.
     */
    interface WaveformCallback {
        fun onProgress(progressLevel: Float, waveformData: List<Float>)
        fun onLoaded(waveformData: List<Float>)
    }

    /**
     * setDrawableClickListener calls these when an ACTION_UP lands on the start or end compound
     * drawable.
     */
    interface DrawableClickListener {
        fun onStartClick()
        fun onEndClick()
    }

    /**
     * Updates the MediaStore row first and then moves the file on disk. From Q, IS_PENDING is set
     * to 1, and a second update writes the title, the display name and IS_PENDING 0. Before Q,
     * that same update also writes the new DATA path. Returns false if no row was updated or
     * anything throws.
     */
    fun renameAudioFile(context: Context, audioId: Long, oldPath: String, newPath: String, title: String, displayName: String): Boolean {
        try {
            val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
            val updateVal = ContentValues()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                updateVal.put(MediaStore.MediaColumns.IS_PENDING, 1)
                context.contentResolver.update(audioUri, updateVal, null, null)
                // Cleared so the next update carries IS_PENDING 0 alone, without the earlier
                // value.
                updateVal.clear()
                updateVal.put(MediaStore.MediaColumns.IS_PENDING, 0)
            } else {
                updateVal.put(MediaStore.MediaColumns.DATA, newPath)
            }
            updateVal.put(MediaStore.MediaColumns.TITLE, title)
            updateVal.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            val count = context.contentResolver.update(audioUri, updateVal, null, null)
            if (count < 1) return false
            val oldFile = File(oldPath)
            val newFile = File(newPath)
            // The file is moved only if the old file exists and the new path is free. If the old
            // file is missing or the target already exists, the result is still true. A failed
            // move before Q points the row's DATA back at the file's old path.
            if (oldFile.exists() && !newFile.exists() && !oldFile.renameTo(newFile)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    updateVal.put(MediaStore.MediaColumns.DATA, oldPath)
                    context.contentResolver.update(audioUri, updateVal, null, null)
                }
                return false
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Shares the MediaStore content URI, not a file path, through a chooser with an empty title.
     * NEW_TASK on the chooser lets a non-activity context start it, and any exception is only
     * printed.
     */
    fun shareAudio(context: Context, audioId: Long) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "audio/*"
            val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
            shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri)
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(Intent.createChooser(shareIntent, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setImmersiveMode(activity: Activity, isDark: Boolean = true) {
        applyWindowFlags(activity.window, isDark)
    }

    // Lays the content out behind transparent system bars; light bar icons are requested unless isDark.
    fun applyWindowFlags(window: Window, isDark: Boolean = true) {
        val flags: Int
        // With isDark, no LIGHT flag is set and the bar icons keep their default tint; otherwise
        // LIGHT_STATUS_BAR and LIGHT_NAVIGATION_BAR ask for dark icons.
        if (isDark) {
            flags = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            flags = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // From Q the system may draw a contrast scrim behind transparent bars; turning enforcement
        // off keeps the bars fully clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
    }

    /**
     * Adding 0.5 before truncating rounds to nearest: 14 sp at scaledDensity 2.75 is 38.5 + 0.5,
     * giving 39 px.
     */
    fun spToPx(context: Context, sp: Float): Int {
        return (sp * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    /**
     * 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, truncated to 26 px.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Replaces the alpha byte with alpha scaled and clamped to 0..255: 0.5 gives 127 (0x7F), so
     * 0xFF336699 becomes 0x7F336699.
     */
    fun withAlpha(color: Int, alpha: Float): Int {
        val colorAlpha = 255.coerceAtMost(0.coerceAtLeast((255 * alpha).toInt()))
        return colorAlpha shl 24 or (color and 0xFFFFFF)
    }

    /**
     * Follows the default locale, not any view's resolved layout direction.
     */
    fun isRtl(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }
}
