package com.payu.crashlogger.request

/**
 * String fields default to empty, while memory sizes and lowMemory stay null until set.
 */
class Device {
    var bootTime: String? = ""
    var brand: String? = ""
    var charging: Boolean = false
    var connectionType: String? = ""
    var freeMemory: Long? = null
    var id: String? = ""
    var language: String? = ""
    var lowMemory: Boolean? = null
    var manufacturer: String? = ""
    var memorySize: Long? = null
    var model: String? = ""
    var modelId: String? = ""
    var name: String? = ""
}
