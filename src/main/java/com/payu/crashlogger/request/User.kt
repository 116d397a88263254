package com.payu.crashlogger.request

/**
 * id stays null when no usable device id is found.
 */
class User {
    var id: String? = null
}
