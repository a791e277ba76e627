/*
 * Shows a full-screen, bottom-anchored dialog that follows a save run by the activity-scoped
 * CutterViewModel and then lets the user play and act on the saved file. Arguments from
 * newInstance are read in onViewCreated, and the view model's progress, failed and finished values
 * drive the screen. When finished turns true, the file is passed to the media scanner to get its
 * content id, loaded into the player on an IO coroutine, and timed progress ticks begin. Actions
 * on the stored item wait for savedId, the saved flag decides what back does, and audio focus
 * changes pause, duck or resume playback.
 */
package com.fenvaro.basscutter.main

import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.cutter.dialog.RenameDialog
import audio.cutter.CutterUtils
import audio.cutter.RingtoneHelper
import com.fenvaro.basscutter.R
import com.fenvaro.basscutter.view.CutterProgressView
import cutter.CutterViewModel
import ads.Dispatcher
import databinding.FragmentCutterSavedBinding
import audio.AudioPlayer
import audio.PlayerListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Acts as the player's listener so that play and pause state changes update the play button.
 */
class CutterSavedFragment : DialogFragment(), PlayerListener {
    private lateinit var binding: FragmentCutterSavedBinding
    private val viewModel: CutterViewModel by activityViewModels()

    private val player = AudioPlayer()
    private var audioManager: AudioManager? = null
    private val handler = Handler(Looper.getMainLooper())

    private var title: String? = null
    private var path: String? = null
    private var codec: String? = null
    private var type: String = "Cutter"
    /**
     * Stays -1 until the media scanner callback supplies a content id, so share, rename and the
     * set-as actions do nothing before then.
     */
    private var savedId: Long = -1
    /**
     * Mirrors the latest finished value and decides whether back asks for confirmation or simply
     * closes.
     */
    private var saved: Boolean = false
    private var loadJob: Job? = null
    private var cancelDialog: AlertDialog? = null
    private val adManager = Dispatcher.getInstance().createAdController()

    private var fileSizeText: String = ""

