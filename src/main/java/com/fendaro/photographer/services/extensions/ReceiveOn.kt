package com.fendaro.photographer.services.extensions

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Creates a [Flow] that runs its code on a given [executor].
 * It can be used to change upstream's [CoroutineDispatcher].
 */
fun <T> Flow<T>.receiveOn(executor: Executor): Flow<T> {
    return channelFlow {
        // coroutineScope suspends until the launched collection ends, so this flow completes only
        // after upstream completes. A channel flow may send from that other dispatcher.
        coroutineScope {
            launch(executor.asCoroutineDispatcher()) {
                collect { send(it) }
            }
        }
    }
}

/**
 * Converts an instance of [Executor] to an implementation of [CoroutineDispatcher].
 */
fun Executor.asCoroutineDispatcher(): CoroutineDispatcher = object : CoroutineDispatcher() {
    // Every block is handed to the executor; the default isDispatchNeeded never skips dispatch.
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        execute(block)
    }
}
