/*
 * Groups the app, device and operating-system details of one event.
 */
package com.payu.crashlogger.request

data class Contexts(
    val app: AppInfo,
    val device: Device,
    val os: Os
)
