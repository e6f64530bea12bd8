/*
 * Defers one of three RecitePlugin lifecycle steps behind a Runnable.
 */
package com.belnoria.app;

/** Runs a recite lifecycle task, chosen by {@code discriminator}. */
public final class ReciteLifecycleRunnable implements Runnable {
    public final int discriminator;
    public final RecitePlugin plugin;

    public ReciteLifecycleRunnable(RecitePlugin plugin, int discriminator) {
        this.discriminator = discriminator;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // 0 restores music, 1 runs the pause handler, and any other value starts the listen task.
        switch (discriminator) {
            case 0 -> plugin.restoreMusic();
            case 1 -> plugin.runHandleOnPause();
            default -> plugin.runListenTask();
        }
    }
}
