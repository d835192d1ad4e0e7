package com.crashlytics.android;

/**
 * Plain stand-in for Crashlytics' internal class v (the crash reporter's core, which no registry
 * serves): only what ReportRunnable calls. It reports nothing.
 */
public class v {

    static f access$2700(v owner, f report) {
        return report;
    }

    void a(f report) {
    }
}
