package com.payu.crashlogger.request

/**
 * String fields default to empty, while memory sizes and simulator stay null until set.
 */
class Device {
    var bootTime: String? = ""
    var deviceName: String? = ""
    var charging: Boolean = false
    var model: String? = ""
    var freeMemory: Long? = null
    var arch: String? = ""
    var family: String? = ""
    var simulator: Boolean? = null
    var manufacturer: String? = ""
    var memorySize: Long? = null
    var orientation: String? = ""
    var timezone: String? = ""
    var locale: String? = ""
}
