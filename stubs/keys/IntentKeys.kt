// Stand-in for the billing library's intent extra keys of the VIP screen.
package keys

object IntentKeys {
    @JvmStatic
    fun typeKey() = "vip_type"

    @JvmStatic
    fun titleKey() = "vip_title"
}
