/*
 * Runnable that, when run, passes its owner and f.a through a static accessor on v into owner.a.
 */
package com.crashlytics.android;

final class ReportRunnable implements Runnable
{
    private v owner;

    ReportRunnable(final v owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        final v owner = this.owner;
        owner.a(v.access$2700(owner, f.a));
    }
}
