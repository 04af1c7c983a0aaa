package com.pelnobex.campusm.blendedcalendar;

/**
 * listener for fetching events from the calendar service(s)
 */
public abstract class OnUpdateListener {

  /**
   * Callbacks for a fetch: a password request, completion, or an error message.
   */
  public abstract void onPasswordRequired(String password);

  public abstract void onUpdateComplete();

  public abstract void onError(String error);
}
