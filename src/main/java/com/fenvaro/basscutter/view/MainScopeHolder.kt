package com.fenvaro.basscutter.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

// One supervisor job on the main dispatcher for the holder's lifetime, so cancelling the scope
// reaches every coroutine launched on it
class MainScopeHolder : CoroutineScope {
    /**
     * SupervisorJob keeps a failing child from cancelling its parent job.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
}
