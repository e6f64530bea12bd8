package com.belnoria.app;

/** Runs one of several tasks on {@code target}, chosen by {@code discriminator}. */
public final class ServiceTaskRunnable implements Runnable {
    public final int discriminator;
    public final Object target;

    public ServiceTaskRunnable(int discriminator, Object target) {
        this.discriminator = discriminator;
        this.target = target;
    }

    @Override
    public void run() {
        // target must match the discriminator: 0 a Progress, 1 an AdhanActivity, anything else an
        // AdhanService. A mismatch throws ClassCastException when run.
        switch (discriminator) {
            case 0 -> ((AdhkarVoicePlugin.Progress) target).advance();
            case 1 -> ((AdhanActivity) target).finish();
            default -> ((AdhanService) target).stopMe();
        }
    }
}
