/*
 * Shared log tag strings, so that each area of the app logs under one filterable tag.
 */
package com.pridevia.android.core;

public class PrideviaLogger {
  public static final String APPLICATION_PROPERTIES_TAG = "PrideviaApplicationProperties";
  public static final String USER_PROPERTIES_TAG = "PrideviaUserProperties";
  public static final String LOGIN_TAG = "PrideviaLogin";
  public static final String VOTE_LIST_TAG = "PrideviaVoteList";
  public static final String AUDIO_PLAYBACK_TAG = "PrideviaAudioPlayback";
}
