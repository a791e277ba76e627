// Stand-in for the maker's ad load callback.
package adlistener

interface AdLoadCallback<T> {
    fun onAdLoaded(result: T)
    fun onAdFailed(errorMsg: String)
}
