/*
 * Robolectric tests for the audio cutter. They build sine WAV files, open them in the cutter
 * screen, save through its dialogs, and check the saved samples, names, sheet and playback
 * positions; they also test the waveform loaders and the drawing view on their own. Most tests run
 * open(), then optional selection and effect calls on the view model, then save() or savedWav(),
 * polling with waitUntil() while background work runs. HeldPosts swaps the LiveData executor so
 * the waveform race tests can pause a loader at its first posted point. withHeldPosts() puts the
 * default executor back afterwards.
 */
package tools.audio.sound.voice.recorder.cutter

import android.app.Activity
import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Handler
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import audio.cutter.CutterUtils
import com.fenvaro.basscutter.CutterActivity
import com.fenvaro.basscutter.view.CutterSeekBar
import com.fenvaro.basscutter.view.CutterTextureView
import com.fenvaro.basscutter.view.MainScopeHolder
import com.fenvaro.basscutter.view.CutterWaveformView
import cutter.CutterViewModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import tools.audio.sound.voice.recorder.R

/** The media store as far as the saved sheet uses it: every update finds its row. */
class MediaStoreRow : ContentProvider() {
    override fun onCreate() = true
    /**
     * Always reports one updated row, so a rename's media store update counts as having found its
     * row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CutterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = app.getExternalFilesDir("sound_recorder")!!
    private lateinit var activity: CutterActivity
    private lateinit var vm: CutterViewModel

    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /** 16-bit mono 8 kHz sine WAV. */
    private fun wav(name: String, millis: Int): File {
        // 8000 frames per second at 16-bit mono: 10,000 ms gives 80,000 frames, which is 160,000
        // data bytes after the 44-byte header.
        val frames = 8000 * millis / 1000
        val b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // A PCM header: the RIFF size is 36 plus the data bytes, then format 1, one channel, 8000
        // Hz, byte rate 16,000, block align 2 and 16 bits.
        b.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(frames * 2)
        // An amplitude of 10,000 at 0.3 rad per sample gives 8000 × 0.3 / 2π ≈ 382 Hz.
        for (i in 0 until frames) b.putShort((10000 * sin(i * 0.3)).toInt().toShort())
        return File(dir, name).apply { writeBytes(b.array()) }
    }

