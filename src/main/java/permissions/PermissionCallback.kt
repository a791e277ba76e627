package permissions

/** A PermissionResult set up with onGranted { } and onDenied { code, denied -> }. */
class PermissionCallback : PermissionResult {
    private var granted: ((Int) -> Unit)? = null
    private var denied: ((Int, List<DeniedPermission>) -> Unit)? = null

    fun onGranted(block: (Int) -> Unit) {
        granted = block
    }

    fun onDenied(block: (Int, List<DeniedPermission>) -> Unit) {
        denied = block
    }

    override fun onPermissionGranted(requestCode: Int) {
        granted?.invoke(requestCode)
    }

    override fun onPermissionDenied(requestCode: Int, deniedPermissions: List<DeniedPermission>) {
        denied?.invoke(requestCode, deniedPermissions)
    }
}
