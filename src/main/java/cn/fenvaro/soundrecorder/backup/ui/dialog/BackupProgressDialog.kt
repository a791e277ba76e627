/*
 * Non-cancelable dialog that shows backup or restore progress as a bar, a percentage and a
 * scrolling list of status lines. initView binds the content view and applies the builder's title.
 * It also starts the bar indeterminate at 0% and sets up a RecyclerView with one String row type.
 * Callers then push updates through updateProgress. Each non-empty description is appended to the
 * list, the bar and percentage follow the progress value, and certain description strings or
 * progress values reduce the buttons to a single OK.
 */
package cn.fenvaro.soundrecorder.backup.ui.dialog

import android.view.View
import cn.fenvaro.soundrecorder.R
import cn.fenvaro.soundrecorder.databinding.DialogBackupProgressBinding
import cn.fenvaro.soundrecorder.databinding.ItemBackupDescriptionBinding
import com.fenvaro.tools.dialog.BaseMenuDialogFragment
import com.drake.brv.annotaion.AnimationType
import com.drake.brv.utils.bindingAdapter
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup

class BackupProgressDialog(
    private val builder: Builder = Builder(),
) : BaseMenuDialogFragment() {
    private val layoutId = R.layout.dialog_backup_progress
    /**
     * Null until initView binds the content view; while null, updateProgress skips every view
     * change and touches only the buttons.
     */
    private var binding: DialogBackupProgressBinding? = null

    override fun getLayoutId() = layoutId

    override fun initView() {
        super.initView()
        // Back presses and outside touches do not dismiss the dialog.
        isCancelable = false
        requireDialog().setCanceledOnTouchOutside(false)
        // Cleared here; updateProgress sets it to OK once an end state is reported.
        setPositiveButtonText("")
        getContentView()?.let {
            binding = DialogBackupProgressBinding.bind(it)
        }
        binding?.apply {
            builder.title?.let {
                tvProgressTitle?.text = builder.title
            }
            progressIndicator?.isIndeterminate = true
            tvProgressText?.text = "0%"
            recyclerView?.linear()?.setup {
                setAnimation(AnimationType.ALPHA)
                addType<String>(R.layout.item_backup_description)
                onBind {
                    val description = getModel<String>()
                    val binding = getBinding<ItemBackupDescriptionBinding>()
                    binding.tvDescription.text = description
                }
            }
        }
    }

    /**
     * Progress codes: 0 means indeterminate with the percentage hidden, positive values set the
     * bar, -100 hides the bar and percentage and shows OK, and other negatives set the bar to 0.
     * Descriptions are matched against the exact string resources below.
     */
    fun updateProgress(
        progress: Int,
        description: String,
    ) {
        when {
            // The canceling message clears the text of all three buttons.
            description == getString(R.string.canceling_wait) -> {
                setNegativeButtonText("")
                setNeutralButtonText("")
                setPositiveButtonText("")
            }
            // These end-state messages win over progress; for example, backup_failure_tip at
            // progress 40 still shows OK.
            description == getString(R.string.cloud_restore_notes_check_reselect_tip) ||
                    description == getString(R.string.backup_failure_tip) ||
                    description == getString(R.string.backup_cancel) ||
                    description == getString(R.string.restore_cancel) ||
                    description == getString(R.string.cloud_restore_notes_error_reselect_tip) ||
                    description == getString(R.string.cloud_restore_notes_completed_tip)
                -> {
                setNegativeButtonText("")
                setNeutralButtonText("")
                setPositiveButtonText(getString(R.string.ok))
            }
            // Reached only if the description matched neither message branch above.
            progress == 100 -> { // 完毕，正常(成功)退出
                setNegativeButtonText("")
                setNeutralButtonText("")
                setPositiveButtonText(getString(R.string.ok))
            }
        }
        binding?.progressIndicator?.apply {
            if (progress == -100) {
                isIndeterminate = false
                visibility = View.GONE
                setNegativeButtonText("")
                setNeutralButtonText("")
                setPositiveButtonText(getString(R.string.ok))
            } else {
                // Example: 0 gives an indeterminate bar, 45 a determinate bar at 45, and -5 a
                // determinate bar at 0.
                isIndeterminate = progress == 0
                when {
                    progress > 0 -> setProgress(progress)
                    progress < 0 -> setProgress(0)
                }
            }
        }
        binding?.tvProgressText?.apply {
            if (progress == -100) {
                visibility = View.GONE
            } else {
                visibility =
                    if (progress == 0) View.GONE else View.VISIBLE
                // Read back from the indicator instead of progress, so -5 shows "0%".
                text =
                    "${binding?.progressIndicator?.progress ?: 0}%"
            }
        }
        // Empty descriptions update only the bar and buttons; each non-empty one appends a row,
        // repeats included.
        if (description.isNotEmpty()) {
            binding?.recyclerView?.apply {
                visibility = View.VISIBLE
                bindingAdapter.addModels(listOf(description))
                adapter?.apply {
                    // Scrolls to the row just appended.
                    if (itemCount > 0)
                        smoothScrollToPosition(itemCount - 1)
                }
            }
        }
    }

    /**
     * The dialog keeps this builder and reads title in initView, so set title before the dialog
     * is shown.
     */
    class Builder {
        var title: String? = null
        fun build() = BackupProgressDialog(this)
    }

}
