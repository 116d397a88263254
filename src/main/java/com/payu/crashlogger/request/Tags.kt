package com.payu.crashlogger.request

/**
 * Maps a module key or package prefix to its version string.
 */
class Tags {
    var values: Map<String, String>? = null
}
