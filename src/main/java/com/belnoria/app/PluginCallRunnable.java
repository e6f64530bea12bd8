package com.belnoria.app;

import com.getcapacitor.PluginCall;

/** Runs a plugin task for a call, chosen by {@code discriminator}. */
public final class PluginCallRunnable implements Runnable {
    public final int discriminator;
    public final String message;
    public final PluginCall call;

    public PluginCallRunnable(String message, PluginCall call, int discriminator) {
        this.discriminator = discriminator;
        this.message = message;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 lists Gemini models. Every other value fetches the pack manifest with the same message
        // and call.
        switch (discriminator) {
            case 0 -> GeminiPlugin.additionalModels(message, call);
            default -> PacksPlugin.fetchManifest(call, message);
        }
    }
}
