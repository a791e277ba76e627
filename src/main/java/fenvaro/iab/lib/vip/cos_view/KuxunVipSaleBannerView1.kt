/*
 * Shows a sale banner that switches between a plain icon and a discount badge depending on the
 * store it is given. onStoreUpdate fills the discount text. When the sale has an end time with a
 * countdown, it starts the countdown and a coroutine loop that swaps the discount and the
 * countdown every ten seconds; otherwise it crossfades to the discount once. Every swap sets inTv
 * and outTv before starting the one shared animator, whose update callback moves both views.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class KuxunVipSaleBannerView1 : KuxunVipSaleBaseView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    private val defaultIcon: ImageView
    private val textIcon: ImageView
    private val textDiv: View
    private val discountText: TextView
    private val countdownView: KuCountdownView

    /**
     * These must be assigned before animator.start(), since the update listener reads both and a
     * lateinit property throws if read unset.
     */
    private lateinit var inTv: View
    private lateinit var outTv: View
    private val animator: ValueAnimator

    private var loopJob: Job? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout._kuxun_iab_vip_sale_banner_view_1, this, true)

        defaultIcon = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_default)
        textIcon = findViewById(R.id._kuxun_iab_vip_sale_icon_iv_text)
        textDiv = findViewById(R.id._kuxun_iab_vip_sale_icon_div_text)
        discountText = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_discount)
        countdownView = findViewById(R.id._kuxun_iab_vip_sale_icon_tv_countdown)

        textIcon.visibility = GONE
        textDiv.visibility = GONE

        // Runs 450 ms from 0 to 1; the same fraction drives both views in updateCrossfade.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 450
            addUpdateListener { updateCrossfade(it) }
        }
    }

    // Slides the outgoing view up and fades it out while the incoming view slides in from below.
    private fun updateCrossfade(animation: ValueAnimator) {
        // At progress 0.25 with a 40 px tall view, the outgoing view sits at -10 px with alpha
        // 0.75 and the incoming one at 30 px with alpha 0.25.
        val progress = animation.animatedFraction
        outTv.translationY = -outTv.height * progress
        outTv.alpha = 1f - progress
        inTv.translationY = inTv.height * (1f - progress)
        inTv.alpha = progress
    }

    override suspend fun onStoreUpdate(store: VipStore) {
        // Cancelled first so a new store never leaves an earlier loop running alongside the new
        // one.
        loopJob?.cancel()
        if (store is VipSaleStore) {
            discountText.text = store.discountLabel()
            val endMillis = store.endTime()
            if (store.hasCountdown() && endMillis != null) {
                // Passes the remaining time: an end 60,000 ms ahead yields 60000, and an end
                // already past gives a negative value.
                countdownView.start(endMillis - System.currentTimeMillis())
                // With no lifecycle owner (view not attached), no loop starts and loopJob stays null.
                loopJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    runLoop(this)
                }
            } else {
                countdownView.stop()
                inTv = discountText
                outTv = countdownView
                animator.start()
            }
            defaultIcon.visibility = GONE
            textIcon.visibility = VISIBLE
            textDiv.visibility = VISIBLE
        } else {
            defaultIcon.visibility = VISIBLE
            textIcon.visibility = GONE
            textDiv.visibility = GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The alternation loop stops with the store collector; the next attach collects again.
        loopJob?.cancel()
    }

    // Alternates between the discount text and the countdown every 10 seconds.
    private suspend fun runLoop(scope: CoroutineScope) {
        // One pass lasts 20 seconds: the discount is shown for 10, then the countdown for 10,
        // until the scope is cancelled.
        while (scope.isActive) {
            inTv = discountText
            outTv = countdownView
            animator.start()
            delay(10_000L)
            inTv = countdownView
            outTv = discountText
            animator.start()
            delay(10_000L)
        }
    }
}
