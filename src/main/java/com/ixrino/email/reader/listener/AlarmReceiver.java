/*
 * Retargets the incoming intent itself at ReaderService and enqueues it under that service's job
 * ID, so the alarm's action and extras become the work item.
 */
package com.ixrino.email.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.ixrino.email.reader.C;
import com.ixrino.email.reader.service.ReaderService;
import com.ixrino.email.reader.util.Utils;

/**
 * Receives alarm broadcasts and hands them over to {@link ReaderService} as work.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        debugLog("onReceive, intent action: " + intent.getAction());
        intent.setClass(context, ReaderService.class);
        JobIntentService.enqueueWork(context, ReaderService.class, ReaderService.JOB_ID, intent);
    }

    private void debugLog(String message) {
        debugLog(message, false);
    }

    /**
     * Nothing is logged unless debug mode is on. The file copy is written only when writeToFile is
     * true, and the one-argument overload always passes false.
     */
    private void debugLog(String message, boolean writeToFile) {
        if (C.debugMode) {
            Log.d(LOG_TAG, message);
            if (writeToFile) {
                Utils.toDebugLog(LOG_TAG + ": " + message);
            }
        }
    }

}
