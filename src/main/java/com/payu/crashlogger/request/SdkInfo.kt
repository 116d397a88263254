package com.payu.crashlogger.request

/**
 * Name and version of the reporter that built the event.
 */
class SdkInfo {
    var version: String? = ""
    var name: String? = ""
}
