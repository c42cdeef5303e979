/*
 * Sleeps without a checked exception; an interrupt ends the sleep early and restores the thread's
 * interrupt flag.
 */
package com.dorvodex.carkit.utils;

public class ThreadSleepUtil {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
