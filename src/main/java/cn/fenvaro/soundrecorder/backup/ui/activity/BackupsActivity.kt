/*
 * Runs the cloud backup and restore screen for recordings, where a manual backup runs in
 * CloudBackupService and is driven only by intents sent to it. The service reports back through
 * EventBus: CloudBackupStateEvent dims the backup row and CloudBackupProgressEvent moves the
 * shared progressDialog. A broadcast receiver can also mark the dialog complete while the screen
 * is paused. LiveData from the view model turns auto backup off on sign-out, offers a restore when
 * a cloud backup exists, and starts a backup that was asked for before sign-in. EventBus
 * registration starts in onResume and ends in onStop. The receiver stays registered from
 * onInitView to onDestroy. For non-VIP users a bottom banner alternates between two kinds on each
 * visit.
 */
package cn.fenvaro.soundrecorder.backup.ui.activity

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import adlifecycle.AdLifecycle
import adlistener.AdLoadCallback
import admodel.AdInfo
import ads.AdsHelper
import analytics.EventTracker
import dialogs.DialogUtils
import event.CloudBackupProgressEvent
import event.CloudBackupStateEvent
import event.CloudFileListChangedEvent
import manager.CloudBackupManager
import permissions.PermissionCallback
import signin.SignInLauncher
import utils.NetworkUtils
import utils.ToastUtils
import utils.VipUtils
import viewmodel.CloudBackupViewModel

