package databinding

import android.view.LayoutInflater
import androidx.core.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenvaro.basscutter.R
import com.fenvaro.basscutter.view.CutterProgressView

/** View binding of layout/fragment_cutter_saved.xml, written by hand. */
class FragmentCutterSavedBinding private constructor(val root: View) {
    val backButton: ImageView = ViewCompat.requireViewById(root, R.id.backButton)
    val toolbarGift: View = ViewCompat.requireViewById(root, R.id.toolbarGift)
    val toolbarCreation: View = ViewCompat.requireViewById(root, R.id.toolbarCreation)
    val toolbarHome: View = ViewCompat.requireViewById(root, R.id.toolbarHome)
    val playButton: View = ViewCompat.requireViewById(root, R.id.playButton)
    val ringtoneButton: View = ViewCompat.requireViewById(root, R.id.ringtoneButton)
    val shareButton: View = ViewCompat.requireViewById(root, R.id.shareButton)
    val deleteButton: View = ViewCompat.requireViewById(root, R.id.deleteButton)
    val renameButton: View = ViewCompat.requireViewById(root, R.id.renameButton)
    val openButton: View = ViewCompat.requireViewById(root, R.id.openButton)
    val adLayout: ViewGroup = ViewCompat.requireViewById(root, R.id.adLayout)
    val setAsLayout: ViewGroup = ViewCompat.requireViewById(root, R.id.setAsLayout)
    val titleText: TextView = ViewCompat.requireViewById(root, R.id.titleText)
    val statusText: TextView = ViewCompat.requireViewById(root, R.id.statusText)
    val timeText: TextView = ViewCompat.requireViewById(root, R.id.timeText)
    val progressView: CutterProgressView = ViewCompat.requireViewById(root, R.id.progressView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentCutterSavedBinding(inflater.inflate(R.layout.fragment_cutter_saved, parent, attachToParent))
    }
}
