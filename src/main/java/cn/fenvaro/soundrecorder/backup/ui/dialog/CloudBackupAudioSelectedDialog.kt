/*
 * Shows a dialog for browsing a cloud drive through AppDatabase and picking audio backup
 * directories to restore. On start, loadRootDirectory fetches the root on an IO coroutine. Its
 * directory callback adds a segment to the breadcrumb row and stores it as current, then loadFiles
 * fills the file list. Tapping a plain directory row goes one level down through updatePath and
 * switchDirectory, and tapping a breadcrumb segment trims the path back to it first. The rows,
 * select-all and the confirm button all read and change the shared selectedFiles list, and the
 * confirm button hands a copy of it to the Builder's listener.
 */
package cn.fenvaro.soundrecorder.backup.ui.dialog

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat.getColor
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cloud.AppDatabase
import cn.fenvaro.soundrecorder.R
import cn.fenvaro.soundrecorder.databinding.DialogCloudBackupAudioSelectedBinding
import cn.fenvaro.soundrecorder.databinding.ItemCloudDirectionPathBinding
import cn.fenvaro.soundrecorder.databinding.ItemCloudRestoreFileBinding
import cn.fenvaro.soundrecorder.databinding.ItemCloudRestoreFileEmptyBinding
import com.drake.brv.BindingAdapter
import com.drake.brv.annotaion.AnimationType
import com.drake.brv.utils.bindingAdapter
import com.drake.brv.utils.linear
import com.drake.brv.utils.setup
import com.fenvaro.tools.dialog.BaseMenuDialogFragment
import drive.DriveFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Builder only carries the result listener. With the default Builder there is no listener, so
 * the confirm button just dismisses the dialog.
 */
