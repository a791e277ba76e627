/*
 * Builds an effect dialog from a subclass's list of settings, with a label and a CutterSeekBar for
 * each, wired to getter and setter functions on the activity-shared CutterViewModel. Each bar is
 * sized and marked, then gets a listener that turns progress into a value, writes user changes
 * back at once and relabels. Only after that is the bar moved to the current value. Edits apply
 * live, so OK only closes the dialog.
 */
package com.fenvaro.basscutter.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.fenvaro.basscutter.R
import com.fenvaro.basscutter.view.CutterProgressView
import com.fenvaro.basscutter.view.CutterSeekBar
import cutter.CutterViewModel
import kotlin.math.roundToInt

/**
 * One labelled CutterSeekBar per view-model value; progress p stands for (p + offset) / scale, and
 * the key mark is the neutral value.
 */
abstract class CutterEffectDialogFragment : DialogFragment() {
    protected val viewModel: CutterViewModel by activityViewModels()

    /**
     * offset is added to progress before dividing by scale; get and set read and write the float
     * value; label is a string resource.
     */
    protected class Setting(val label: Int, val max: Int, val offset: Int, val scale: Float, val get: () -> Float, val set: (Float) -> Unit)

    protected abstract fun settings(): List<Setting>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        for (setting in settings()) {
            val label = TextView(requireContext())
            val bar = CutterSeekBar(requireContext())
            bar.max = setting.max
            // Marks the progress where the computed value is zero, e.g. 50 for tempo's offset of
            // -50.
            bar.setKeyProgress(-setting.offset)
            bar.setOnProgressChangedListener(object : CutterProgressView.ProgressListener {
                override fun onTrackingStarted(view: CutterProgressView) {}
                override fun onTrackingStopped(view: CutterProgressView) {}
                override fun onProgressChanged(view: CutterProgressView, progress: Int, fromUser: Boolean) {
                    // E.g. a tempo bar at 80 gives (80 + -50) / 1 = 30, and a volume bar at 250
                    // gives 250 / 100 = 2.5.
                    val value = (progress + setting.offset) / setting.scale
                    if (fromUser) setting.set(value)
                    label.text = String.format("%s: %.1f", getString(setting.label), value)
                }
            })
            // The inverse of the listener's formula, rounded to a whole step: a value of 1.234 at
            // scale 100 gives 123. It runs after the listener is attached, so the label can
            // follow.
            bar.setProgress((setting.get() * setting.scale).roundToInt() - setting.offset)
            layout.addView(label)
            layout.addView(bar)
        }
        return AlertDialog.Builder(requireContext()).setView(layout).setPositiveButton(android.R.string.ok, null).create()
    }
}

/** Gain 0..5 (the view model's speed). */
class CutterVolumeDialogFragment : CutterEffectDialogFragment() {
    /**
     * Scale 100 turns progress 0..500 into 0..5 in steps of 0.01.
     */
    override fun settings() = listOf(Setting(R.string.cutter_volume, 500, 0, 100f, viewModel::getSpeed, viewModel::setSpeed))
}

/** Tempo -50..100 %. */
class CutterTempoDialogFragment : CutterEffectDialogFragment() {
    override fun settings() = listOf(Setting(R.string.cutter_tempo, 150, -50, 1f, viewModel::getTempo, viewModel::setTempo))
}

/** Pitch -10..10 semitones. */
class CutterPitchDialogFragment : CutterEffectDialogFragment() {
    override fun settings() = listOf(Setting(R.string.cutter_pitch, 20, -10, 1f, viewModel::getPitch, viewModel::setPitch))
}

/** Fade in and fade out 0..10,000 ms, in steps of 100 ms. */
class CutterFadeDialogFragment : CutterEffectDialogFragment() {
    /**
     * Scale 0.01 turns progress 0..100 into 0..10,000 in steps of 100; the setters take the
     * rounded whole number.
     */
    override fun settings() = listOf(
        Setting(R.string.cutter_fade_in, 100, 0, 0.01f, { viewModel.getFadeInLevel().toFloat() }, { viewModel.setFadeInLevel(it.roundToInt()) }),
        Setting(R.string.cutter_fade_out, 100, 0, 0.01f, { viewModel.getFadeOutLevel().toFloat() }, { viewModel.setFadeOutLevel(it.roundToInt()) })
    )
}
