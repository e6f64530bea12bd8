package com.belnoria.app;

/** Runs a recite lifecycle task, chosen by {@code discriminator}. */
public final class ReciteLifecycleRunnable implements Runnable {
    public final int discriminator;
    public final RecitePlugin plan;

    public ReciteLifecycleRunnable(RecitePlugin plan, int discriminator) {
        this.discriminator = discriminator;
        this.plan = plan;
    }

    @Override
    public void run() {
        // 0 restores music, 1 handles pause. Every other value runs the listen task on the same
        // plugin.
        switch (discriminator) {
            case 0 -> plan.restoreMusic();
            case 1 -> plan.runHandleOnPause();
            default -> plan.runListenTask();
        }
    }
}