    private fun samples(file: File): ShortArray {
        // Skips a 44-byte header and reads the rest as little-endian 16-bit samples, so it fits
        // files laid out as wav() writes them; the sample count divided by 8000 gives seconds.
        val b = ByteBuffer.wrap(file.readBytes(), 44, file.length().toInt() - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(b.remaining()).also { b.get(it) }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        // Polls for up to 60 s. Each pass idles the main looper so posted LiveData values and UI
        // updates land, and sleeps 5 ms so background threads can move; on timeout, check()
        // throws.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * By default, waits until both the playback state and the waveform pair reach the values the
     * tests treat as loaded; a caller can pass its own condition.
     */
    private fun open(file: File, ready: () -> Boolean = { vm.getPlaybackStateLive().value?.first == 1 && vm.getWaveformLive().value?.first == 1f }) {
        val intent = Intent(app, CutterActivity::class.java).putExtra("title", "song").putExtra("path", file.path)
        activity = Robolectric.buildActivity(CutterActivity::class.java, intent).setup().get()
        // ViewModelProvider on the activity returns the instance the activity already holds, so vm
        // sees the screen's state.
        vm = ViewModelProvider(activity)[CutterViewModel::class.java]
        waitUntil(ready)
    }

    private fun selectTwoToFive() {
        // Selects 2000–5000 ms, which is three seconds or 24,000 samples at 8 kHz.
        activity.v<CutterWaveformView>(R.id.waveformView).apply { setEndPosition(5000); setStartPosition(2000) }
    }

    /** Saves through the save dialog; returns the dialog. */
    private fun save(name: String, extension: String): Dialog {
        activity.v<TextView>(R.id.saveButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val etName = dialog.v<EditText>(R.id.etName)
        // The suggested name is filled in after the dialog opens, so the test waits for it before
        // overwriting it.
        waitUntil { etName.text.isNotEmpty() }
        etName.setText(name)
        dialog.v<TextView>(R.id.tvExtension).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the item at the extension's index, so the menu
        // must list mp3, wav and ogg in that order.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(listOf("mp3", "wav", "ogg").indexOf(extension)))
        dialog.v<TextView>(R.id.tvConfirm).performClick()
        // Idling runs the confirm's main-thread work; the save itself may still be running, and
        // callers wait for that separately.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /**
     * Delivers each LiveData post from a background thread on the main thread before the posting
     * thread goes on; a post that changes [watched] then waits at the next of [gates], if any.
     */
    private class HeldPosts(val watched: () -> Any?) : TaskExecutor() {
        private val main = Handler(Looper.getMainLooper())
        /**
         * One latch per changing post, used in order; once the queue is empty, posts pass without
         * waiting.
         */
        val gates = ConcurrentLinkedQueue<CountDownLatch>()
        /**
         * Released each time a post stops at a gate, so the test can wait until a loader has
         * reached that point.
         */
        val held = Semaphore(0)
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun isMainThread() = Looper.getMainLooper().isCurrentThread
        override fun postToMainThread(runnable: Runnable) {
            // A post from the main thread runs at once, since no thread needs to be held for it.
            if (isMainThread) return runnable.run()
            val delivered = CountDownLatch(1)
            var changed = false
            // Compares the watched value by identity before and after the post runs, so only a
            // post that sets a new object counts as a change.
            main.post { val before = watched(); runnable.run(); changed = watched() !== before; delivered.countDown() }
            // Blocking the background thread until delivery means the observer sees each posted
            // value before the poster can post or change another.
            delivered.await()
            // A changing post then signals held and waits at its gate, which pauses that loader at
            // this point.
            if (changed) gates.poll()?.let { held.release(); it.await() }
        }
    }

    private fun <T> withHeldPosts(posts: HeldPosts, block: () -> T): T {
        // LiveData.postValue goes through ArchTaskExecutor, so the delegate sees every post.
        // setDelegate(null) in finally restores the default executor even when the block fails.
        ArchTaskExecutor.getInstance().setDelegate(posts)
        try { return block() } finally { ArchTaskExecutor.getInstance().setDelegate(null) }
    }

    /**
     * The view model scope's Job; its children are the coroutines still running in it, and the
     * tests count them to know when loads have ended.
     */
    private fun loadsOf(vm: CutterViewModel) = vm.viewModelScope.coroutineContext[Job]!!

    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("CutterSavedFragment") as DialogFragment

    private fun savedWav(name: String): File {
        save(name, "wav")
        // finished turns true once the background save ends; the returned file is the name plus
        // the wav extension.
        waitUntil { vm.finished.value == true }
        return File(dir, "$name.wav")
    }

    @Test
    fun openingWavDrawsWaveformAndSelects20To80Percent() {
        open(wav("song.wav", 10000))
        // A 10 s file lasts 10,000 ms. The default selection runs from 20% to 80% (2000 to 8000
        // ms), and the remaining text of 6.0 s matches 8000 − 2000 ms.
        assertEquals(10000, vm.getDuration())
        assertEquals(2000, vm.getStartPosition())
        assertEquals(8000, vm.getEndPosition())
        assertTrue(vm.getWaveformLive().value!!.second.any { it > 0 })
        assertEquals("00:06.0", activity.v<TextView>(R.id.remainingText).text)
    }

    @Test
    fun trimSaveKeepsTheSelectionAndTellsTheFilesTab() {
        open(wav("song.wav", 10000))
        selectTwoToFive()
        val out = savedWav("trimmed")
        // 3 s kept × 8000 Hz = 24,000 samples.
        assertEquals(3 * 8000, samples(out).size)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "save_cutter_record_broadcast" })
        val sheet = sheet().requireView()
        assertEquals(app.getString(R.string.cutter_saved), sheet.v<TextView>(R.id.statusText).text)
        // A finished sheet shows the saved status and has no progress background.
        assertNull(sheet.v<View>(R.id.progressView).background)
    }

    @Test
    fun tempoAndPitchAreSaved() {
        open(wav("song.wav", 10000))
        selectTwoToFive()
        // Tempo 50 turns the 3 s selection into 2 s (16,000 samples), which is 1.5 times faster.
        vm.setTempo(50f)
        vm.setPitch(10f)
        val pcm = samples(savedWav("faster"))
        assertEquals(2 * 8000, pcm.size)
        // The 382 Hz sine comes back 2^(10/12) times higher: count its rising zero crossings.
        val rises = (1 until pcm.size).count { pcm[it - 1] < 0 && pcm[it] >= 0 }
        // 382 × 1.78 ≈ 680 Hz gives about 1360 rises in 2 s, with a tolerance of ±40.
        assertEquals(2 * 382 * 1.78, rises.toDouble(), 40.0)
    }

    @Test
    fun cutSaveKeepsTheRest() {
        open(wav("song.wav", 10000))
        activity.v<TextView>(R.id.cutModeButton).performClick()
        selectTwoToFive()
        // Cut mode removes 2–5 s from the 10 s file, which leaves 7 s or 56,000 samples.
        assertEquals(7 * 8000, samples(savedWav("cut")).size)
    }

    @Test
    fun fadeInMakesTheFirstSamplesQuiet() {
        open(wav("song.wav", 10000))
        // The default 2–8 s selection is saved, so output sample 0 is the source at 2 s.
        vm.setFadeInLevel(1000)
        val pcm = samples(savedWav("faded"))
        // The first 80 samples (10 ms) stay below 1000, although the sine peaks at 10,000.
        assertTrue(pcm.take(80).all { abs(it.toInt()) < 1000 })
        // At sample 8000, one second in, the fade is over and the sine's peaks pass 9000 again.
        assertTrue(pcm.slice(8000 until 8080).any { abs(it.toInt()) > 9000 })
    }

    @Test
    fun fadeDialogSetsTheFadeIn() {
        open(wav("song.wav", 10000))
        activity.v<TextView>(R.id.fadeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val labels = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(labels, "Fade in", View.FIND_VIEWS_WITH_TEXT)
        val row = labels[0].parent as android.view.ViewGroup
        // The bar is taken as the sibling right after the "Fade in" label in the same row.
        val bar = row.getChildAt(row.indexOfChild(labels[0]) + 1) as CutterSeekBar
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the bar's horizontal middle set its progress from the touch
            // position.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width / 2f, 1f, 0))
        }
        assertTrue(bar.getProgress() > 0)
        // The view model stores the fade-in as progress × 100; for example, progress 5 gives 500.
        assertEquals(bar.getProgress() * 100, vm.getFadeInLevel())
    }

    @Test
    fun mp3SaveIsEncodedAndCanBeOpenedAgain() {
        open(wav("song.wav", 10000))
        selectTwoToFive()
        save("trimmed", "mp3")
        waitUntil { vm.finished.value == true }
        activity.finish()
        open(File(dir, "trimmed.mp3"))
        // The mp3 must decode to about the 3 s trimmed length, within 300 ms.
        assertEquals(3000.0, vm.getDuration().toDouble(), 300.0)
    }

    @Test
    fun existingNameIsRefused() {
        open(wav("song.wav", 10000))
        // An existing file with the content "x", which must survive the refused save.
        File(dir, "taken.wav").writeText("x")
        val dialog = save("taken", "wav")
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.music_eq_name_already_exists), ShadowToast.getTextOfLatestToast())
        assertEquals("x", File(dir, "taken.wav").readText())
    }

