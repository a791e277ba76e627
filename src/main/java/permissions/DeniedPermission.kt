package permissions

class DeniedPermission(private val permission: String, private val shouldShowRationale: Boolean) {
    fun permission() = permission

    /** False after a denial can mean the user chose not to be asked again. */
    fun shouldShowRationale() = shouldShowRationale
}
