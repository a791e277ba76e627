/*
 * Sale badge that shows a discount label and, for sales with a countdown, swaps it with a running
 * countdown every ten seconds through a slide-and-fade animation. Each store update cancels the
 * old swap loop, then either restarts it or settles the display on the discount label. The text
 * image and divider show only for sale stores. frontView and hiddenView are shared with the
 * animator listener, which reads them on every frame.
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import store.VipSaleStore
import store.VipStore

/**
 * 促销图标
 */
class KuxunVipSaleIconView : KuxunVipSaleBaseView {

    /**
     * Placed before the view lookups so the layout exists when their initializers call
     * findViewById; Kotlin runs init blocks and property initializers in source order.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout._kuxun_iab_vip_sale_icon_view, this)
    }

    private val bgView = findViewById<ImageView>(R.id._kuxun_iab_vip_sale_icon_iv_bg)
    private val fgView = findViewById<ImageView>(R.id._kuxun_iab_vip_sale_icon_iv_fg)
    private val textImage = findViewById<ImageView>(R.id._kuxun_iab_vip_sale_icon_iv_text)
    private val divider = findViewById<View>(R.id._kuxun_iab_vip_sale_icon_div_text)
    private val discountText = findViewById<TextView>(R.id._kuxun_iab_vip_sale_icon_tv_discount)
    private val countdownView = findViewById<KuCountdownView>(R.id._kuxun_iab_vip_sale_icon_tv_countdown)

    private var frontView: View

    private var hiddenView: View

    /**
     * Starts with the discount label shown and the countdown transparent, matching the frontView
     * and hiddenView pair the animator expects.
     */
    init {
        textImage.visibility = GONE
        divider.visibility = GONE

        discountText.alpha = 1f
        frontView = discountText
        countdownView.alpha = 0f
        hiddenView = countdownView
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    /**
     * Over 450 ms, hiddenView slides up by its height and fades out while frontView rises from one
     * height below and fades in. At fraction 0.5 with 40 px views, hidden sits at -20 px and front
     * at +20 px, both at alpha 0.5.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
        duration = 450L
        addUpdateListener { anim ->
            val value = anim.animatedFraction
            hiddenView.translationY=-(hiddenView.height*value)
            hiddenView.alpha=1f-value
            frontView.translationY=(frontView.height*(1f-value))
            frontView.alpha=value
        }
    }

    private var countdownJob: Job? = null

    override suspend fun onStoreUpdate(store: VipStore) {
        // Stops the previous alternation loop so loops never stack across updates.
        countdownJob?.cancel()
        if (store is VipSaleStore) {
            discountText.text = store.discountLabel()
            if (store.hasCountdown() && store.endTime() != null) {
                countdownView.startCountdown(store.endTime()!! - System.currentTimeMillis())
                countdownJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    // Each pass shows the discount for ten seconds, then the countdown for ten
                    // seconds, until the job is cancelled.
                    while (isActive) {
                        frontView = discountText
                        hiddenView = countdownView
                        animator.start()
                        delay(10000L)
                        frontView = countdownView
                        hiddenView = discountText
                        animator.start()
                        delay(10000L)
                    }
                }
            } else {
                countdownView.stopCountdown()
                frontView = discountText
                hiddenView = countdownView
                animator.start()
            }
            textImage.visibility = VISIBLE
            divider.visibility = VISIBLE
        } else {
            textImage.visibility = GONE
            divider.visibility = GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The alternation loop stops with the store collector; the next attach collects again.
        countdownJob?.cancel()
    }
}
