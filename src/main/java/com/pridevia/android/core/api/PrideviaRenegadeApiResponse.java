/*
 * Reply envelope with typed result and exception fields, null unless set from JSON.
 */
package com.pridevia.android.core.api;

public abstract class PrideviaRenegadeApiResponse<R, E> extends PrideviaApiResponse {

    public final R result = null;
    public final E exception = null;
}
