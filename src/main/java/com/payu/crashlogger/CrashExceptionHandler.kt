package com.payu.crashlogger

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Failures in coroutines launched on CrashManager.scope are only logged, never rethrown.
 */
class CrashExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        CrashLogHelper.logLongMessage(exception.message)
    }
}
