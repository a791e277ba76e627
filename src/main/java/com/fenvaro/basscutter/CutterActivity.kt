/*
 * Hosts an audio cutting screen. It reads a title and a file path from the launching intent, asks
 * CutterViewModel to take audio focus and load that file, then mirrors the model's live data onto
 * CutterWaveformView and the time labels; that data covers mode, start, end, playhead, playback
 * state and waveform. Input flows the other way: handle drags on the waveform view become start
 * and end updates on the model, effect buttons open dialog fragments, and saving goes through
 * CutterSaveDialog. The binding is inflated in onCreate before any observer or listener is
 * registered. The player is released on pause, when a handle is pressed and after saving, and
 * leaving the screen always asks for confirmation first.
 */
package com.fenvaro.basscutter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ad.Dispatcher
import databinding.CutterBinding
import com.fenvaro.basscutter.dialog.CutterFadeDialogFragment
import com.fenvaro.basscutter.dialog.CutterPitchDialogFragment
import com.fenvaro.basscutter.dialog.CutterTempoDialogFragment
import com.fenvaro.basscutter.dialog.CutterVolumeDialogFragment
import com.fenvaro.basscutter.main.CutterSavedFragment
import com.fenvaro.basscutter.view.CutterWaveformView
import app.cutter.dialog.CutterSaveDialog
import audio.cutter.CutterUtils
import cutter.CutterViewModel

class CutterActivity : AppCompatActivity() {

    private lateinit var binding: CutterBinding
    private val viewModel by viewModels<CutterViewModel>()
    /**
     * Fetched when the activity object is constructed, before onCreate; every use goes through ?.
     * so a null controller simply skips the gift and banner work.
     */
    private val adController = Dispatcher.getInstance().getAdController()
    /**
     * Both extras may be null when the activity is started without them; a null path means no file
     * is loaded and no audio focus is requested.
     */
    private var title: String? = null
    private var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CutterUtils.setImmersiveMode(this)
        binding = CutterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra("title")
        path = intent.getStringExtra("path")

