// Stand-in for the billing library's VIP purchase page (portrait): shows the title passed in the
// arguments and a purchase button; there is no store, so a purchase answers unpaid and says so.
package fenvaro.iab.lib.vip.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import keys.IntentKeys

open class KuxunVipBillingFragmentP : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val status = TextView(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = arguments?.getString(IntentKeys.titleKey()) ?: "VIP" })
            addView(Button(context).apply {
                tag = "purchase"
                text = "Purchase"
                setOnClickListener { status.text = "Purchase not completed" }
            })
            addView(status)
        }
    }
}
