package com.example.app

/** App code outside the PayU packages whose run fails. */
class AppCrash : Runnable {
    override fun run() {
        throw UnsupportedOperationException("app failed")
    }
}
