/*
 * Packs a Gemini request's content, model, key and plugin call into a Runnable; run hands all
 * four, unchanged, to one of two GeminiPlugin requests.
 */
package com.belnoria.app;

import com.getcapacitor.PluginCall;

/** Runs one of two Gemini tasks, chosen by {@code discriminator}. */
public final class GeminiCallRunnable implements Runnable {
    public final int discriminator;
    public final String content;
    public final String model;
    public final String key;
    public final PluginCall call;

    public GeminiCallRunnable(String content, String model, String key, PluginCall call, int discriminator) {
        this.discriminator = discriminator;
        this.content = content;
        this.model = model;
        this.key = key;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 sends the notes request; every other value sends the feedback request with the same
        // arguments.
        switch (discriminator) {
            case 0 -> GeminiPlugin.notesRequest(content, model, key, call);
            default -> GeminiPlugin.feedbackRequest(content, model, key, call);
        }
    }
}
