/*
 * Empties the view's text when its end drawable is tapped, then refocuses it and asks for the
 * keyboard; start-drawable taps do nothing.
 */
package audio.cutter

import android.text.TextUtils
import android.widget.TextView

class ClearTextClickListener(private val textView: TextView) : CutterUtils.DrawableClickListener {
    override fun onEndClick() {
        if (!TextUtils.isEmpty(textView.text.toString())) {
            textView.text = ""
            CutterUtils.requestKeyboard(textView)
        }
    }
    override fun onStartClick() {}
}
