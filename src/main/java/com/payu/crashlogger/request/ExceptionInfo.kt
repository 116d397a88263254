/*
 * Wraps the list of exception values; toString labels it Exception.
 */
package com.payu.crashlogger.request

data class ExceptionInfo(val values: List<ExceptionValue>) {

    override fun toString() = "Exception(values=$values)"
}
