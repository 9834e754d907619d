/*
 * Logs an analytics event for a canceled push notification each time a broadcast reaches this
 * receiver.
 */
package com.calrivik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

public class NotificationDeleteReciever extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        FlurryAgent.logEvent("Push_Note_Canceled");
    }
}