import cn.fenvaro.soundrecorder.R
import cn.fenvaro.soundrecorder.backup.database.AudioBackupDatabaseInfo
import cn.fenvaro.soundrecorder.backup.permission.PermissionManager
import cn.fenvaro.soundrecorder.backup.permission.PermissionSettings
import cn.fenvaro.soundrecorder.backup.service.CloudBackupService
import cn.fenvaro.soundrecorder.backup.ui.dialog.BackupProgressDialog
import cn.fenvaro.soundrecorder.backup.ui.dialog.CloudBackupAudioSelectedDialog
import cn.fenvaro.soundrecorder.databinding.ActivityBackupsBinding
import cn.fenvaro.soundrecorder.dialog.CommonDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BackupsActivity : Hilt_BackupsActivity<ActivityBackupsBinding, CloudBackupViewModel>(),
    View.OnClickListener {

    /**
     * The single progress dialog that the event handlers and the receiver update. A backup, a full
     * restore and a selected restore each replace it with a new dialog.
     */
    private var progressDialog: BackupProgressDialog? = null
    /**
     * Built once for this activity instance and passed to every viewModel.signIn call on the
     * screen.
     */
    private val resultLauncher = SignInLauncher.create(this)
    /**
     * Set when the backup row is tapped while signed out. The next hasCloudBackup emission clears
     * it and starts the backup instead of offering a restore.
     */
    private var backupRequested = false
    /**
     * True only when onInitView asked for the alternate banner. onDestroy reads it to choose which
     * destroy call to make.
     */
    private var alternateBannerShown = false
    /**
     * Kept so onDestroy unregisters the same instance that onInitView registered.
     */
    private var refreshFileListReceiver: RefreshFileListReceiver? = null
    /**
     * True from onPause until the next onResume, including while stopped. Only the receiver reads
     * it.
     */
    private var isPaused = false
    /**
     * Kept so the hasCloudBackup observer can avoid opening the restore prompt over the selection
     * dialog.
     */
    private var audioSelectedDialog: CloudBackupAudioSelectedDialog? = null

    /**
     * Reacts to refresh_file_list_broadcast only when a progress dialog exists and the activity is
     * paused. EventBus is unregistered in onStop, while this receiver stays registered until
     * onDestroy. After the screen stops, this receiver is the path that can still mark the dialog
     * finished.
     */
    private inner class RefreshFileListReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no action is ignored.
            val action = intent.action ?: return
            if (action == "refresh_file_list_broadcast") {
                progressDialog?.also {
                    if (isPaused) {
                        // 100 is full on the 0–100 scale that onNotifyCloudBackupProgress also
                        // feeds to updateProgress.
                        it.updateProgress(100, context.getString(R.string.cloud_restore_notes_completed_tip))
                    }
                }
            }
        }
    }

    /**
     * Does nothing while CloudBackupService is already running, so a repeated tap cannot start a
     * second run. Otherwise it sends the show-notification intent first, then builds the progress
     * dialog. The backup-all intent is sent from inside the dialog's setup block. Each service
     * start picks startForegroundService or startService by API level.
     */
    private fun startCloudBackup() {
        if (!isServiceRunning(CloudBackupService::class.java)) {
            val actionIntent = CloudBackupService.createShowNotificationIntent(this)
            // startForegroundService exists only from API 26 (O). Older versions start the service
            // with startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(actionIntent)
            } else {
                startService(actionIntent)
            }

            // Only this returned dialog is stored in progressDialog, which is the dialog that
            // later progress events update.
            progressDialog = DialogUtils.showWithSetup(BackupProgressDialog.Builder().apply {
                title = getString(R.string.backup_cloud)
            }.build(), this) { dialog ->
                dialog.setPositiveButtonText(getString(R.string.backup_to_background))
                dialog.setPositiveTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                dialog.setPositiveBackground(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray)))
                dialog.setOnPositiveClick {
                    // Sending the backup to the background needs POST_NOTIFICATIONS from Android
                    // 13 so the service notification can be shown. The dialog stays open until the
                    // permission is granted. Once the run has ended the button reads OK and dismisses.
                    if (!isServiceRunning(CloudBackupService::class.java)) {
                        dialog.dismiss()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // 1001 is this request's code. On grant, the show-notification intent is
                        // sent again so the running service can post its notification now that it
                        // is allowed. The dialog is then closed.
                        PermissionManager.request(
                            this@BackupsActivity,
                            1001,
                            PermissionCallback().apply {
                                onGranted {
                                    val serviceIntent = CloudBackupService.createShowNotificationIntent(this@BackupsActivity)
                                    startForegroundService(serviceIntent)
                                    dialog.dismiss()
                                }
                                // Only the first denied permission is checked. When no rationale
                                // should be shown, a prompt offers the app's settings screen. When
                                // a rationale can be shown, nothing happens, and the progress
                                // dialog stays open for another try.
                                onDenied { _, deniedPermissions ->
                                    deniedPermissions.firstOrNull()?.also {
                                        if (!it.shouldShowRationale()) {
                                            CommonDialog(this@BackupsActivity,
                                                false,
                                                true,
                                                getString(R.string.permission_not_granted),
                                                getString(R.string.cloud_backup_enable_notifications_permission),
                                                getString(R.string.ok),
                                                true,
                                                object : CommonDialog.CommonDialogListener {
                                                    override fun onCancel() {

                                                    }

                                                    override fun onConfirm() {
                                                        PermissionSettings.open(this@BackupsActivity)
                                                    }

                                                }).show()
                                        }
                                    }
                                }
                            },
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    } else {
                        // Below Android 13 notifications need no runtime permission, so a running
                        // backup can go to the background straight away.
                        dialog.dismiss()
                    }
                }
                dialog.setNegativeTextColor(ContextCompat.getColor(this, R.color.text_des_color))
                dialog.setNegativeBackground(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.dialog_cancel_press_bg)))
                // Cancelling is sent to the service as an intent. This handler does not dismiss
                // the dialog itself.
                dialog.setOnNegativeClick {
                    val serviceIntent = CloudBackupService.createCancelIntent(this@BackupsActivity)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }
                }
                dialog.setTitleColor(ContextCompat.getColor(this, R.color.text_color))
                dialog.setNegativeBackground(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray)))
                // The backup run itself starts only here, after the dialog's buttons and colours
                // are wired.
                val backupIntent = CloudBackupService.createBackupAllIntent(this)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(backupIntent)
                } else {
                    startService(backupIntent)
                }
            }
        }
    }

    /**
     * Routes the toolbar's navigation icon through the back dispatcher, so it acts like the system
     * back action. The view is unused.
     */
    @Suppress("UnusedParameters")
    private fun onBackNavigationClick(view: View?) {
        this@BackupsActivity.onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Serves as the screen's "is a backup running" test. It scans running services and compares
     * class names. Int.MAX_VALUE places no cap on the list size. Since Android 8 this deprecated
     * call reports only the caller's own services, which is enough to find CloudBackupService.
     */
    @Suppress("DEPRECATION")
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val activityManager =
            getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * The switch is set first and then read back, so the branch always follows isEnable. Enabling
     * stores the flag and starts auto backup in lifecycleScope. Disabling stores false, then in a
     * coroutine clears both the success and failure record tables and posts
     * CloudFileListChangedEvent, so subscribers can reload the file list.
     */
    private fun updateAutoBackup(isEnable: Boolean) {
        binding.cloudAutoBackupSwitch.isChecked = isEnable
        if (binding.cloudAutoBackupSwitch.isChecked) {
            CloudBackupManager.getInstance(application).setAutoBackupEnabled(true)
            lifecycleScope.launch {
                CloudBackupManager.getInstance(application).startAutoBackup()
            }
        } else {
            CloudBackupManager.getInstance(application).setAutoBackupEnabled(false)
            lifecycleScope.launch {
                AudioBackupDatabaseInfo.getInstance(application).getSuccessDao().clearAll()
                AudioBackupDatabaseInfo.getInstance(application).getFailureDao().clearAll()
                EventBus.getDefault().post(CloudFileListChangedEvent())
            }
        }
    }

    /**
     * Layout inflated into ActivityBackupsBinding for this screen.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_backups
    }

    /**
     * Only VIP users see their stored auto-backup setting. For others the switch is off, and a
     * stored true is overwritten with false. The account is loaded last, after the switch state is
     * settled.
     */
    override fun onInitData() {
        super.onInitData()
        if (VipUtils.isVip(this)) {
            binding.cloudAutoBackupSwitch.isChecked =
                CloudBackupManager.getInstance(application).isAutoBackupEnabled()
        } else {
            binding.cloudAutoBackupSwitch.isChecked = false
            if (CloudBackupManager.getInstance(application).isAutoBackupEnabled()) {
                CloudBackupManager.getInstance(application).setAutoBackupEnabled(false)
            }
        }

        viewModel.loadAccount(this)
    }

    /**
     * Wires the LiveData observers and the four row clicks. All observers use this activity as
     * lifecycle owner.
     */
    override fun onInitListener() {
        super.onInitListener()
        // Each sign-out emission disables auto backup, which also empties the backup record
        // tables.
        viewModel.signInState().observe(this) { isSignIn ->
            if (!isSignIn) {
                updateAutoBackup(false)
            }
        }
        // One of three outcomes per emission. If a backup was asked for before sign-in, the flag
        // is cleared and the backup starts whatever the value is. If the value is true and no
        // backup service is running, the restore prompt is shown. Otherwise nothing happens. For
        // example, tapping backup while signed out sets backupRequested, and the first emission
        // after sign-in starts the backup.
        viewModel.hasCloudBackup().observe(this) {
            if (backupRequested) {
                backupRequested = false
                startCloudBackup()
            } else if (it &&
                !isServiceRunning(CloudBackupService::class.java)
            ) {
                // The user is already choosing recordings to restore, so the prompt is skipped.
                if (audioSelectedDialog?.isVisible == true) return@observe
                val dialog = CommonDialog(
                    this,
                    false,
                    true,
                    getString(R.string.restore_notes),
                    getString(R.string.restore_notes_desc),
                    getString(R.string.restore),
                    true,
                    object : CommonDialog.CommonDialogListener {
                        override fun onCancel() {

                        }

                        override fun onConfirm() {
                            // shouldRestoreAll is queried off the main thread. Both branches
                            // switch back to Main because they touch views.
                            lifecycleScope.launch(Dispatchers.IO) {
                                // When shouldRestoreAll is true, everything is restored behind a
                                // progress dialog. When it is false, the user is sent to the
                                // selection dialog instead.
                                if (CloudBackupManager.getInstance(
                                        application
                                    ).shouldRestoreAll()
                                ) withContext(Dispatchers.Main) {
                                    // A fresh restore progress dialog, set up the same way as the
                                    // one for a selected restore in onClick.
                                    val dialog = BackupProgressDialog.Builder().apply {
                                        title = getString(R.string.cloud_restore)
                                    }.build()
                                    DialogUtils.showWithSetup(dialog, this@BackupsActivity) {
                                        it.setTitleColor(
                                            ContextCompat.getColor(
                                                this@BackupsActivity,
                                                R.color.text_color
                                            )
                                        )
                                        it.setNegativeBackground(
                                            ColorStateList.valueOf(
                                                ContextCompat.getColor(
                                                    this@BackupsActivity,
                                                    R.color.gray
                                                )
                                            )
                                        )
                                        it.setNegativeTextColor(
                                            ContextCompat.getColor(
                                                this@BackupsActivity,
                                                R.color.text_des_color
                                            )
                                        )
                                        it.setNegativeBackground(
                                            ColorStateList.valueOf(
                                                ContextCompat.getColor(
                                                    this@BackupsActivity,
                                                    R.color.dialog_cancel_press_bg
                                                )
                                            )
                                        )
                                        // Cancel is routed to the view model, which owns the
                                        // restore.
                                        dialog.setOnNegativeClick {
                                            viewModel.cancelRestore()
                                        }
                                        // The restore starts only after the cancel handler is
                                        // attached.
                                        viewModel.restoreAll()
                                    }
                                    // Stored so that progress events reach this dialog.
                                    progressDialog = dialog
                                } else {
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        // A simulated tap runs onClick for the restore row, so its
                                        // alpha, network and sign-in checks still apply before the
                                        // selection dialog opens.
                                        binding.cloudRestoreLayout.performClick()
                                    }
                                }
                            }
                        }

                    }
                )
                dialog.show()
            }
        }
        // All four rows are handled by onClick, which tells them apart by view id.
        binding.googleAccountLayout.setOnClickListener(this)
        binding.cloudAutoBackupLayout.setOnClickListener(this)
        binding.cloudBackupLayout.setOnClickListener(this)
        binding.cloudRestoreLayout.setOnClickListener(this)
    }

    /**
     * Records the screen visit, registers the refresh receiver, sets up the toolbar, requests a
     * banner for non-VIP users and listens for VIP changes.
     */
    override fun onInitView() {
        super.onInitView()
        EventTracker.track(this, "EnterCloudBackup")
        refreshFileListReceiver = RefreshFileListReceiver()
        val filter = IntentFilter()
        filter.addAction("refresh_file_list_broadcast")
        // From Android 14 an export flag must be passed when registering a receiver for a
        // non-system broadcast. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(
                refreshFileListReceiver,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(refreshFileListReceiver, filter)
        }

        binding.toolbar.also {
            setSupportActionBar(it)
            it.setNavigationOnClickListener { view ->
                onBackNavigationClick(view)
            }
        }

        if (!VipUtils.isVip(this)) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // The visit counter defaults to 0 when absent. Stored 0 means the standard banner is
            // requested and the counter becomes 1. Stored 1 means the counter resets to 0 and the
            // alternate banner is requested.
            var bannerDisplayTime = preferences.getInt("show_banner_number", 0)
            // Alternates between the two banner kinds on successive visits
            alternateBannerShown = if (bannerDisplayTime == 1) {
                preferences.edit().putInt(
                    "show_banner_number", 0
                ).apply()
                AdsHelper.getInstance(application).showAlternateBanner(
                    this,
                    binding.adBottomLayout,
                    callback = object : AdLoadCallback<AdInfo?> {
                        // Shows the placeholder layout, then waits for the next layout pass,
                        // because the banner's height is not measured before it. The listener
                        // removes itself on the first pass so it runs once. If the banner is
                        // taller than 60dp in pixels, the placeholder takes the banner's height.
                        // Otherwise the placeholder keeps its own height.
                        override fun onAdLoaded(result: AdInfo?) {
                            binding.adBottomLayout.also {
                                binding.adBottomEmptyLayout.visibility = View.VISIBLE
                                it.viewTreeObserver.addOnGlobalLayoutListener(object :
                                    OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        if (binding.adBottomLayout.height > TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                60F,
                                                Resources.getSystem().displayMetrics
                                            )
                                        ) {
                                            binding.adBottomEmptyLayout.layoutParams.height =
                                                binding.adBottomLayout.height
                                        }
                                    }
                                })
                            }
                        }

                        // A failed load leaves the placeholder hidden.
                        override fun onAdFailed(errorMsg: String) {

                        }
                    }
                )
                // Only the alternate banner is bound to the activity lifecycle here.
                AdLifecycle.bind(lifecycle, binding.adBottomLayout)
                // Records that onDestroy must call destroyAlternateBanner.
                true
            } else {
                // Prefix increment stores the new value, so 0 is saved as 1.
                preferences.edit().putInt(
                    "show_banner_number", ++bannerDisplayTime
                ).apply()
                AdsHelper.getInstance(application).showBanner(
                    this,
                    binding.adBottomLayout,
                    callback = object : AdLoadCallback<AdInfo?> {
                        // Same placeholder sizing as the alternate banner's callback.
                        override fun onAdLoaded(result: AdInfo?) {
                            binding.adBottomLayout.also {
                                binding.adBottomEmptyLayout.visibility = View.VISIBLE
                                it.viewTreeObserver.addOnGlobalLayoutListener(object :
                                    OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        if (binding.adBottomLayout.height > TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                60F,
                                                Resources.getSystem().displayMetrics
                                            )
                                        ) {
                                            binding.adBottomEmptyLayout.layoutParams.height =
                                                binding.adBottomLayout.height
                                        }
                                    }
                                })
                            }
                        }

                        override fun onAdFailed(errorMsg: String) {

                        }
                    }
                )
                // Records that onDestroy must call destroyBanner.
                false
            }
        } else {
            // VIP users get no banner request, and alternateBannerShown stays false.
            binding.ivVipIcon.visibility = View.GONE
        }

        // Mirrors onInitData at runtime. Gaining VIP hides the ad and icon but keeps the
        // placeholder visible. Losing VIP turns auto backup off and clears its stored flag.
        VipUtils.addVipStateListener(this, object : VipUtils.OnVipStateListener {
            override fun onVipStateChanged(isVip: Boolean) {
                if (isVip) {
                    binding.adBottomLayout.visibility = View.GONE
                    binding.adBottomEmptyLayout.visibility = View.VISIBLE
                    binding.ivVipIcon.visibility = View.GONE
                } else {
                    binding.cloudAutoBackupSwitch.isChecked = false
                    if (CloudBackupManager.getInstance(
                            application
                        ).isAutoBackupEnabled()
                    ) {
                        CloudBackupManager.getInstance(application).setAutoBackupEnabled(false)
                    }
                }
            }
        })
    }

    /**
     * Pairs CloudBackupViewModel with the value 1 for the base activity.
     */
    override fun createViewModelInit(): BaseBackupActivity.ViewModelInit {
        return BaseBackupActivity.ViewModelInit(1, CloudBackupViewModel::class.java)
    }

    /**
     * A null view or an unhandled id does nothing. Every row except auto backup's "turn off" path
     * checks network first.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // When signed in, this shows the current account name in a sign-out prompt, with
            // "error!!!" when the name LiveData holds no value. Confirming signs out and turns
            // auto backup off, which clears the record tables. When not signed in, sign-in starts.
            R.id.google_account_layout -> {
                if (NetworkUtils.isConnected(this)) {
                    if (viewModel.isSignedIn()) {
                        val currentAccount = viewModel.accountName().value
                        CommonDialog(
                            this,
                            false,
                            true,
                            getString(R.string.current_login),
                            currentAccount ?: "error!!!",
                            getString(R.string.loginout),
                            true,
                            object : CommonDialog.CommonDialogListener {
                                override fun onCancel() {

                                }

                                override fun onConfirm() {
                                    viewModel.signOut(this@BackupsActivity)
                                    updateAutoBackup(false)
                                }

                            }).show()
                    } else {
                        viewModel.signIn(resultLauncher)
                    }
                } else {
                    ToastUtils.show(
                        this,
                        R.string.check_network_connect
                    )
                }
            }

            // The switch's current state picks the branch. Turning off asks for confirmation.
            // Turning on needs network, then VIP, then sign-in, and non-VIP users are sent to the
            // VIP page. After sign-in from here, auto backup stays off until the row is tapped
            // again.
            R.id.cloud_auto_backup_layout -> {
                if (binding.cloudAutoBackupSwitch.isChecked) {
                    CommonDialog(this,
                        false,
                        true,
                        getString(R.string.turn_off_automatic_cloud_backup),
                        getString(R.string.turn_off_automatic_cloud_backup_desc),
                        getString(R.string.ok),
                        true,
                        object : CommonDialog.CommonDialogListener {
                            override fun onCancel() {

                            }

                            override fun onConfirm() {
                                updateAutoBackup(false)
                            }

                        }).show()
                } else {
                    if (NetworkUtils.isConnected(this)) {
                        if (VipUtils.isVip(this)) {
                            if (viewModel.isSignedIn()) {
                                updateAutoBackup(true)
                            } else {
                                viewModel.signIn(resultLauncher)
                            }
                        } else {
                            VipUtils.openVipPage(this)
                        }
                    } else {
                        ToastUtils.show(
                            this,
                            R.string.check_network_connect
                        )
                    }
                }
            }

            // Alpha 1f means "not backing up". onNotifyCloudBackupEvent assigns only 1f or 0.4f,
            // so the exact comparison matches. While dimmed, the tap only shows a busy tip.
            R.id.cloud_backup_layout -> {
                if (binding.cloudBackupLayout.alpha == 1f) {
                    if (NetworkUtils.isConnected(this)) {
                        if (viewModel.isSignedIn()) {
                            EventTracker.track(this, "ClickCloudBackup")
                            startCloudBackup()
                        } else {
                            // After sign-in, the hasCloudBackup observer sees this flag and starts
                            // the backup.
                            if (!backupRequested) {
                                backupRequested = true
                            }
                            viewModel.signIn(resultLauncher)
                        }
                    } else {
                        ToastUtils.show(
                            this,
                            R.string.check_network_connect
                        )
                    }
                } else {
                    ToastUtils.show(
                        this,
                        R.string.backuping_tip
                    )
                }
            }

            // The restore row is gated on its own alpha, the same way the backup row is.
            R.id.cloud_restore_layout -> {
                if (binding.cloudRestoreLayout.alpha == 1f) {
                    if (NetworkUtils.isConnected(this)) {
                        if (viewModel.isSignedIn()) {
                            EventTracker.track(this, "ClickCloudRestore")
                            // The selection dialog is kept in audioSelectedDialog. Its listener
                            // receives the chosen list and opens a restore progress dialog. Cancel
                            // goes to the view model, and restore(list) starts after setup.
                            audioSelectedDialog = DialogUtils.show(
                                CloudBackupAudioSelectedDialog.Builder().apply {
                                    setListener { list ->
                                        val dialog = BackupProgressDialog.Builder().apply {
                                            title = getString(R.string.cloud_restore)
                                        }.build()
                                        DialogUtils.showWithSetup(
                                            dialog, this@BackupsActivity
                                        ) {
                                            it.setTitleColor(
                                                ContextCompat.getColor(
                                                    this@BackupsActivity,
                                                    R.color.text_color
                                                )
                                            )
                                            it.setNegativeBackground(
                                                ColorStateList.valueOf(
                                                    ContextCompat.getColor(
                                                        this@BackupsActivity,
                                                        R.color.gray
                                                    )
                                                )
                                            )
                                            it.setNegativeTextColor(
                                                ContextCompat.getColor(
                                                    this@BackupsActivity,
                                                    R.color.text_des_color
                                                )
                                            )
                                            it.setNegativeBackground(
                                                ColorStateList.valueOf(
                                                    ContextCompat.getColor(
                                                        this@BackupsActivity,
                                                        R.color.dialog_cancel_press_bg
                                                    )
                                                )
                                            )
                                            dialog.setOnNegativeClick {
                                                viewModel.cancelRestore()
                                            }
                                            viewModel.restore(list)
                                        }
                                        // Stored so that progress events reach this dialog.
                                        progressDialog = dialog
                                    }
                                }.build(), this@BackupsActivity
                            )
                        } else {
                            viewModel.signIn(resultLauncher)
                        }
                    } else {
                        ToastUtils.show(
                            this,
                            R.string.check_network_connect
                        )
                    }
                } else {
                    ToastUtils.show(
                        this,
                        R.string.backuping_tip
                    )
                }
            }

            else -> {}
        }
    }

    /**
     * Releases the banner and unregisters the refresh receiver. The null check skips unregistering
     * when onInitView never created the receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Destroys the banner kind alternateBannerShown recorded. For VIP users it is false, so the
        // standard destroy runs even though no banner was requested.
        if (alternateBannerShown) {
            AdsHelper.getInstance(application).destroyAlternateBanner(binding.adBottomLayout)
            binding.adBottomLayout.removeAllViews()
        } else {
            AdsHelper.getInstance(application).destroyBanner(binding.adBottomLayout)
            binding.adBottomLayout.removeAllViews()
        }
        refreshFileListReceiver?.also {
            unregisterReceiver(it)
        }
    }

    /**
     * Dims the backup row to 0.4 while a backup runs and restores it to 1 afterwards. onClick
     * reads this alpha as the busy flag. Delivery happens on the main thread because views are
     * touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotifyCloudBackupEvent(event: CloudBackupStateEvent) {
        if (event.isBackingUp()) {
            binding.cloudBackupLayout.alpha = 0.4f
        } else {
            binding.cloudBackupLayout.alpha = 1f
        }
    }

    /**
     * progress() is scaled by 100 and truncated, so 0.456 becomes 45. Updates are skipped unless
     * the dialog is added and visible, so dismissed dialogs ignore late events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotifyCloudBackupProgress(event: CloudBackupProgressEvent) {
        progressDialog?.also {
            if (it.isAdded && it.isVisible) {
                it.updateProgress((event.progress() * 100).toInt(), event.message())
            }
        }
    }

    /**
     * Lets the receiver know that progress may no longer arrive through EventBus.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * onResume can run again after only onPause, while still registered. The check avoids
     * registering twice, which EventBus rejects. State events posted while the activity was
     * stopped never reached it, so a running service is reported directly to dim the backup row.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (isServiceRunning(CloudBackupService::class.java)) {
            onNotifyCloudBackupEvent(CloudBackupStateEvent(true))
        }
    }

    /**
     * Pairs with the registration in onResume. Until the next resume, only the broadcast receiver
     * sees backup updates.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
