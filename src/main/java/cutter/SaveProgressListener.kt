/*
 * Callbacks through which a save reports progress, completion or failure.
 */
package cutter

interface SaveProgressListener {
    fun onProgress(progress: Int)

    fun onComplete()

    fun onError()
}
