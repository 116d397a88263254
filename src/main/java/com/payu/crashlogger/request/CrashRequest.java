/*
 * Mutable top-level crash request whose identifying strings and stack trace start empty.
 */
package com.payu.crashlogger.request;

import org.jetbrains.annotations.Nullable;

public final class CrashRequest {

    @Nullable
    public String reportId = "";

    @Nullable
    public String tag = "";

    @Nullable
    public String sdkVersion = "";

    @Nullable
    public String appId = "";

    @Nullable
    public String stackTrace = "";

    /**
     * The nested sections from here down start null, so a reader must check each before using it.
     */
    @Nullable
    public ExceptionInfo exception;

    @Nullable
    public ThreadInfo threadInfo;

    @Nullable
    public Device deviceInfo;


    @Nullable
    public AppInfo appInfo;

    @Nullable
    public Os systemInfo;

    @Nullable
    public Tags extras;
}
