package app.cutter.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import audio.cutter.CutterUtils
import com.fenvaro.basscutter.R
import databinding.CutterSaveBinding
import java.io.File

/** Renames a saved file in its folder, keeping its extension, and its media store entry. */
class RenameDialog(
    activity: Activity,
    private val id: Long,
    private val title: String,
    private val path: String,
    private val codec: String,
    private val callback: RenameCallback
) : Dialog(activity) {

    fun interface RenameCallback {
        fun onRenamed(newName: String, newPath: String)
    }

    private lateinit var binding: CutterSaveBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CutterSaveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.etName.setText(title)
        binding.tvExtension.text = codec
        binding.tvCancel.setOnClickListener { dismiss() }
        binding.tvConfirm.setOnClickListener { rename(binding.etName.text.toString()) }
    }

    private fun rename(name: String) {
        val newPath = "${File(path).parent}/$name.$codec"
        val message = when {
            name.trim().isEmpty() -> R.string.name_can_not_empty
            !CutterUtils.isValidFileName(name) -> R.string.photos_printingskus_photobook_buyflow_gift_message_character_unsupported
            File(newPath).exists() -> R.string.music_eq_name_already_exists
            !CutterUtils.renameAudioFile(context, id, path, newPath, name, "$name.$codec") -> R.string.fail_to_rename
            else -> {
                callback.onRenamed(name, newPath)
                dismiss()
                return
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
