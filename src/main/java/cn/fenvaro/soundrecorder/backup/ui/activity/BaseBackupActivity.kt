/*
 * Adds a ViewModel to the data-binding base activity. Subclasses return a ViewModelInit that pairs
 * a binding variable id with a ViewModel class. The ViewModel is built lazily through an
 * AndroidViewModelFactory scoped to this activity's viewModelStore. onCreate then puts it into the
 * layout binding.
 */
package cn.fenvaro.soundrecorder.backup.ui.activity

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class BaseBackupActivity<V : ViewDataBinding, VM : ViewModel>
    : BaseDataBindingActivity<V>() {

    /**
     * Built on first read, which happens in onCreate; the class from ViewModelInit is cast
     * unchecked to VM.
     */
    protected val viewModel by lazy {
        ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory(application))
            .get(viewModelInit.viewModelClass as Class<VM>)
    }
    private val viewModelInit by lazy { createViewModelInit() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must follow super.onCreate, which assigns binding; the parent's onInitData, onInitView
        // and onInitListener hooks have already run by then, before the variable is set.
        binding.setVariable(viewModelInit.variableId, viewModel)
    }

    abstract fun createViewModelInit(): ViewModelInit

    class ViewModelInit(
        val variableId: Int,
        private val clazz: Class<*>,
    ) {

        val viewModelClass: Class<*>
            get() {
                return clazz
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ViewModelInit) return false

            if (variableId != other.variableId) return false
            if (clazz != other.clazz) return false

            return true
        }

        override fun hashCode(): Int {
            var result = variableId
            result = 31 * result + clazz.hashCode()
            return result
        }

        override fun toString(): String {
            return "ViewModelInit(variableId=$variableId, clazz=$clazz)"
        }
    }
}
