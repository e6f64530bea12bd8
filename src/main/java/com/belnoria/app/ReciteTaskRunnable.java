/*
 * Binds a RecitePlugin and its plugin call into a Runnable that performs one recite step for that
 * call.
 */
package com.belnoria.app;

import com.getcapacitor.PluginCall;

/** Runs a recite task for a call, chosen by {@code discriminator}. */
public final class ReciteTaskRunnable implements Runnable {
    public final int discriminator;
    public final RecitePlugin plugin;
    public final PluginCall call;

    public ReciteTaskRunnable(RecitePlugin plugin, PluginCall call, int discriminator) {
        this.discriminator = discriminator;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 warms, 1 stops, 2 cools; every other value, negatives included, calls doBegin, so an
        // unexpected code still begins.
        switch (discriminator) {
            case 0 -> plugin.doWarm(call);
            case 1 -> plugin.doStop(call);
            case 2 -> plugin.doCool(call);
            default -> plugin.doBegin(call);
        }
    }
}
