// Stand-in for Google Play services' location request: holds the settings the caller sets.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private int priority = 102, numUpdates = Integer.MAX_VALUE;
    private long interval = 3_600_000, fastestInterval = 600_000;

    public int getPriority() { return priority; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    /**
     * Setters here take any value, whereas Play services throws IllegalArgumentException on
     * negative intervals or on numUpdates below one.
     */
    public long getInterval() { return interval; }
    public LocationRequest setInterval(long interval) { this.interval = interval; return this; }
    public long getFastestInterval() { return fastestInterval; }
    public LocationRequest setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; return this; }
    public int getNumUpdates() { return numUpdates; }
    public LocationRequest setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; return this; }
}