    @Test
    fun suggestedNameSkipsTakenOnes() {
        open(wav("song.wav", 10000))
        // The name suggested for the title "song" with the default mp3 extension is taken, so the
        // next free suggestion gets "(1)".
        File(dir, "Cutter_song.mp3").writeText("x")
        activity.v<TextView>(R.id.saveButton).performClick()
        val etName = ShadowDialog.getLatestDialog().v<EditText>(R.id.etName)
        waitUntil { etName.text.isNotEmpty() }
        assertEquals("Cutter_song(1)", etName.text.toString())
    }

    @Test
    @Config(shadows = [ScanCallsBackShadow::class])
    fun renameInTheSavedSheetMovesTheFileEachTime() {
        // MediaStoreRow under the media authority lets the sheet's media store updates during a
        // rename find a row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreRow())
        open(wav("song.wav", 10000))
        savedWav("first")
        val sheet = sheet().requireView()
        // Renaming twice checks that the second rename starts from the file the first one
        // produced, not from the original name.
        for (name in listOf("second", "third")) {
            sheet.v<TextView>(R.id.renameButton).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.v<EditText>(R.id.etName).setText(name)
            dialog.v<TextView>(R.id.tvConfirm).performClick()
            assertEquals(name, sheet.v<TextView>(R.id.titleText).text)
        }
        assertFalse(File(dir, "first.wav").exists())
        assertFalse(File(dir, "second.wav").exists())
        assertTrue(File(dir, "third.wav").exists())
    }

