/*
 * Base for controllers: it keeps the Context passed at construction and stores each service
 * reference when its connection callback fires. Subclasses read them through the getters and
 * override only the lifecycle hooks they need, since every hook here does nothing and
 * onBackPressed returns false.
 */
package com.pridevia.controllers;

import android.content.Context;

import com.pridevia.android.core.PrideviaEventHandler;
import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.ChatService;
import com.pridevia.android.service.GameService;

public abstract class PrideviaAbstractController implements PrideviaEventHandler {
	
	private final Context _context;
	/**
	 * Set only by the matching connection callback below, and each later callback replaces the
	 * stored reference.
	 */
	private GameService _gameService;
	private AudioPlaybackService _audioService;
	private ChatService _chatService;
	
	public PrideviaAbstractController(Context context) {
		_context = context;
	}
		
	/*****************************************************************************************
	 * Lifecycle Methods
	 *****************************************************************************************/	
	@Override
	public void onGameServiceConnected(GameService svc) { _gameService = svc; }
	@Override
	public void onAudioPlaybackServiceConnected(AudioPlaybackService svc) { _audioService = svc; }	
	@Override
	public void onChatServiceConnected(ChatService svc) { _chatService = svc; }
	/**
	 * Empty by default, so a subclass that does not override a hook gets no action.
	 */
	public void onReadyAndVisible() { }
	public void onNoLongerVisible() { }
	public void onLeaveStation() { }
	public boolean onBackPressed() { return false; }
	public void close() { }
	public void onKeyboardShow() { }
	public void onKeyboardHide() { }
	
	/**
	 * Accessors for the connected services; each is null until its service has connected.
	 */
	public GameService getGameService() { return _gameService; }
	public AudioPlaybackService getAudioService() { return _audioService; }
	public ChatService getChatService() { return _chatService; }
	
	/**
	 * The only final field, fixed in the constructor.
	 */
	public Context getContext() { return _context; }
}