        setupToolbarAndAds()
        observeViewModel()
        setupListeners()
    }

    private fun setupToolbarAndAds() {
        binding.titleView.text = title
        binding.titleView.isSelected = true
        adController?.addGiftView(this, binding.toolbarGift)
        adController?.showBanner(this, this, binding.adLayout)
    }

    private fun observeViewModel() {
        // Copying the mutable property into a local lets the null check smart-cast it to a
        // non-null String.
        val filePath = path
        if (filePath != null) {
            viewModel.requestAudioFocus()
            viewModel.loadFromPath(filePath)
        }

        // The remaining time depends on the mode as well as on both positions, so this observer
        // and the start and end observers each recompute the remaining label.
        viewModel.getInsideModeLive().observe(this) { isTrimMode ->
            binding.waveformView.setTrim(isTrimMode)
            binding.trimModeButton.isSelected = isTrimMode
            binding.cutModeButton.isSelected = !isTrimMode
            binding.remainingText.text =
                CutterUtils.formatTimeTenths(viewModel.getRemainingDuration().toLong())
        }

        viewModel.getStartPositionLive().observe(this) { position ->
            binding.startText.text = CutterUtils.formatTimeTenths(position.toLong())
            binding.remainingText.text =
                CutterUtils.formatTimeTenths(viewModel.getRemainingDuration().toLong())
        }

        viewModel.getEndPositionLive().observe(this) { position ->
            binding.endText.text = CutterUtils.formatTimeTenths(position.toLong())
            binding.remainingText.text =
                CutterUtils.formatTimeTenths(viewModel.getRemainingDuration().toLong())
        }

        viewModel.getCurrentPositionLive().observe(this) { position ->
            binding.waveformView.setCurrentPosition(position)
        }

        // Only a state whose first value is 1 pushes duration, fade duration and the start/end
        // range into the waveform view; the second flag alone decides whether the play controls
        // are refreshed from isPlaying().
        viewModel.getPlaybackStateLive().observe(this) { state ->
            if (state.first == 1) {
                binding.waveformView.setRange(
                    viewModel.getDuration(),
                    viewModel.getFadeDuration(),
                    viewModel.getStartPosition(),
                    viewModel.getEndPosition()
                )
            }
            if (state.second) {
                updatePlayControls(viewModel.isPlaying())
            }
        }

        viewModel.getWaveformLive().observe(this) { waveform ->
            binding.waveformView.setWaveform(waveform.first, waveform.second)
        }
    }

    private fun setupListeners() {
        binding.backButton.setOnClickListener(::onBackClick)
        binding.saveButton.setOnClickListener(::onSaveClick)
        binding.waveformView.setOnWaveformListener(object :
            CutterWaveformView.OnWaveformListener {
            override fun onEndChanged(position: Int) {
                viewModel.setEndPosition(position)
            }

            override fun onStartChanged(position: Int) {
                viewModel.setStartPosition(position)
            }

            // Type 1 highlights the start handle and 2 the end handle, the same values the
            // play-from-start and play-from-end clicks pass to notifyTouchReleased; any other
            // value clears both highlights, and playback is released as soon as a handle is
            // pressed.
            override fun onPressTypeChanged(type: Int) {
                viewModel.releasePlayer()
                binding.startHandleView.isSelected = type == 1
                binding.endHandleView.isSelected = type == 2
            }

            // Committing a seek stops playback at that position and clears both handle highlights.
            override fun onSeekCommitted(position: Int) {
                viewModel.stopAt(position)
                binding.startHandleView.isSelected = false
                binding.endHandleView.isSelected = false
            }
        })
        binding.trimModeButton.setOnClickListener(::onTrimModeClick)
        binding.cutModeButton.setOnClickListener(::onCutModeClick)
        binding.playButton.setOnClickListener(::onPlayClick)
        binding.seekBackButton.setOnClickListener(::onStartBackClick)
        binding.seekForwardButton.setOnClickListener(::onStartForwardClick)
        // These two buttons move the end handle and the previous two move the start handle, each
        // by a fixed step of 100.
        binding.fineZoomOutButton.setOnClickListener(::onEndBackClick)
        binding.fineZoomInButton.setOnClickListener(::onEndForwardClick)
        binding.prevSegmentButton.setOnClickListener(::onSetStartClick)
        binding.nextSegmentButton.setOnClickListener(::onSetEndClick)
        binding.zoomInButton.setOnClickListener(::onPlayFromStartClick)
        binding.zoomOutButton.setOnClickListener(::onPlayFromEndClick)
        binding.volumeButton.setOnClickListener(::onVolumeClick)
        binding.tempoButton.setOnClickListener(::onTempoClick)
        binding.pitchButton.setOnClickListener(::onPitchClick)
        binding.fadeButton.setOnClickListener(::onFadeClick)
    }

    /**
     * Tears the gift view and banner down against the same views they were attached to in
     * setupToolbarAndAds.
     */
    override fun onDestroy() {
        super.onDestroy()
        adController?.removeGiftView(binding.toolbarGift)
        adController?.destroyBanner(this, this, binding.adLayout)
    }

    /**
     * Releasing here stops audio whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        viewModel.releasePlayer()
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onSaveClick(view: View) {
        // A null title is passed to the dialog as an empty string; the chosen title, path and
        // codec come back through the callback.
        CutterSaveDialog(this, title ?: "", "Cutter") { title, path, codec ->
            onSaveConfirmed(title, path, codec)
        }.show()
    }

    private fun onSaveConfirmed(title: String, path: String, codec: String) {
        // Saving is started first, then the player is released, then the result fragment is shown
        // with the values the user confirmed.
        viewModel.saveFile(path, codec)
        viewModel.releasePlayer()
        CutterSavedFragment.newInstance(title, path, codec, "Cutter")
            .show(supportFragmentManager, "CutterSavedFragment")
    }

    private fun onStartBackClick(view: View) {
        // Moves the start 100 position units earlier, so 5000 becomes 4900; no bounds check is
        // done here, and the value goes to the waveform view rather than straight to the model.
        binding.waveformView.setStartPosition(viewModel.getStartPosition() - 100)
    }

    private fun onStartForwardClick(view: View) {
        binding.waveformView.setStartPosition(viewModel.getStartPosition() + 100)
    }

    private fun onEndBackClick(view: View) {
        binding.waveformView.setEndPosition(viewModel.getEndPosition() - 100)
    }

    private fun onEndForwardClick(view: View) {
        binding.waveformView.setEndPosition(viewModel.getEndPosition() + 100)
    }

    /**
     * Marking the start from the playhead only works while playing; updatePlayControls also
     * disables this button and its end counterpart whenever playback stops.
     */
    private fun onSetStartClick(view: View) {
        if (viewModel.isPlaying()) {
            binding.waveformView.setStartPosition(viewModel.getCurrentPosition())
        }
    }

    private fun onSetEndClick(view: View) {
        if (viewModel.isPlaying()) {
            binding.waveformView.setEndPosition(viewModel.getCurrentPosition())
        }
    }

    private fun onPlayFromStartClick(view: View) {
        // Pressing this button has the same effect as releasing a touch on handle 1; the end
        // variant below uses handle 2.
        binding.waveformView.notifyTouchReleased(1)
    }

    private fun onPlayFromEndClick(view: View) {
        binding.waveformView.notifyTouchReleased(2)
    }

    private fun onVolumeClick(view: View) {
        CutterVolumeDialogFragment().show(supportFragmentManager, "CutterVolumeDialogFragment")
    }

    private fun onTempoClick(view: View) {
        CutterTempoDialogFragment().show(supportFragmentManager, "CutterTempoDialogFragment")
    }

    private fun onPitchClick(view: View) {
        CutterPitchDialogFragment().show(supportFragmentManager, "CutterPitchDialogFragment")
    }

    private fun onFadeClick(view: View) {
        CutterFadeDialogFragment().show(supportFragmentManager, "CutterFadeDialogFragment")
    }

    private fun onTrimModeClick(view: View) {
        viewModel.setInsideMode(true)
    }

    private fun onCutModeClick(view: View) {
        viewModel.setInsideMode(false)
    }

    private fun onPlayClick(view: View) {
        viewModel.togglePlayPause()
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; only OK finishes the activity, while
     * Cancel leaves the screen unchanged.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.cutter_exit_tip)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, this::onExitConfirmed)
            .show()
    }

    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        finish()
    }

    /**
     * The back key is consumed here so it always reaches the confirmation dialog; other keys
     * return false without calling super, so the base class never handles them here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * The waveform playing flag, the play button's selected state and the two mark buttons'
     * enabled state all follow the single isPlaying value.
     */
    private fun updatePlayControls(isPlaying: Boolean) {
        binding.waveformView.setPlaying(isPlaying)
        binding.playButton.isSelected = isPlaying
        binding.prevSegmentButton.isEnabled = isPlaying
        binding.nextSegmentButton.isEnabled = isPlaying
    }

    companion object {
        /**
         * Stores the title and path under the same "title" and "path" keys that onCreate reads
         * back.
         */
        fun start(context: Context, title: String, path: String) {
            val intent = Intent(context, CutterActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }
}
