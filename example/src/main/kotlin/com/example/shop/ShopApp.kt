package com.example.shop

import android.app.Application
import com.payu.crashlogger.CrashManager

class ShopApp : Application() {

    override fun onCreate() {
        super.onCreate()
        CrashManager.init(this)
    }

    /** Checks out on a background thread; an empty cart makes that thread crash. */
    fun checkoutInBackground(items: List<String>): Thread = Thread {
        check(items.isNotEmpty()) { "cart is empty" }
    }.apply { start() }
}
