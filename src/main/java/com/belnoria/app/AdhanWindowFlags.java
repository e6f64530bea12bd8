/*
 * Static helpers that let an adhan activity show when locked and turn the screen on.
 */
package com.belnoria.app;

public abstract class AdhanWindowFlags {
    public static void enableShowWhenLocked(AdhanActivity a) {
        a.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(AdhanActivity a) {
        a.setTurnScreenOn(true);
    }
}