    @Test
    fun oggSaveFailsWithoutLeavingAFile() {
        open(wav("song.wav", 10000))
        save("sound", "ogg")
        waitUntil { vm.failed.value == true }
        // Idles so the failure's toast and cleanup on the main thread have run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(dir, "sound.ogg").exists())
        assertEquals(app.getString(R.string.cutter_save_failed), ShadowToast.getTextOfLatestToast())
        assertNull(activity.supportFragmentManager.findFragmentByTag("CutterSavedFragment"))
    }

    @Test
    fun cancellingAnUnfinishedSaveDeletesTheFile() {
        open(wav("song.wav", 10000))
        activity.v<TextView>(R.id.saveButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        waitUntil { dialog.v<EditText>(R.id.etName).text.isNotEmpty() }
        // Confirms with the suggested name and default extension, Cutter_song.mp3, and leaves that
        // save running.
        dialog.v<TextView>(R.id.tvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Back on the sheet during the save opens a confirm dialog, and its positive button
        // accepts cancelling.
        sheet().dialog!!.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Gives the background save time to stop and delete its partial file before the main
        // looper is idled.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(dir, "Cutter_song.mp3").exists())
        assertTrue(vm.finished.value != true)
    }

    @Test
    fun playOutsideTheTrimSelectionStartsAtItsStart() {
        open(wav("song.wav", 10000))
        activity.v<TextView>(R.id.playButton).performClick()
        assertTrue(vm.isPlaying())
        // The default selection starts at 2000 ms, and the 500 ms margin allows for time played
        // before the check.
        assertTrue(vm.getCurrentPosition() in 2000..2500)
    }

    @Test
    fun cutModePlaybackSkipsTheSelection() {
        open(wav("song.wav", 10000))
        activity.v<TextView>(R.id.cutModeButton).performClick()
        // Places playback 50 ms before the 2000–8000 ms selection, which cut mode leaves out.
        vm.stopAt(1950)
        Thread.sleep(120)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // About 220 ms later, the position must have jumped past the selection's end at 8000 ms
        // instead of playing into it.
        assertTrue(vm.getCurrentPosition() >= 8000)
    }

    @Test
    fun unreadableFileEndsInTheErrorState() {
        // An AMR header followed by 320 zero bytes; the ready condition waits for the state this
        // test expects when loading ends without sound.
        open(File(dir, "voice.amr").apply { writeBytes("#!AMR\n".toByteArray() + ByteArray(320)) }) {
            vm.getPlaybackStateLive().value?.first == 6
        }
        assertEquals(0, vm.getDuration())
    }

    @Test
    fun waveformOfARecordingUnder90MsLoads() {
        var levels: List<Float>? = null
        kotlinx.coroutines.runBlocking {
            // 50 / 90 is integer division, so the call receives 0; 50 ms at 8 kHz is 400 frames.
            CutterUtils.decodeWaveform(wav("short.wav", 50).path, 50 / 90, object : CutterUtils.WaveformCallback {
                override fun onProgress(progressLevel: Float, waveformData: List<Float>) {}
                override fun onLoaded(waveformData: List<Float>) { levels = waveformData }
            })
        }
        assertTrue(levels!!.isNotEmpty())
    }

    @Test
    fun backAsksBeforeLeaving() {
        open(wav("song.wav", 10000))
        activity.v<TextView>(R.id.backButton).performClick()
        assertFalse(activity.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachWaveformPostKeepsThePointsItWasPostedWith() {
        // Made directly rather than through a screen, so only its own loader posts to its
        // LiveData.
        val vm = CutterViewModel(app)
        // No gates are queued, so HeldPosts only makes each post deliver before the loader goes
        // on.
        withHeldPosts(HeldPosts { vm.getWaveformLive().value }) {
            val seen = mutableListOf<Pair<List<Int>, Int>>()
            // Records each delivered list with its size at delivery time; if a later post changed
            // a list already delivered, its final size would differ from the recorded one.
            vm.getWaveformLive().observeForever { seen += it.second to it.second.size }
            vm.loadFromPath(wav("song.wav", 10000).path)
            waitUntil { loadsOf(vm).children.none() }
            // More than one delivery shows that progress points arrived before the final list.
            assertTrue(seen.size > 1)
            assertEquals(seen.map { it.second }, seen.map { it.first.size })
        }
    }

    @Test
    fun reopeningWhileTheWaveformDecodesDrawsTheNewFile() {
        val first = wav("long.wav", 20000).path
        val second = wav("song.wav", 10000).path
        // Reference result: the second file's waveform, loaded alone with no other load running.
        val alone = CutterViewModel(app).apply { loadFromPath(second) }
        waitUntil { loadsOf(alone).children.none() }
        val vm = CutterViewModel(app)
        val posts = HeldPosts { vm.getWaveformLive().value }
        val firstGate = CountDownLatch(1)
        val secondGate = CountDownLatch(1)
        // The first changing post of each load stops at its own gate, in load order.
        posts.gates += listOf(firstGate, secondGate)
        withHeldPosts(posts) {
            vm.loadFromPath(first)
            // The first file's load has posted its first waveform point and is now paused.
            waitUntil { posts.held.tryAcquire() }
            waitUntil { vm.getPlaybackStateLive().value?.first == 1 }
            vm.loadFromPath(second)
            waitUntil { posts.held.tryAcquire() }
            // The first file's decode is let go while the second one's waits after its first point.
            firstGate.countDown()
            // One child left means the released first load has ended while the second is still
            // paused.
            waitUntil { loadsOf(vm).children.count() == 1 }
            secondGate.countDown()
            waitUntil { loadsOf(vm).children.none() }
            // The final waveform must equal the second file's alone, with nothing mixed in from
            // the first file's later posts.
            assertEquals(alone.getWaveformLive().value, vm.getWaveformLive().value)
        }
    }

    @Test
    fun aWaveformLoadReplacingARunningOneKeepsItsStream() {
        val first = wav("long.wav", 20000).path
        val second = wav("song.wav", 10000).path
        var whole: List<Float>? = null
        var firstLoaded: List<Float>? = null
        var secondLoaded: List<Float>? = null
        val held = Semaphore(0)
        // A callback that signals held and blocks on gate at its first progress call; later calls
        // pass straight through.
        fun heldAtFirstPoint(gate: CountDownLatch, loaded: (List<Float>) -> Unit) = object : CutterUtils.WaveformCallback {
            var waited = false
            override fun onProgress(progressLevel: Float, waveformData: List<Float>) {
                if (!waited) { waited = true; held.release(); gate.await() }
            }
            // Copies the list so later changes to the loader's list cannot alter what the test
            // keeps.
            override fun onLoaded(waveformData: List<Float>) = loaded(waveformData.toList())
        }
        // A latch of 0 never blocks, so this decodes the second file straight through to get the
        // reference waveform.
        kotlinx.coroutines.runBlocking { CutterUtils.decodeWaveform(second, 100, heldAtFirstPoint(CountDownLatch(0)) { whole = it }) }
        val owner = object : LifecycleOwner {
            // The lifecycle is RESUMED so that lifecycleScope runs the loads launched on it.
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val loads = owner.lifecycleScope.coroutineContext[Job]!!
        val firstGate = CountDownLatch(1)
        val secondGate = CountDownLatch(1)
        CutterUtils.loadWaveform(owner, first, 100, heldAtFirstPoint(firstGate) { firstLoaded = it })
        waitUntil { held.tryAcquire() }
        // A second load on the same owner, started while the first is paused, must replace the
        // first.
        CutterUtils.loadWaveform(owner, second, 100, heldAtFirstPoint(secondGate) { secondLoaded = it })
        waitUntil { held.tryAcquire() }
        firstGate.countDown()
        waitUntil { loads.children.count() == 1 }
        secondGate.countDown()
        waitUntil { loads.children.none() }
        // The replaced load never reports loaded, and the second load's result matches the one
        // decoded alone.
        assertNull(firstLoaded)
        assertEquals(whole, secondLoaded)
    }

    @Test
    fun pausingTheSavedFileClearsThePlayButton() {
        open(wav("song.wav", 10000))
        savedWav("kept")
        val sheet = sheet().requireView()
        // The loaded player's first time text is posted 100 ms after the load.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            sheet.v<TextView>(R.id.timeText).text.contains("/")
        }
        val play = sheet.v<View>(R.id.playButton)
        // Play and then pause: the button's selected state must follow the player both ways.
        play.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(play.isSelected)
        play.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(play.isSelected)
    }

    @Test
    fun sharingFromTheAppContextOpensTheChooser() {
        // Called with the application rather than an activity, the chooser must still start.
        CutterUtils.shareAudio(app, 5)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun cancellingTheViewScopeStopsWhatRunsOnIt() {
        val scope = MainScopeHolder()
        val job = scope.launch { delay(60000) }
        // Cancelling the holder must cancel coroutines launched on it, which the 60 s delay would
        // otherwise keep active.
        scope.cancel()
        assertTrue(job.isCancelled)
    }

    @Test
    fun waveformViewGivesItsTextureBackAndDrawsAgainOnANewOne() {
        val frames = AtomicInteger()
        val view = object : CutterTextureView(app) {
            // Counts each frame the view asks to draw; returning true reports the frame as drawn.
            override fun drawContent(canvas: Canvas): Boolean { frames.incrementAndGet(); return true }
        }
        val texture = SurfaceTexture(0)
        view.onSurfaceTextureAvailable(texture, 100, 100)
        waitUntil { frames.get() > 0 }
        // Returning true tells the caller that the view draws nothing more on the destroyed
        // texture.
        assertTrue(view.onSurfaceTextureDestroyed(texture))
        val again = SurfaceTexture(0)
        view.onSurfaceTextureAvailable(again, 100, 100)
        // A new frame after the second texture arrives shows that drawing restarted rather than
        // staying stopped.
        val before = frames.get()
        waitUntil { frames.get() > before }
        view.onSurfaceTextureDestroyed(again)
    }
}
