/*
 * A headless fragment runs runtime permission requests for an activity or fragment and reports the
 * outcome through a PermissionResult callback. request finds or attaches the fragment under a
 * fixed tag and stores the callback under its request code. It then calls requestNeeded, which
 * either reports success at once or asks the system. The system answer comes back through
 * onRequestPermissionsResult, which delivers a grant or a list of denied permissions. Each
 * callback is removed from pendingRequests once delivered, and the map is emptied on attach and on
 * destroy.
 */
package cn.fenvaro.soundrecorder.backup.permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import permissions.DeniedPermission
import permissions.PermissionResult

/**
 * <p>Tool class for permission management of the backup module.</p>
 */
class PermissionManager : Fragment() {
    companion object {
        /**
         * activityOrFragment must be an AppCompatActivity or a Fragment; anything else fails the
         * cast with a ClassCastException.
         */
        fun request(activityOrFragment: Any, requestCode: Int, permissionResult: PermissionResult, vararg permissions: String) {
            val fragmentManager = when (activityOrFragment) {
                is AppCompatActivity -> activityOrFragment.supportFragmentManager
                else -> (activityOrFragment as Fragment).childFragmentManager
            }
            (fragmentManager.findFragmentByTag("fragment_permission_manager") as PermissionManager?)?.let {
                // A request that reuses a pending request code replaces the earlier callback, so
                // only the latest one is called.
                it.pendingRequests[requestCode] = permissionResult
                it.requestNeeded(requestCode, *permissions)
            } ?: PermissionManager().also {
                // commitNow attaches the fragment synchronously, so requireActivity in
                // requestNeeded has a host, and onAttach has already cleared the map before the
                // callback is stored below.
                fragmentManager.beginTransaction()
                    .add(it, "fragment_permission_manager")
                    .commitNow()
                it.pendingRequests[requestCode] = permissionResult
                it.requestNeeded(requestCode, *permissions)
            }
        }
    }

    /**
     * Maps each request code to its callback until a grant or denial is delivered.
     */
    private val pendingRequests = mutableMapOf<Int, PermissionResult>()

    private fun requestNeeded(requestCode: Int, vararg permissions: String) {
        // Only permissions not yet granted are asked for. For example, if A is already granted,
        // asking for A and B sends only B to the system, and the result covers only B.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(requireActivity(), it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (permissionsToRequest.isEmpty()) {
            deliverAllGranted(requestCode)
        } else {
            requestPermissions(permissionsToRequest, requestCode)
        }
    }

    private fun deliverResult(requestCode: Int, deniedPermissions: List<DeniedPermission>) {
        // The callback runs before its entry is removed; an unknown request code does nothing.
        pendingRequests[requestCode]?.onPermissionDenied(requestCode, deniedPermissions)
        pendingRequests.remove(requestCode)
    }

    private fun deliverAllGranted(requestCode: Int) {
        pendingRequests[requestCode]?.onPermissionGranted(requestCode)
        pendingRequests.remove(requestCode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Entries stored before this point would be lost, which is why request stores callbacks
        // only after the fragment is attached.
        pendingRequests.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment instance across configuration changes instead of recreating it.
        retainInstance = true
    }

    override fun onDestroy() {
        super.onDestroy()
        pendingRequests.clear()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults goes to the denied branch with an empty list, so the callback
        // still gets an answer.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            deliverAllGranted(requestCode)
        } else {
            val deniedPermissions = mutableListOf<DeniedPermission>()
            // Example: for [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED], only
            // RECORD_AUDIO goes into the list.
            grantResults.forEachIndexed { index, grantResult ->
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    val permission = permissions[index]
                    // Records per permission whether the system would show a rationale, so the
                    // callback can tell the cases apart.
                    val shouldShowRationale = shouldShowRequestPermissionRationale(permission)
                    deniedPermissions.add(DeniedPermission(permission, shouldShowRationale))
                }
            }
            deliverResult(requestCode, deniedPermissions)
        }
    }
}
