// Stand-in for BRV's com.drake.brv.BindingAdapter (BRV is not on Maven Central): the members the
// project calls. One layout per model class, models between headers (none here) and footers.
package com.drake.brv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.annotaion.AnimationType

class BindingAdapter : RecyclerView.Adapter<BindingAdapter.BindingViewHolder>() {
    val typePool = HashMap<Class<*>, Int>()
    private var onBind: (BindingViewHolder.() -> Unit)? = null
    private var animation = AnimationType.NONE
    private var _models = ArrayList<Any?>()
    private val _footers = ArrayList<Any?>()

    var models: List<Any?>?
        get() = _models
        set(value) {
            _models = ArrayList(value ?: emptyList())
            notifyDataSetChanged()
        }
    val footers: List<Any?> get() = _footers
    val footerCount get() = _footers.size

    inline fun <reified M : Any> addType(layout: Int) {
        typePool[M::class.javaObjectType] = layout
    }

    fun onBind(block: BindingViewHolder.() -> Unit) {
        onBind = block
    }

    fun setAnimation(type: AnimationType) {
        animation = type
    }

    fun addModels(models: List<Any?>?) {
        if (models.isNullOrEmpty()) return
        _models.addAll(models)
        notifyItemRangeInserted(_models.size - models.size, models.size)
    }

    fun addFooter(model: Any?) {
        _footers.add(model)
        notifyItemInserted(itemCount - 1)
    }

    fun removeFooterAt(index: Int) {
        _footers.removeAt(index)
        notifyItemRemoved(_models.size + index)
    }

    private fun modelAt(position: Int) =
        if (position < _models.size) _models[position] else _footers[position - _models.size]

    override fun getItemCount() = _models.size + _footers.size

    override fun getItemViewType(position: Int): Int {
        val model = modelAt(position)
        return model?.let { typePool[it.javaClass] } ?: throw NoSuchElementException("No layout for model $model")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        holder._data = modelAt(position)
        onBind?.invoke(holder)
    }

    /**
     * Fades a row in on every attach, also after scrolling back; BRV by default animates each
     * position only once.
     */
    override fun onViewAttachedToWindow(holder: BindingViewHolder) {
        if (animation == AnimationType.ALPHA) {
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f).setDuration(300).start()
        }
    }

    class BindingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var _data: Any? = null
        var viewBinding: Any? = null

        @Suppress("UNCHECKED_CAST")
        fun <M> getModel() = _data as M

        inline fun <reified M> getModelOrNull() = _data as? M

        inline fun <reified B> getBinding(): B = viewBinding as? B
            ?: (B::class.java.getMethod("bind", View::class.java).invoke(null, itemView) as B).also { viewBinding = it }

        inline fun <reified B> getBindingOrNull(): B? = try {
            getBinding<B>()
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
