package com.payu.crashlogger.request

/**
 * All fields start null or empty, so anything not set is sent as absent or blank.
 */
class Event {
    var contexts: Contexts? = null
    var platform: String? = ""
    var exception: ExceptionInfo? = null
    var level: String? = ""
    var logger: String? = ""
    var culprit: String? = ""
    var request: User? = null
    var user: ThreadDump? = null
    var message: String? = ""
    var threads: LibraryInfo? = null
    var debugMeta: CustomData? = null
    var release: String? = null
    var environment: String? = null
}
