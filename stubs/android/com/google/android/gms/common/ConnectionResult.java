/*
 * Stand-in for Google Play services' ConnectionResult (a device program that can't run here):
 * only the member that the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
