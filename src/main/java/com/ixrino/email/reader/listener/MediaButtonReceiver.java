/*
 * Turns a media button press into a stop request. On the key's ACTION_DOWN it broadcasts a
 * UI_ACTION intent, limited to this app's package, with a STOP_READING flag set to true. This is
 * the same form of message the reader control panel sends. Release events are ignored, so one
 * press sends one stop.
 */
package com.ixrino.email.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.ixrino.email.reader.C;

public class MediaButtonReceiver extends BroadcastReceiver {

    private static final String LOG_TAG =  "com.ixrino.email.reader.listener.MediaButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        debugLog("received intent, action is : " + intent.getAction());
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyAction = keyEvent.getAction();
        debugLog("action: " + keyAction);

        if (keyAction == KeyEvent.ACTION_DOWN) {
            debugLog("media button pressed - ACTION_DOWN. Stopping reading.");
            Intent i = new Intent("com.ixrino.email.reader.UI_ACTION");
            i.setPackage(context.getPackageName());
            i.putExtra("STOP_READING", true);
            context.sendBroadcast(i);
        }
    }

    void debugLog(String message) {
        if (C.debugMode) {
            Log.d(LOG_TAG, message);
        }
    }
}
