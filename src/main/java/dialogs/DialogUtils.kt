package dialogs

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

object DialogUtils {
    fun <T : DialogFragment> show(dialog: T, activity: FragmentActivity): T {
        dialog.showNow(activity.supportFragmentManager, dialog.javaClass.simpleName)
        return dialog
    }

    /** Shows the dialog, then runs setup once its views exist. */
    fun <T : DialogFragment> showWithSetup(dialog: T, activity: FragmentActivity, setup: (T) -> Unit): T =
        show(dialog, activity).also(setup)
}
