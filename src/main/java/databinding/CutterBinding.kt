package databinding

import android.view.LayoutInflater
import androidx.core.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenvaro.basscutter.R
import com.fenvaro.basscutter.view.CutterWaveformView

/** View binding of layout/cutter.xml, written by hand (no binding generator in this build). */
class CutterBinding private constructor(val root: View) {
    val titleView: TextView = ViewCompat.requireViewById(root, R.id.titleView)
    val startText: TextView = ViewCompat.requireViewById(root, R.id.startText)
    val endText: TextView = ViewCompat.requireViewById(root, R.id.endText)
    val remainingText: TextView = ViewCompat.requireViewById(root, R.id.remainingText)
    val waveformView: CutterWaveformView = ViewCompat.requireViewById(root, R.id.waveformView)
    val toolbarGift: View = ViewCompat.requireViewById(root, R.id.toolbarGift)
    val adLayout: ViewGroup = ViewCompat.requireViewById(root, R.id.adLayout)
    val trimModeButton: View = ViewCompat.requireViewById(root, R.id.trimModeButton)
    val cutModeButton: View = ViewCompat.requireViewById(root, R.id.cutModeButton)
    val startHandleView: View = ViewCompat.requireViewById(root, R.id.startHandleView)
    val endHandleView: View = ViewCompat.requireViewById(root, R.id.endHandleView)
    val playButton: View = ViewCompat.requireViewById(root, R.id.playButton)
    val backButton: View = ViewCompat.requireViewById(root, R.id.backButton)
    val saveButton: View = ViewCompat.requireViewById(root, R.id.saveButton)
    val seekBackButton: View = ViewCompat.requireViewById(root, R.id.seekBackButton)
    val seekForwardButton: View = ViewCompat.requireViewById(root, R.id.seekForwardButton)
    val fineZoomOutButton: View = ViewCompat.requireViewById(root, R.id.fineZoomOutButton)
    val fineZoomInButton: View = ViewCompat.requireViewById(root, R.id.fineZoomInButton)
    val prevSegmentButton: View = ViewCompat.requireViewById(root, R.id.prevSegmentButton)
    val nextSegmentButton: View = ViewCompat.requireViewById(root, R.id.nextSegmentButton)
    val zoomInButton: View = ViewCompat.requireViewById(root, R.id.zoomInButton)
    val zoomOutButton: View = ViewCompat.requireViewById(root, R.id.zoomOutButton)
    val volumeButton: View = ViewCompat.requireViewById(root, R.id.volumeButton)
    val tempoButton: View = ViewCompat.requireViewById(root, R.id.tempoButton)
    val pitchButton: View = ViewCompat.requireViewById(root, R.id.pitchButton)
    val fadeButton: View = ViewCompat.requireViewById(root, R.id.fadeButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = CutterBinding(inflater.inflate(R.layout.cutter, null, false))
    }
}
