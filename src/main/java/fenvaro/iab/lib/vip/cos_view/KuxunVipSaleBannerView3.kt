/*
 * Renders a sale banner whose icon area shows a default image for a plain VipStore and a text
 * image plus divider for a VipSaleStore. A sale store fills in the discount label; if it also has
 * a countdown and an end time, the countdown view runs and a coroutine tied to the view tree's
 * lifecycle alternates the two texts. Every transition goes through the single animator, which
 * moves whichever views inTv and outTv hold at that moment.
 */
package fenvaro.iab.lib.vip.cos_view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import fenvaro.iab.lib.vip.R
import fenvaro.iab.lib.vip.utils.widget.KuCountdownView

import store.VipSaleStore
import store.VipStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class KuxunVipSaleBannerView3 : KuxunVipSaleBaseView {

    /**
     * The text icon and divider stay hidden until a VipSaleStore arrives.
     */
    constructor(context: Context) : super(context) {
        // The layout is attached to this view by the inflate call, which is why the child lookups
        // follow it.
        LayoutInflater.from(context).inflate(R.layout._kuxun_iab_vip_sale_banner_view_3, this)
        iconDefault = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_default)
        iconText = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        divText = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountTv = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)
        iconText.visibility = View.GONE
        divText.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout._kuxun_iab_vip_sale_banner_view_3, this)
        iconDefault = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_default)
        iconText = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        divText = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountTv = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)
        iconText.visibility = View.GONE
        divText.visibility = View.GONE
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout._kuxun_iab_vip_sale_banner_view_3, this)
        iconDefault = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_default)
        iconText = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        divText = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountTv = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)
        iconText.visibility = View.GONE
        divText.visibility = View.GONE
    }

    private val iconDefault: ImageView
    private val iconText: ImageView
    private val divText: View
    private val discountTv: TextView
    private val countdownView: KuCountdownView

    /**
     * Each 450 ms run uses fraction v to shift outTv up by v times its height with alpha 1 - v,
     * and to lift inTv from one height below with alpha v. For a 30 px view at v = 0.2, the
     * leaving view is at -6 px with alpha 0.8, and the arriving one is at 24 px with alpha 0.2.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 450L
        addUpdateListener {
            val v = it.animatedFraction
            outTv.translationY = -outTv.height * v
            outTv.alpha = 1 - v
            inTv.translationY = inTv.height * (1 - v)
            inTv.alpha = v
        }
    }
    /**
     * Targets of the next slide. Being lateinit, they must be assigned before animator.start, as
     * every call site does.
     */
    private lateinit var inTv: View
    private lateinit var outTv: View

    override suspend fun onStoreUpdate(store: VipStore) {
        // Stops the previous loop before anything else, so only one loop ever drives the animator.
        loopJob?.cancel()
        if (store is VipSaleStore) {
            discountTv.text = store.discountLabel()
            val et = store.endTime()
            if (store.hasCountdown() && et != null) {
                // Milliseconds left until the end time. For example, an end of 500_000 at a
                // current time of 470_000 gives 30_000. Once the end time is past, the value is
                // zero or negative and is still passed to start.
                val countdownMillis = et - System.currentTimeMillis()
                countdownView.start(countdownMillis)
                // Null when the view tree has no lifecycle owner; then no loop starts and loopJob
                // stays null. The loop ends when that lifecycle is destroyed or on cancel.
                loopJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    // Alternate the discount text and the countdown every 10 seconds
                    while (coroutineContext.isActive) {
                        // The discount text shows first, then the countdown after 10 s, repeating
                        // every 20 s. The loop waits in delay, which returns early with
                        // cancellation when the job is cancelled.
                        inTv = discountTv
                        outTv = countdownView
                        animator.start()
                        delay(10000)
                        inTv = countdownView
                        outTv = discountTv
                        animator.start()
                        delay(10000)
                    }
                }
            } else {
                // Stopping the timer and animating it out leaves just the discount text visible.
                countdownView.stop()
                inTv = discountTv
                outTv = countdownView
                animator.start()
            }
            iconDefault.visibility = View.GONE
            iconText.visibility = View.VISIBLE
            divText.visibility = View.VISIBLE
        } else {
            // No slide runs in this branch, so discountTv and countdownView stay as the last
            // update left them.
            iconDefault.visibility = View.VISIBLE
            iconText.visibility = View.GONE
            divText.visibility = View.GONE
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The alternation loop stops with the store collector; the next attach collects again.
        loopJob?.cancel()
    }

    /**
     * Stays null until a loop is launched. Both onStoreUpdate and onDetachedFromWindow cancel it.
     */
    private var loopJob: Job? = null
}
