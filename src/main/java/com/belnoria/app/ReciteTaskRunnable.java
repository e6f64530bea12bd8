package com.belnoria.app;

import com.getcapacitor.PluginCall;

/** Runs a recite task for a call, chosen by {@code discriminator}. */
public final class ReciteTaskRunnable implements Runnable {
    public final int discriminator;
    public final RecitePlugin track;
    public final PluginCall call;

    public ReciteTaskRunnable(RecitePlugin track, PluginCall call, int discriminator) {
        this.discriminator = discriminator;
        this.track = track;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 warm, 1 stop, 2 cool. Every other value begins, so an unexpected discriminator starts
        // a recitation.
        switch (discriminator) {
            case 0 -> track.doWarm(call);
            case 1 -> track.doStop(call);
            case 2 -> track.doCool(call);
            default -> track.doBegin(call);
        }
    }
}
