/*
 * Shows a modal dialog that asks for an output file name and audio extension, then passes the
 * name, full path and extension to a SaveCallback. While being set up, it wires its listeners and
 * starts a coroutine that looks up a free name in Dispatcher.baseDir(), prefixed with type, and
 * puts it in the input field. The confirm button is enabled only while the field is non-empty.
 * Confirming checks for a blank or invalid name and an existing file before calling the callback
 * and dismissing. The extension field is shared by the popup menu, the name lookup and the save
 * path.
 */
package app.cutter.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import audio.cutter.CutterUtils
import com.fenvaro.basscutter.R
import storage.Dispatcher
import databinding.CutterSaveBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CutterSaveDialog(
    private val activity: ComponentActivity,
    private val defTitle: String,
    private val type: String,
    private val callback: SaveCallback
) : Dialog(activity) {

    /**
     * name has no extension; path is baseDir/name.extension.
     */
    fun interface SaveCallback {
        fun onSave(name: String, path: String, extension: String)
    }

    private lateinit var binding: CutterSaveBinding
    /**
     * Changed only by the popup menu, so the suggested name is checked against mp3 unless the menu
     * was used before the lookup ran.
     */
    private var extension = "mp3"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CutterSaveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The back key and outside taps cannot close the dialog; only Cancel or a successful save
        // do, both through the overridden dismiss that hides the keyboard.
        setCancelable(false)
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            val width = activity.resources.displayMetrics.widthPixels

            // On a 1080-pixel-wide screen the dialog is 972 pixels wide.
            setLayout(
                (width * 0.9f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun show() {
        super.show()
        // Placed after super.show() because the binding is created in onCreate, which runs during
        // the first show.
        CutterUtils.requestKeyboardDelayed(binding.etName)
    }

    private fun initEvent() {

        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // An empty field disables confirm and hides the clear icon; whitespace-only text
                // still counts as non-empty here.
                if (TextUtils.isEmpty(s)) {
                    CutterUtils.setClearButton(binding.etName, R.drawable.cutter_ic_clean, false)
                    applyButtonStyle(
                        binding.tvConfirm,
                        false,
                        ContextCompat.getColor(context, R.color.cutter_text_color_off)
                    )
                } else {
                    CutterUtils.setClearButton(binding.etName, R.drawable.cutter_ic_clean, true)
                    applyButtonStyle(
                        binding.tvConfirm,
                        true,
                        ContextCompat.getColor(context, R.color.cutterAccent)
                    )
                }
            }

        })

        // The free name is looked up off the main thread, then shown in the input field.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val name = uniqueFileName(defTitle, 0)

            withContext(Dispatchers.Main) {
                // setText triggers afterTextChanged, which enables the confirm button for the
                // suggested name.
                binding.etName.setText(name)
                binding.etName.setSelection(binding.etName.text.length)
            }
        }

        binding.tvExtension.text = extension

        binding.tvExtension.setOnClickListener {
            showExtensionMenu(it)
        }

        binding.tvCancel.setOnClickListener {
            dismiss()
        }

        binding.tvConfirm.setOnClickListener {
            val fileName = binding.etName.text.toString()

            // Catches text such as "   ", which the watcher left enabled.
            if (fileName.trim().isEmpty()) {
                Toast.makeText(context, R.string.name_can_not_empty, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            if (!CutterUtils.isValidFileName(fileName)) {
                Toast.makeText(
                    context,
                    R.string.photos_printingskus_photobook_buyflow_gift_message_character_unsupported,
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            saveFile(fileName)
        }
    }

    override fun dismiss() {
        CutterUtils.hideKeyboard(binding.etName)
        super.dismiss()
    }

    private fun saveFile(
        fileName: String,
    ) {

        val dir = File(Dispatcher.baseDir())

        if (!dir.exists()) {
            dir.mkdirs()
        }

        val path = "${Dispatcher.baseDir()}/$fileName.$extension"

        // Rechecked here because the user may have edited the suggested name or switched the
        // extension after it was chosen.
        if (fileExists(path)) {
            Toast.makeText(
                context,
                R.string.music_eq_name_already_exists,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The untrimmed text is passed, so surrounding spaces stay part of the name and path.
        callback.onSave(fileName, path, extension)
        dismiss()
    }

    private fun showExtensionMenu(anchor: View) {

        val popup = PopupMenu(activity, anchor)

        popup.menu.add(0, 0, 0, "mp3")
        popup.menu.add(0, 1, 0, "wav")
        popup.menu.add(0, 2, 0, "ogg")

        popup.setOnMenuItemClickListener { item ->

            when (item.itemId) {

                // Each item id matches the one given to menu.add above.
                0 -> extension = "mp3"
                1 -> extension = "wav"
                2 -> extension = "ogg"
            }

            binding.tvExtension.text = extension
            true
        }
        popup.show()
    }

    private fun applyButtonStyle(view: TextView, enable: Boolean, color: Int) {
        view.setTextColor(color)
        view.isEnabled = enable
    }

    private fun fileExists(path: String): Boolean {
        return File(path).exists()
    }

    // Adds an increasing "(n)" suffix until no file with that name exists in the output directory.
    private fun uniqueFileName(name: String, index: Int): String {
        // With type "cut" and name "Song", the tries are "cut_Song", then "cut_Song(1)",
        // "cut_Song(2)" and so on. There is one recursive call per name already taken.
        val fileName = if (index == 0) "${type}_$name" else "${type}_$name($index)"

        val path = "${Dispatcher.baseDir()}/$fileName.$extension"

        return if (fileExists(path)) {
            uniqueFileName(name, index + 1)
        } else fileName
    }
}
