package com.belnoria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the lock-screen line's dismiss, the adhan test, and otherwise
 * refreshes the home-screen widget.
 */
public class TodayTick extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Dismiss button of the lock-screen line
        if (intent != null && "com.belnoria.app.DISMISS_LINE".equals(intent.getAction())) {
            LockLine.rememberDismiss(context);
            return;
        }
        // Dismiss and the adhan test each return early; any other broadcast refreshes the widget.
        if (Adhan.isTest(intent)) {
            Adhan.runTest(context);
            return;
        }
        TodayWidget.refresh(context);
    }
}
