/*
 * Unchecked exception that holds an optional cause and thread in public fields.
 */
package com.payu.crashlogger;

import org.jetbrains.annotations.Nullable;

public final class CrashLoggerException extends RuntimeException {
    @Nullable
    public Throwable cause;
    @Nullable
    public Thread thread;
}
