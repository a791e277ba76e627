/*
 * Holds the save progress, finish and failure LiveData and the save job shared by cutter view
 * models. The job is cancelled when the model is cleared or a file is deleted.
 */
package cutter

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlinx.coroutines.Job

abstract class BaseCutterViewModel(application: Application) : AndroidViewModel(application) {
    val progress = MutableLiveData<Int>()
    val finished = MutableLiveData<Boolean>()
    val failed = MutableLiveData<Boolean>()

    protected var job: Job? = null

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
    }

    /**
     * Cancels the running save first, so it stops writing before the file is removed. A null path
     * only cancels.
     */
    fun deleteFile(targetPath: String?) {
        job?.cancel()
        targetPath?.let {
            val file = File(it)
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
