package com.payu.crashlogger.request

/**
 * frames stays null when the throwable has no stack trace.
 */
class Stacktrace {
    var frames: List<StackFrame>? = null
}
