/*
 * Contract for requests that can be canceled and later asked whether cancel was called.
 */
package com.pridevia.android.core.api;

public interface CancelableRequest {
  void cancel();

  boolean wasCanceled();
}
