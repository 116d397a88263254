/*
 * Immutable operating-system details: build, kernel version, name and version.
 */
package com.payu.crashlogger.request

data class Os(
    val build: String,
    val kernelVersion: String,
    val name: String,
    val version: String
)
