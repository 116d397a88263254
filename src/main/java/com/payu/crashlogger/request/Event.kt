/*
 * Mutable holder for one crash event. Strings start empty, while nested parts, proguardUuid and
 * sourceSdk stay null until filled in.
 */
package com.payu.crashlogger.request

class Event {
    var crashReport: Contexts? = null
    var platform: String? = ""
    var exception: ExceptionInfo? = null
    var level: String? = ""
    var eventId: String? = ""
    var timestamp: String? = ""
    var user: User? = null
    var threads: ThreadList? = null
    var release: String? = ""
    var sdk: SdkInfo? = null
    var tags: Tags? = null
    var proguardUuid: String? = null
    var sourceSdk: String? = null
}
