package com.payu.crashlogger.request

/**
 * Describes one live thread at crash time; name and state stay null until set.
 */
class ThreadInfo {
    var crashed: Boolean = false
    var current: Boolean = false
    var daemon: Boolean = false
    var id: Long = 0
    var name: String? = null
    var priority: Int = 0
    var state: String? = null
}
