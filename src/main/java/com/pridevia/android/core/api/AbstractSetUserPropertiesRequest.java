/*
 * Base for requests that send the setUserProperties action. Subclasses choose the response type
 * and add their own fields.
 */
package com.pridevia.android.core.api;

public abstract class AbstractSetUserPropertiesRequest<T extends PrideviaAlphaApiResponse>
    extends PrideviaAlphaApiRequest<T> {

  private static final String ACTION = "setUserProperties";

  protected AbstractSetUserPropertiesRequest() {
    super(ACTION);
  }
}
