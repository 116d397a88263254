package com.payu.crashlogger.request

/**
 * The app's version code, package name and version name.
 */
data class AppInfo(
    val appBuild: String?,
    val appIdentifier: String?,
    val appVersion: String?
)
