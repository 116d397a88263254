/*
 * Describes one exception: its type, value, module, thread id and stack trace.
 */
package com.payu.crashlogger.request

class ExceptionValue {
    var type: String? = ""
    var stacktrace: Stacktrace? = null
    var threadId: Long? = null
    var value: String? = ""
    var module: String? = ""
}
