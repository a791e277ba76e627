package databinding

import android.view.LayoutInflater
import androidx.core.view.ViewCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenvaro.basscutter.R

/** View binding of layout/cutter_save.xml, written by hand. */
class CutterSaveBinding private constructor(val root: View) {
    val etName: EditText = ViewCompat.requireViewById(root, R.id.etName)
    val tvExtension: TextView = ViewCompat.requireViewById(root, R.id.tvExtension)
    val tvCancel: TextView = ViewCompat.requireViewById(root, R.id.tvCancel)
    val tvConfirm: TextView = ViewCompat.requireViewById(root, R.id.tvConfirm)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = CutterSaveBinding(inflater.inflate(R.layout.cutter_save, null, false))
    }
}
