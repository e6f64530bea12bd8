/*
 * Packs a bridge and a script source into a Runnable, so the pair can go to anything that takes a
 * Runnable; run forwards both to one of two MainActivity script methods.
 */
package com.belnoria.app;

import com.getcapacitor.Bridge;

/** Runs a script on the bridge, chosen by {@code discriminator}. */
public final class BridgeRunnable implements Runnable {
    public final int discriminator;
    public final Bridge bridge;
    public final String source;

    public BridgeRunnable(Bridge bridge, String source, int discriminator) {
        this.discriminator = discriminator;
        this.bridge = bridge;
        this.source = source;
    }

    @Override
    public void run() {
        // Only 0 picks the publish script; any other value, negatives included, runs the section
        // script.
        switch (discriminator) {
            case 0 -> MainActivity.runPublishScript(bridge, source);
            default -> MainActivity.runSectionScript(bridge, source);
        }
    }
}
