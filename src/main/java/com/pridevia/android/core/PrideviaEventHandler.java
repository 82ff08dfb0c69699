package com.pridevia.android.core;

import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;

/*
 * Simple interface for event handler semantics.  
 */
public interface PrideviaEventHandler {

  /**
   * Clean up and close out any external handles.  The handler may need to do some
   * clean up before destruction.
   */
  public void close();
  
  /**
   * Called when the user leaves the current station.
   */
  public void onLeaveStation();
  
  /**
   * Indicate that this actor's view is now visible to the user and it can safely
   * assume that it has all handles to any event sources.
   */
  public void onReadyAndVisible();
  
  /**
   * Indicate that this actor's view is no longer visible to the user.  The implementing
   * class should close out any external handles and perform any accounting.  
   */
  public void onNoLongerVisible();
  
  public boolean onBackPressed();
  
  /**
   * Each service is delivered through its own callback as it connects.
   */
  public void onChatServiceConnected(ChatService chatService);
  public void onAudioPlaybackServiceConnected(AudioPlaybackService audioPlaybackService);
  public void onGameServiceConnected(GameService gameService);
  
  // keyboard visibility callbacks
  public void onKeyboardShow();
  /**
   * Same pair of keyboard callbacks as PrideviaShowKeyboardEventHandler declares.
   */
  public void onKeyboardHide();
}