class CloudBackupAudioSelectedDialog(private val builder: Builder = Builder()) :
    BaseMenuDialogFragment() {

    override fun getLayoutId() = R.layout.dialog_cloud_backup_audio_selected

    /**
     * Holds the audio backup directory rows the user has chosen. It is changed through contains,
     * add and remove, so it relies on how DriveFile defines equality. It is emptied on every
     * reload, on every directory change and on dismiss.
     */
    private val selectedFiles = ArrayList<DriveFile>()
    /**
     * Holds the list last given to showFiles. Select-all filters it for candidates and rebuilds
     * the visible list from it.
     */
    private val allFiles = ArrayList<DriveFile>()
    /**
     * Each of the three jobs below is cancelled before it is launched again and again in
     * onDismiss. filesJob belongs to loadFiles, restoreJob to switchDirectory and directoryJob to
     * loadRootDirectory.
     */
    private var filesJob: Job? = null
    private var restoreJob: Job? = null
    private var directoryJob: Job? = null
    private var selectAll = false
    /**
     * Stays null until initView binds contentView. Every view access goes through safe calls, so
     * work that finishes before that point changes nothing on screen.
     */
    private var binding: DialogCloudBackupAudioSelectedBinding? = null

    override fun initData() {
        super.initData()
        loadRootDirectory()
    }

    override fun initListener() {
        super.initListener()
        // The title works as a refresh button: showFiles sets it to the refresh text. A tap
        // empties the list, shows the spinner and blanks the title until the reload finishes.
        setOnTitleClick {
            binding?.fileList?.let { it.bindingAdapter?.models = ArrayList() }
            binding?.loadingView?.visibility = View.VISIBLE
            setTitle("")
            loadFiles()
        }
        setOnPositiveClick {
            // Nothing happens while the selection is empty. A new list is passed because onDismiss
            // clears selectedFiles right after this.
            if (selectedFiles.isNotEmpty()) {
                builder.getListener()?.invoke(ArrayList<DriveFile>().apply { addAll(selectedFiles) })
                dismiss()
            }
        }
    }

    override fun initView() {
        super.initView()
        // Back press and outside taps cannot close the dialog, so it closes only through its own
        // buttons.
        isCancelable = false
        requireDialog().setCanceledOnTouchOutside(false)

        val view = contentView
        if (view != null) {
            binding = DialogCloudBackupAudioSelectedBinding.bind(view)
        }

        setTitle("")
        context?.let {
            setTitleColor(getColor(it, R.color.colorAccent))
            setTitleTint(ColorStateList.valueOf(getColor(it, R.color.gray)))
        }
        setPositiveButtonText(getString(R.string.restore))
        // The selection starts empty, so this sets the faded confirm colour.
        updateConfirmButton()
        context?.let {
            setNegativeTextColor(getColor(it, R.color.text_des_color))
            setNegativeBackground(
                ColorStateList.valueOf(
                    getColor(
                        it,
                        R.color.dialog_cancel_press_bg
                    )
                )
            )
        }

        // 全选按钮设置点击人监听
        binding?.selectAllButton?.setOnClickListener {
            onSelectAllClick(it)
        }

        // Breadcrumb row. Its segments are the adapter's footers, added by updatePath and trimmed
        // by onItemClick.
        binding?.directoryList?.linear(RecyclerView.HORIZONTAL)?.setup {
            setAnimation(AnimationType.ALPHA)
            addType<DriveFile>(R.layout.item_cloud_direction_path)
            onBind {
                val model = getModel<DriveFile>()
                val itemBinding: ItemCloudDirectionPathBinding = getBinding()
                itemBinding.pathText.text = model.name

                // The segment whose name equals the stored current directory's name is drawn in
                // the accent colour. The match is by name only, so two segments with the same name
                // would both be highlighted.
                itemBinding.pathText.setTextColor(
                    if (model.name == AppDatabase.getInstance(requireActivity().application).getCurrentDirectory()?.name) requireContext().resources.getColor(
                        R.color.colorAccent
                    ) else requireContext().resources.getColor(
                        R.color.text_color
                    )
                )

                // Separator segments get no click listener, so one that a recycled holder kept from
                // a directory segment is removed. Only real directories in the path can be
                // navigated to.
                if (itemBinding.pathText.text != "/") {
                    itemBinding.pathContainer.setOnClickListener {
                        onItemClick(model, this@CloudBackupAudioSelectedDialog, this@setup, it)
                    }
                } else {
                    itemBinding.pathContainer.setOnClickListener(null)
                }
            }
        }

        // Int models show the no-data text and String models show an error; both use the empty
        // layout. DriveFile models are file and directory rows.
        binding?.fileList?.linear()?.setup {
            setAnimation(AnimationType.ALPHA)
            addType<Int>(R.layout.item_cloud_restore_file_empty)
            addType<String>(R.layout.item_cloud_restore_file_empty)
            addType<DriveFile>(R.layout.item_cloud_restore_file)
            onBind {
                // Each block below runs only when this holder has its own layout, because the
                // binding of the other layout comes back null.
                val itemBinding = getBindingOrNull<ItemCloudRestoreFileBinding>()

                itemBinding?.let {
                    val model = getModel<DriveFile>()
                    itemBinding.iconView.setImageResource(

                        if (model.isDirectory) {
                            model.description?.let {
                                if(it.contains("Note Backup Directory")) {
                                    R.drawable.ic_cloud_drive_directory_note
                                }else {
                                    R.drawable.ic_cloud_drive_directory
                                }
                            }?: R.drawable.ic_cloud_drive_directory

                        } else R.drawable.ic_cloud_drive_file
                    )

                    itemBinding.nameText.text = model.name

                    // Only audio backup directories get a checkbox. The same description test is
                    // used by select-all, showFiles and onViewClick.
                    model.description?.let {
                        if (model.isDirectory && it.contains("Audio Backup Directory"))
                            itemBinding.checkBox.visibility =
                                View.VISIBLE
                        else itemBinding.checkBox.visibility =
                            View.GONE
                    }?: let {
                        itemBinding.checkBox.visibility =
                            View.GONE
                    }

                    // Holders are recycled, so each branch sets the background, text colour and
                    // checkbox. That way no row keeps the look of a previously bound row.
                    if (selectedFiles.contains(model)) {
                        itemBinding.cardView.setCardBackgroundColor(
                            getColor(
                                requireContext(),
                                R.color.dialog_operate_menu_positive_button_bg
                            )
                        )
                        itemBinding.nameText.setTextColor(
                            getColor(
                                requireContext(),
                                R.color.colorAccent
                            )
                        )

                        itemBinding.checkBox.isChecked = true
                    } else {
                        itemBinding.cardView.setCardBackgroundColor(Color.TRANSPARENT)
                        itemBinding.nameText.setTextColor(
                            getColor(
                                requireContext(),
                                R.color.text_color
                            )
                        )
                        itemBinding.checkBox.isChecked = false
                    }

                    itemBinding.cardView.setOnClickListener {
                        onViewClick(model, this@CloudBackupAudioSelectedDialog, itemBinding, it)
                    }
                }

                val emptyBinding = getBindingOrNull<ItemCloudRestoreFileEmptyBinding>()
                emptyBinding?.let {
                    // Placeholder added by showFiles as listOf(0) when a listing is null or empty.
                    if (getModelOrNull<Int>() != null) {
                        emptyBinding.emptyText.text = getString(R.string.no_file_data)
                    }

                    // Message added by showError, shown in red.
                    if (getModelOrNull<String>() != null) {
                        emptyBinding.emptyText.setTextColor(Color.RED)
                        emptyBinding.emptyText.text = getModel<String>()
                    }
                }
            }
        }
    }

    private fun loadRootDirectory() {
        // A new root load replaces any that is still running.
        directoryJob?.cancel()
        // Runs on IO. The directory callback posts to Main because updatePath touches views, and
        // the path is shown before the directory is stored as current. Each post is a child of the
        // job, so cancelling the job also drops what it has not shown yet.
        directoryJob = lifecycleScope.launch(Dispatchers.IO) {
            // The database object is reached through the activity's application, so this needs the
            // fragment to be attached.
            val appDatabase = AppDatabase.getInstance(requireActivity().application)
            val files = try {
                appDatabase.getRootFiles { directory ->
                    launch(Dispatchers.Main) {
                        Log.d("CloudBackupAudioSelectedDialog", "directory: ${directory.name}")
                        updatePath(directory)
                        appDatabase.setCurrentDirectory(directory)
                    }
                }
            }  catch (e: CancellationException) {
                launch(Dispatchers.Main) {
                    binding?.loadingView?.visibility = View.GONE
                    showError(e.message.toString())
                }
                // Returning here skips loadFiles, so a failed root load leaves the list with only
                // the error row.
                return@launch
            }
            // The Main posts made by the directory callback are not joined. This one-second pause
            // is all that separates them from the loadFiles call below.
            delay(1000)

            Log.d("CloudBackupAudioSelectedDialog", "currentRestoreDirectory---111: ${appDatabase.getCurrentDirectory()}---files: $files")

            loadFiles()
        }
    }

    /**
     * Appends a breadcrumb segment and adds a "/" separator first when segments already exist. For
     * example, with footers [root] (count 1), segment 0 is rebound, a separator built with "0" is
     * added, and then the directory goes in, giving [root, /, music]. A second call rebinds index
     * 2 and builds its separator with "2".
     */
    private fun updatePath(directory: DriveFile?) {
        val adapter = binding?.directoryList?.let {
            it.bindingAdapter
        }
        adapter?.let {
            if (adapter.footerCount > 0) {
                // Rebinds the previous last segment so its colour can follow the change of current
                // directory.
                adapter.notifyItemChanged(adapter.footerCount - 1)
            }

            if (adapter.footerCount != 0) {
                adapter.addFooter(
                    DriveFile(
                        "${adapter.footerCount - 1}",
                        "/",
                        "",
                        isDirectory = false,
                    )
                )
            }

            adapter.addFooter(directory)

            binding?.directoryList?.let {
                // Scrolls to the newest segment so the deepest path stays in view.
                val itemCount = it.adapter?.itemCount ?: 0
                if (itemCount > 0) {
                    it.smoothScrollToPosition(itemCount - 1)
                }
            }
        }
    }

    private fun onSelectAllClick(view: View) {
        // Toggles by count. Unless every audio backup directory (the rows with a checkbox) is
        // already selected, all of them are selected.
        val backups = allFiles.filter { it.isDirectory && it.description?.contains("Audio Backup Directory") == true }
        // Only rows with a checkbox can be selected, so equal sizes mean all of them are chosen.
        // With 3 backups and 1 selected, this selects all 3; with 3 of 3 selected, the next tap
        // clears the selection.
        if (selectedFiles.size != backups.size) {
            selectedFiles.clear()
            selectedFiles.addAll(backups)
            selectAll = true
        } else {
            selectedFiles.clear()
            selectAll = false
        }

        // The list is rebuilt from allFiles so every row is bound again with its new selected
        // state.
        binding?.fileList?.let { it.bindingAdapter }?.models =
            ArrayList<DriveFile>()

        binding?.fileList?.let { it.bindingAdapter }
            ?.addModels(allFiles)

        updateConfirmButton()
    }


    private fun loadFiles() {
        filesJob?.cancel()
        filesJob = lifecycleScope.launch(Dispatchers.IO) {
            // Any reload or directory change drops the current selection, on the main thread that
            // reads and changes it.
            withContext(Dispatchers.Main) { selectedFiles.clear() }
            try {
                val appDatabase = AppDatabase.getInstance(requireActivity().application)
                // The result goes to showFiles on Main, which appends it. The callers that trigger
                // a reload empty the list before this point.
                val files: List<DriveFile>? = appDatabase.getCurrentFiles()
                launch(Dispatchers.Main) {
                    showFiles(files)
                }
            }  catch (e: CancellationException) {
                launch(Dispatchers.Main) {
                    binding?.loadingView?.visibility = View.GONE
                    showError(e.message.toString())
                }
                return@launch
            }
        }
    }

    /**
     * Loads the children of driveFile and appends them to the list. The callers empty the list,
     * show the spinner and set the current directory before calling.
     */
    private fun switchDirectory(driveFile: DriveFile) {
        restoreJob?.cancel()
        restoreJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val appDatabase = AppDatabase.getInstance(requireActivity().application)
                val directories = appDatabase.getFiles(driveFile)
                launch(Dispatchers.Main) {
                    showFiles(directories)
                }
            }  catch (e: CancellationException) {
                launch(Dispatchers.Main) {
                    binding?.loadingView?.visibility = View.GONE
                    showError(e.message.toString())
                }
                return@launch
            }
        }

    }


    private fun showFiles(files: List<DriveFile>?) {
        // A null or empty listing becomes a single Int placeholder row.
        if (files.isNullOrEmpty()) {
            binding?.fileList?.let {
                it.bindingAdapter
            }?.addModels(listOf(0))
        } else {
            binding?.fileList?.let {
                it.bindingAdapter
            }?.addModels(files)
        }

        binding?.loadingView?.visibility = View.GONE

        // The title turns back into the refresh text only once a listing is shown.
        setTitle(getString(R.string.refresh))
        // allFiles is replaced, not merged, so select-all only ever sees the directory shown last.
        if (allFiles.isNotEmpty()) {
            allFiles.clear()
        }
        files?.let { allFiles.addAll(it) }



        // Select-all shows only when the listing holds at least one audio backup directory.
        // INVISIBLE keeps its layout space.
        if(files?.any{ it.isDirectory && it.description?.contains("Audio Backup Directory") == true} == true) {
            binding?.selectAllButton?.visibility = View.VISIBLE
        }else {
            binding?.selectAllButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * Appends the message as a String row, which the list draws in red with the empty layout.
     */
    private fun showError(errorMsg: String) {
        binding?.fileList?.let {
            it.bindingAdapter
        }?.addModels(listOf(errorMsg))
    }

    /**
     * Handles a tap on a breadcrumb segment. It trims the path to that segment, makes it current
     * and loads its contents.
     */
    private fun onItemClick(itemModel: DriveFile,dialog: CloudBackupAudioSelectedDialog, adapter: BindingAdapter, view: View) {

        // Tapping the segment that is already current does nothing.
        if (itemModel.name == AppDatabase.getInstance(dialog.requireActivity().application).getCurrentDirectory()?.name) {
            return
        }

        // While the spinner shows, a root load or refresh may still be running. Cancelling it
        // keeps its late result from being appended after the switch, and switchDirectory cancels
        // its own job itself.
        dialog.binding?.loadingView?.let {
            if(it.visibility == View.VISIBLE) {
                dialog.filesJob?.cancel()
                dialog.directoryJob?.cancel()
            }
        }

        dialog.selectedFiles.clear()
        dialog.updateConfirmButton()

        val indexOf = adapter.footers.indexOf(itemModel)
        val footers =
            adapter.footers

        val directoryName = itemModel.name

        Log.d(
            "CloudBackupAudioSelectedDialog",
            "footers -> $footers, directoryName -> $directoryName, indexOf -> $indexOf"
        )

        // Drop every path segment after the clicked one
        for (i in adapter.footerCount - 1 downTo indexOf + 1) {
            adapter.removeFooterAt(i)
        }


        val appDatabase = AppDatabase.getInstance(dialog.requireActivity().application)
        appDatabase.setCurrentDirectory(itemModel)
        // Rebinds the tapped segment so it takes the accent colour as the new current directory.
        adapter.notifyItemChanged(indexOf)

        dialog.binding?.fileList?.let {
            it.bindingAdapter
        }?.models = ArrayList<DriveFile>()

        dialog.binding?.loadingView?.visibility = View.VISIBLE
        dialog.setTitle("")
        dialog.switchDirectory(itemModel)
    }


    /**
     * Handles a tap on a file-list row. Audio backup directories toggle their selection in place,
     * other directories are opened, and files are ignored.
     */
    private fun onViewClick(
        itemModel: DriveFile,
        dialog: CloudBackupAudioSelectedDialog,
        itemBinding: ItemCloudRestoreFileBinding,
        view: View,
    ) {
        if (itemModel.isDirectory == true && itemModel.description?.contains("Audio Backup Directory") == true) {
            if (dialog.selectedFiles.contains(itemModel)) {
                dialog.selectedFiles.remove(itemModel)
            } else {
                dialog.selectedFiles.add(itemModel)
            }
            // The row is repainted directly rather than through the adapter. Its look matches what
            // onBind would draw for the same selection state.
            if (dialog.selectedFiles.contains(itemModel)) {
                itemBinding.cardView.setCardBackgroundColor(
                    getColor(
                        dialog.requireContext(),
                        R.color.dialog_operate_menu_positive_button_bg
                    )
                )
                itemBinding.nameText.setTextColor(
                    getColor(
                        dialog.requireContext(),
                        R.color.colorAccent
                    )
                )

                itemBinding.checkBox.isChecked = true
            } else {
                itemBinding.cardView.setCardBackgroundColor(Color.TRANSPARENT)
                itemBinding.nameText.setTextColor(getColor(dialog.requireContext(), R.color.text_color))
                itemBinding.checkBox.isChecked = false
            }

            dialog.updateConfirmButton()
            return
        }

        // Opening a directory drops the selection, because selected rows belong to the listing
        // being left.
        if (itemModel.isDirectory == true) {
            dialog.selectedFiles.clear()
            dialog.updateConfirmButton()

            val appDatabase = AppDatabase.getInstance(dialog.requireActivity().application)
            appDatabase.setCurrentDirectory(itemModel)

            // The new current directory is stored before updatePath, so the breadcrumb colouring
            // sees it when the new segment is bound.
            dialog.updatePath(itemModel)

            dialog.binding?.fileList?.let {
                it.bindingAdapter
            }?.models = ArrayList<DriveFile>()

            dialog.binding?.loadingView?.visibility = View.VISIBLE
            dialog.setTitle("")
            dialog.switchDirectory(itemModel)
        }
    }

    /**
     * The confirm button is solid blue when something is selected and translucent blue otherwise.
     * It does nothing when the fragment has no context.
     */
    private fun updateConfirmButton() {
        context?.let {
            if (selectedFiles.isNotEmpty()) {
                setPositiveBackground(ColorStateList.valueOf(
                    getColor(
                        it,
                        R.color.category_btn_blue_color
                    )
                ))
            } else {
                setPositiveBackground(ColorStateList.valueOf(
                    getColor(
                        it,
                        R.color.category_btn_translucent_blue_color
                    )
                ))
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        selectedFiles.clear()
        // Cancels all three jobs so no coroutine posts to the dialog's views after it closes.
        directoryJob?.cancel()
        restoreJob?.cancel()
        filesJob?.cancel()
    }

    /**
     * Creates the dialog and holds the callback that receives the chosen directories.
     */
    class Builder {
        private var listener: ((List<DriveFile>) -> Unit)? = null

        fun build() = CloudBackupAudioSelectedDialog(this)
        fun getListener() = listener
        fun setListener(listener: ((List<DriveFile>) -> Unit)?) {
            this.listener = listener
        }
    }
}
