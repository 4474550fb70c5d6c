/*
 * Turns connectivity broadcasts into EventBus events, posting only when the connection state
 * flips. hadNetwork starts false in each receiver instance, so a first broadcast with a network
 * posts (false, true), while one without a network posts nothing.
 */
package com.zenrivo.easysquare.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a NetworkChangeEvent when the connectivity changes. Screens subclass it to keep their own
 * state (MainActivity).
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private boolean hadNetwork;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasNetwork = ConnectivityUtil.isConnectedToNetwork(context);
        if (hasNetwork != hadNetwork) {
            EventBus.getDefault().post(new NetworkChangeEvent(hadNetwork, hasNetwork));
            // Updated after posting, so the event carries the previous state.
            hadNetwork = hasNetwork;
        }
    }

    public static class NetworkChangeEvent {

        public final boolean hadNetwork;
        public final boolean hasNetwork;

        public NetworkChangeEvent(boolean hadNetwork, boolean hasNetwork) {
            this.hadNetwork = hadNetwork;
            this.hasNetwork = hasNetwork;
        }
    }
}
