// Stand-in for Google Play services' Status: the outcome of a call, delivered through a PendingResult.
package com.google.android.gms.common.api;

/**
 * Empty here, while the real Status carries a status code and isSuccess().
 */
public final class Status {
}
