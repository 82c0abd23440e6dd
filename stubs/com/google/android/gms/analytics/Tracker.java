/*
 * Stand-in for the analytics tracker of Google Play services, which no registry serves here.
 * It keeps only the members the screens call, and records nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
