/*
 * Adapts a BroadcastReceiver to a callback: each received intent is passed straight to the
 * OnIntentReceiver given at construction, so a component that is not itself a receiver can
 * register for broadcasts.
 */
package com.ixrino.email.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {

    public interface OnIntentReceiver {
        void onReceiveIntent(Intent intent);
    }

    private OnIntentReceiver receiver;

    public IntentReceiver(OnIntentReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiver.onReceiveIntent(intent);
    }

}
