package permissions

interface PermissionResult {
    fun onPermissionGranted(requestCode: Int)

    fun onPermissionDenied(requestCode: Int, deniedPermissions: List<DeniedPermission>)
}
