/*
 * Callbacks and a query for soft keyboard visibility and size.
 */
package com.pridevia.android.core;

public interface PrideviaShowKeyboardEventHandler {
  public void onKeyboardShow();
  public void onKeyboardHide();
  public void onSizeChanged();
  public boolean isKeyboardOpen();
}
