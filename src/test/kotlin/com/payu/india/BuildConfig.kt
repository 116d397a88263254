package com.payu.india

/** Stands for the BuildConfig of a PayU module that is present in the app. */
object BuildConfig {
    const val VERSION_NAME = "7.1.0"
}

/** A class of that module whose call fails with a cause. */
class Checkout : Runnable {
    override fun run() {
        throw IllegalStateException("payment failed", IllegalArgumentException("bad amount"))
    }
}
