/*
 * One stack-trace frame. lineNo stays null until set, and both flags default to false.
 */
package com.payu.crashlogger.request

class StackFrame {
    var function: String? = ""
    var fileName: String? = ""
    var inApp: Boolean = false
    var lineNo: Int? = null
    var module: String? = ""
    var absPath: String? = ""
    var nativeFrame: Boolean = false
}
