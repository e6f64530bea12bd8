package com.belnoria.app;

import com.getcapacitor.PluginCall;

/** Runs a plugin task for a call, chosen by {@code discriminator}. */
public final class PluginCallRunnable implements Runnable {
    public final int discriminator;
    public final String argument;
    public final PluginCall call;

    public PluginCallRunnable(String argument, PluginCall call, int discriminator) {
        this.discriminator = discriminator;
        this.argument = argument;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 lists Gemini models. Every other value fetches the pack manifest with the same argument
        // and call.
        switch (discriminator) {
            case 0 -> GeminiPlugin.modelsRequest(argument, call);
            default -> PacksPlugin.fetchManifest(call, argument);
        }
    }
}
