package com.fenvaro.basscutter.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

// Each access builds a fresh supervisor job on the main dispatcher
class MainScopeHolder : CoroutineScope {
    /**
     * SupervisorJob keeps a failing child from cancelling its parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Main
}
