/*
 * Keeps a view subscribed to the VIP store flow while it is attached. Attaching launches a
 * collector in the view tree's lifecycle scope that hands each store to onStoreUpdate, and
 * detaching cancels it.
 */
package fenvaro.iab.lib.vip.cos_view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import manager.VipManager
import store.VipStore

abstract class KuxunVipSaleBaseView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var job: Job? = null

    private suspend fun subscribeStore() {
        VipManager.getInstance().storeFlow().collect(StoreCollector())
    }

    /**
     * A subclass may suspend here; the next store is handled only after this returns.
     */
    protected open suspend fun onStoreUpdate(store: VipStore) {}

    private inner class StoreCollector : FlowCollector<VipStore> {
        override suspend fun emit(value: VipStore) {
            onStoreUpdate(value)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Drops a collector left from an earlier attach so two never run together.
        job?.cancel()
        // With no lifecycle owner up the view tree, job stays null and no updates arrive.
        job = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            subscribeStore()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel()
    }

}