    companion object {
        /**
         * The bundle keys must match the ones read in onViewCreated, and arguments survive
         * re-creation of the fragment.
         */
        fun newInstance(title: String, path: String, codec: String, type: String) =
            CutterSavedFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("path", path)
                    putString("codec", codec)
                    putString("type", type)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen_Theme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            /**
             * Back is routed through confirmExit, so an unfinished save brings up a prompt instead
             * of closing the dialog.
             */
            override fun onBackPressed() = confirmExit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCutterSavedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // DialogFragment builds its dialog before onStart, so the window can be styled here.
        dialog?.run {
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setWindowAnimations(R.style.WindowAnimations_Bottom)
                it.setGravity(Gravity.BOTTOM)
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                CutterUtils.applyWindowFlags(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The load is cancelled before the player is released so the coroutine does not load into
        // a released player, and pending ticks are removed so progressUpdater stops touching the
        // views.
        loadJob?.cancel()
        player.release()
        abandonAudioFocus()
        handler.removeCallbacksAndMessages(null)
        adManager?.detachGiftView(binding.toolbarGift)
        adManager?.destroyBanner(this, requireActivity(), binding.adLayout)
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = arguments?.getString("title")
        path = arguments?.getString("path")
        codec = arguments?.getString("codec")
        type = arguments?.getString("type") ?: "Cutter"
        // If any required argument is missing the dialog closes and returns early, so no listener,
        // audio manager or observer is set up with null values.
        if (title == null || path == null || codec == null) {
            dismiss()
            return
        }
        player.setListener(this)
        audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        setupAdsAndToolbar()
        observeViewModel()
        setupClickListeners()
    }

    private fun onBackButtonClicked(v: View) {
        confirmExit()
    }

    private fun onGiftClicked(v: View) {
        adManager?.openGift(requireActivity())
    }

    private fun onMoreAppsClicked(v: View) {
        adManager?.openMoreApps(requireActivity())
    }

    private fun setupAdsAndToolbar() {
        adManager?.attachGiftView(requireActivity(), binding.toolbarGift)
        adManager?.loadBanner(this, requireActivity(), binding.adLayout)
        adManager?.initAds(requireActivity())
        binding.titleText.text = title
        // During saving the bar counts percent out of 100, and progressUpdater later replaces this
        // max with the player's duration.
        binding.progressView.max = 100
        binding.timeText.text = "0%"
    }

    private fun observeViewModel() {
        viewModel.run {
            progress.observe(this@CutterSavedFragment) { progress ->
                binding.timeText.text = "$progress%"
                binding.progressView.setProgress(progress)
            }
            failed.observe(this@CutterSavedFragment) { failed ->
                if (failed) {
                    Toast.makeText(requireContext(), R.string.cutter_save_failed, Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
            finished.observe(this@CutterSavedFragment) { finished ->
                updateSaved(finished)
                // Closes any open cancel prompt, since there is nothing left to cancel. The scan
                // runs asynchronously, so savedId can still be -1 while loadSavedFile starts.
                if (finished) {
                    cancelDialog?.dismiss()
                    activity?.run {
                        // Register the saved file with the media store to obtain its id
                        MediaScannerConnection.scanFile(applicationContext, arrayOf(path), null) { _, uri ->
                            uri?.run {
                                // parseId takes the numeric id at the end of the content uri
                                // returned by the scanner.
                                savedId = ContentUris.parseId(uri)
                                adManager?.onSavedItemReady(context, savedId)
                            }
                        }
                    }
                    loadSavedFile()
                }
            }
        }
    }

    private fun setupClickListeners() {
        binding.backButton.setOnClickListener(::onBackButtonClicked)
        binding.toolbarCreation.setOnClickListener(::onGiftClicked)
        binding.toolbarHome.setOnClickListener(::onMoreAppsClicked)
        binding.playButton.setOnClickListener(::togglePlayback)
        binding.progressView.setOnProgressChangedListener(object : CutterProgressView.ProgressListener {
            override fun onTrackingStarted(seekBar: CutterProgressView) {}
            override fun onProgressChanged(seekBar: CutterProgressView, progress: Int, fromUser: Boolean) {}
            // Seeking happens only when the drag ends. The tick is then restarted so the bar and
            // time text show the new position, and a paused player gets a single refresh.
            override fun onTrackingStopped(seekBar: CutterProgressView) {
                player.seekTo(seekBar.getProgress())
                scheduleProgressUpdate()
            }
        })
        binding.shareButton.setOnClickListener(::setAsAlarm)
        binding.ringtoneButton.setOnClickListener(::setAsRingtone)
        binding.deleteButton.setOnClickListener(::setAsNotification)
        binding.renameButton.setOnClickListener(::showRenameDialog)
        binding.openButton.setOnClickListener(::shareSavedFile)
    }

    private fun shareSavedFile(view: View) {
        if (savedId != -1L) {
            CutterUtils.shareAudio(requireContext(), savedId)
        }
    }

    private fun togglePlayback(view: View) {
        if (player.isPlaying()) player.pause() else startPlayback()
    }

    private fun setAsAlarm(view: View) {
        if (savedId != -1L) {
            RingtoneHelper.setAlarmSound(requireContext(), savedId)
        }
    }

    private fun setAsRingtone(view: View) {
        if (savedId != -1L) {
            RingtoneHelper.setRingtone(requireContext(), savedId)
        }
    }

    private fun setAsNotification(view: View) {
        if (savedId != -1L) {
            RingtoneHelper.setNotificationSound(requireContext(), savedId)
        }
    }

    private fun showRenameDialog(view: View) {
        val id = savedId
        val file = title
        val filePath = path
        val fileCodec = codec
        // Copying the fields to locals lets the null checks smart-cast them. The rename dialog
        // opens only when the id and all three strings are known.
        if (id != -1L && file != null && filePath != null && fileCodec != null) {
            RenameDialog(requireActivity(), id, file, filePath, fileCodec) { newName, newPath ->
                applyRename(newName, newPath)
            }.show()
        }
    }

    private fun applyRename(newName: String, newPath: String) {
        title = newName
        path = newPath
        binding.titleText.text = title
        // From here on, later renames and the media actions start from the new name and path.
        adManager?.updateSavedItem(context, savedId, newName, newPath)
    }

    private fun loadSavedFile() {
        val trackPath = path ?: return
        // fileSizeText holds the formatted file size, which is shown after the time in the
        // progress text.
        fileSizeText = CutterUtils.formatFileSize(File(trackPath).length())
        // Cancelling first means that if loading starts again, only the latest load goes on.
        loadJob?.cancel()
        // The file is loaded off the main thread, and scheduleProgressUpdate posts its work to the
        // main-looper handler, so the views are updated on the UI thread.
        loadJob = lifecycleScope.launch(Dispatchers.IO) {
            player.load(trackPath)
            scheduleProgressUpdate()
        }
    }

    private fun confirmExit() {
        // While saving, back shows a non-cancelable prompt that is built once and reused. OK
        // deletes the file at path through the view model and closes the dialog.
        if (!saved) {
            if (cancelDialog == null) {
                cancelDialog = AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setMessage(R.string.cutter_cancel_save)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        viewModel.deleteFile(path)
                        dismiss()
                    }
                    .create()
            }
            cancelDialog?.show()
        } else {
            dismiss()
        }
    }

    private fun startPlayback() {
        player.play()
        requestAudioFocus()
        // The first tick comes 100 ms later and then repeats every 1000 ms while playing.
        scheduleProgressUpdate()
    }

    private val progressUpdater = object : Runnable {
        override fun run() {
            val position = player.getCurrentPosition()
            val length = player.getDuration()
            binding.progressView.max = length
            binding.progressView.setProgress(position)
            // The text shows position and length from CutterUtils.formatTime, followed by the file
            // size computed in loadSavedFile.
            binding.timeText.text = "${CutterUtils.formatTime(position.toLong())}/${CutterUtils.formatTime(length.toLong())} | $fileSizeText"
            // The tick re-posts itself only while playing, so after a pause or the end of the
            // track the display keeps its last values.
            if (player.isPlaying()) {
                handler.postDelayed(this, 1000)
            }
        }
    }

    private fun scheduleProgressUpdate() {
        // Removing the pending tick first keeps only one in the queue, so repeated play and seek
        // calls do not stack loops that update faster than once a second.
        handler.removeCallbacks(progressUpdater)
        handler.postDelayed(progressUpdater, 100)
    }

    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // On a lasting loss, the listener records whether playback was running so that a later
            // GAIN can resume it.
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (player.isPlaying()) {
                    pausedByFocus = true
                    player.pause()
                } else pausedByFocus = false
            }
            // Full volume is restored first, which undoes ducking, and playback restarts only if a
            // focus loss had paused it.
            AudioManager.AUDIOFOCUS_GAIN -> {
                player.setVolume(1f)
                if (!player.isPlaying() && pausedByFocus) {
                    startPlayback()
                    pausedByFocus = false
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (player.isPlaying()) player.pause()
            }
            // Lowers the volume to 0.2 and keeps playing. pausedByFocus records the playing state,
            // and the later GAIN restores the volume without restarting because the player is
            // still playing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                pausedByFocus = player.isPlaying()
                player.setVolume(0.2f)
            }
        }
    }

    // Whether playback should resume once audio focus is regained
    private var pausedByFocus = false

    private fun requestAudioFocus() {
        // Focus is requested each time startPlayback runs, using the stream-based AudioManager
        // call with this listener.
        audioManager?.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    private fun abandonAudioFocus() {
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    /**
     * The button shows as selected only when the callback reports playing and the player itself
     * agrees.
     */
    private fun updatePlayingState(isPlaying: Boolean, player: AudioPlayer) {
        if (isPlaying) {
            binding.playButton.isSelected = player.isPlaying()
        } else {
            binding.playButton.isSelected = false
        }
    }

     override fun onPlaybackStateChanged(player: AudioPlayer, trackIndex: Int, isPlaying: Boolean) {
        // The callback is posted to the main looper, so the button is changed on the UI thread no
        // matter which thread the callback comes from.
        handler.post {
            updatePlayingState(isPlaying, player)
        }
    }

    /**
     * While saving, the screen shows the saving status and a close icon, with playback controls
     * disabled and the set-as row hidden. Finishing reverses each of these.
     */
    private fun updateSaved(saved: Boolean) {
        this.saved = saved
        if (!saved) {
            binding.statusText.setText(R.string.saving)
            binding.backButton.setImageResource(R.drawable.cutter_ic_close)
        } else {
            binding.statusText.setText(R.string.cutter_saved)
            binding.backButton.setImageResource(R.drawable.cutter_ic_back)
        }
        // The gift button appears only after saving, and also when adManager is null because the
        // check defaults to true.
        binding.toolbarCreation.visibility =
            if (saved && (adManager?.isInterstitialReady() ?: true)) View.VISIBLE else View.GONE
        // The home button appears only after saving, and then stays hidden only when
        // isBannerHidden() returns false. A null adManager leaves it visible.
        binding.toolbarHome.visibility =
            if (!saved || adManager?.isBannerHidden()?.not() == true) View.GONE else View.VISIBLE
        binding.playButton.isEnabled = saved
        binding.progressView.isEnabled = saved
        binding.setAsLayout.visibility = if (saved) View.VISIBLE else View.GONE
    }
}
