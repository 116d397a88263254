/*
 * Appends each line it receives to the given builder, with no separator.
 */
package com.payu.crashlogger.network

internal class StringAppender(private val builder: StringBuilder) : (String) -> Unit {
    override fun invoke(line: String) {
        builder.append(line)
    }
}
