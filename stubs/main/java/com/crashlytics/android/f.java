package com.crashlytics.android;

/**
 * Plain stand-in for Crashlytics' internal class f (a kind of report): only the field that
 * ReportRunnable reads.
 */
public class f {

    static final f a = new f();
}
