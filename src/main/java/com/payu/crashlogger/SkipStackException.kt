/*
 * Marks an exception whose own stack and causes are omitted from reports.
 */
package com.payu.crashlogger

class SkipStackException : RuntimeException()
