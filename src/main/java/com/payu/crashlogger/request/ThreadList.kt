package com.payu.crashlogger.request

/**
 * values stays null when no threads were reported.
 */
class ThreadList {
    var values: List<ThreadInfo>? = null
}
