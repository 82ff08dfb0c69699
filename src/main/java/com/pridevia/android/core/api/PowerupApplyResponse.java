/*
 * Shared base for responses carrying bomb and rocket counts, which are zero unless the response
 * JSON sets them.
 */
package com.pridevia.android.core.api;

public abstract class PowerupApplyResponse extends PrideviaAlphaApiResponse {
    public final int numBombs;
    public final int numRockets;

    protected PowerupApplyResponse() {
        numBombs = 0;
        numRockets = 0;
    }
}
