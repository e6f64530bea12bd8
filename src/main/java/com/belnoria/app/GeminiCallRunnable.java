package com.belnoria.app;

import com.getcapacitor.PluginCall;

/** Runs one of two Gemini tasks, chosen by {@code discriminator}. */
public final class GeminiCallRunnable implements Runnable {
    public final int discriminator;
    public final String task;
    public final String language;
    public final String settings;
    public final PluginCall call;

    public GeminiCallRunnable(String task, String language, String settings, PluginCall call, int discriminator) {
        // Arguments are captured at construction and passed unchanged when run.
        this.discriminator = discriminator;
        this.task = task;
        this.language = language;
        this.settings = settings;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 runs notes. Every other value, not just 1, runs feedback with the same arguments.
        switch (discriminator) {
            case 0 -> GeminiPlugin.notesRequest(task, language, settings, call);
            default -> GeminiPlugin.feedbackRequest(task, language, settings, call);
        }
    }
}
