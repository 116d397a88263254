/*
 * Mutable holder for one crash report's app, device and session details. String fields start empty
 * rather than null, while numeric and Boolean wrapper fields start null until set.
 */
package com.payu.crashlogger.request;

import org.jetbrains.annotations.Nullable;

public final class CrashReportPayload {

    @Nullable
    public String appName = "";

    @Nullable
    public String appVersion = "";

    @Nullable
    public Long timestamp;

    @Nullable
    public String threadName = "";

    @Nullable
    public Long freeMemory;

    @Nullable
    public Double batteryLevel;

    @Nullable
    public String osVersion = "";

    @Nullable
    public String locale = "";

    @Nullable
    public String deviceModel = "";

    @Nullable
    public String sessionId = "";

    @Nullable
    public String userId = "";

    @Nullable
    public String buildId = "";

    @Nullable
    public Boolean isForeground;

    /**
     * Primitive, so it defaults to false and can never be null, unlike the nullable Boolean above.
     */
    public boolean isDebug;
}
