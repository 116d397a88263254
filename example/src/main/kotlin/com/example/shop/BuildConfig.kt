package com.example.shop

/** What the Android build generates for an app; the library reads VERSION_NAME for the release. */
object BuildConfig {
    const val VERSION_NAME = "1.0"
}
