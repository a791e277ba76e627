// Stand-in for the maker's drive sign-in: no UI; signing in stores a local account name in the
// app's preferences, signing out removes it.
package signin

import android.content.Context
import androidx.activity.ComponentActivity

class SignInLauncher private constructor(private val context: Context) {

    fun launch(onResult: (String?) -> Unit) {
        prefs(context).edit().putString(KEY, ACCOUNT).apply()
        onResult(ACCOUNT)
    }

    companion object {
        private const val KEY = "account"
        private const val ACCOUNT = "local@device"

        fun create(activity: ComponentActivity) = SignInLauncher(activity)

        fun account(context: Context): String? = prefs(context).getString(KEY, null)

        fun signOut(context: Context) = prefs(context).edit().remove(KEY).apply()

        private fun prefs(context: Context) = context.getSharedPreferences("cloud_sign_in", Context.MODE_PRIVATE)
    }
}
