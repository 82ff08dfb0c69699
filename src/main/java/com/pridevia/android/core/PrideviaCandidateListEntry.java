/*
 * Models one row of a track voting list. It holds a Track, a local vote state derived from the
 * track's vote, and the up/down buttons and score label that it drives. A click reaches onClick,
 * which calls updateVoteUpState or updateVoteDownState: these set voteState, uncheck the opposite
 * button and post a SetMyVoteRequest through the API callback, and then updateScore redraws the
 * score. The buttons and callback must be supplied through their setters before any click is
 * handled, because the update methods use them unguarded. The entry also picks a background
 * drawable and a text color depending on whether the track is rocketed.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pridevia.android.core.api.SetMyVoteRequest;
import com.pridevia.android.core.api.Track;
import com.pridevia.android.core.api.VoteState;
import com.pridevia.radio.R;

public class PrideviaCandidateListEntry  
implements CompoundButton.OnCheckedChangeListener, View.OnClickListener

{

  private static final String TAG = "PrideviaCandidateListEntry";
  
  /**
   * Stays null if the constructor receives a null track; getTrack callers such as updateScore and
   * the update methods then throw.
   */
  private Track track;
  
  
  
  //the transient state of the object
  private VoteState voteState = VoteState.CLEAR;
  
  //the constituent elements of the object
  private PrideviaCandidateListExpandedItem expandedItem;
  private CompoundButton voteUpButton;
  private CompoundButton voteDownButton;
  private TextView scoreTextView;
  
  /**
   * Every vote change is posted through this; it must be set before the first click, or
   * getAPICallback().postRequest throws a NullPointerException.
   */
  private PrideviaAPIRequestInterface APICallback;
  
  public PrideviaCandidateListExpandedItem getExpandedItem() {
	  return expandedItem;
  }

  public void setExpandedItem(PrideviaCandidateListExpandedItem expandedItem) {
	  this.expandedItem = expandedItem;
  }
  
	public int getLocalVote() {		
		return voteState.toVoteValue();
	}
  
  public void updateScore() {
	  // Subtracts the vote the server already counted in score (track.vote) and adds the current
	  // local vote, so a score of 10 with track.vote 1 becomes 9 plus the local value.
	  int score = getTrack().score - getTrack().vote + getLocalVote();
	  scoreTextView.setText("Score: " + score);
  }
  
  public void setScoreTextView(TextView scoreTextView) {
	  this.scoreTextView = scoreTextView;
  }
  
  public boolean getVoteUpState() {
	  return voteState == VoteState.UP;
  }
  
  public boolean getVoteDownState() {
	  return voteState == VoteState.DOWN;
  }
  
  public void setVoteUpButton(CompoundButton button) {
	  voteUpButton = button;
  }
  
  public void setVoteDownButton(CompoundButton button) {
	  voteDownButton = button;
  }
  
  public PrideviaCandidateListEntry(Activity context, Track theTrack, View rowView) {
	  this(context, theTrack);
  }
  
  public Track getTrack(){
	  return track;
  }
  
  /**
   * Derives voteState from the track's vote: 1 gives UP, -1 gives DOWN, and any other value gives
   * CLEAR. It neither changes the buttons' checked state nor refreshes the score label.
   */
  public void setTrack(Track theTrack){
	  track = theTrack;
	  if (theTrack.vote == 1)
	  {
		  voteState = VoteState.UP;
	  }
	  else if (theTrack.vote == -1)
	  {
		  voteState = VoteState.DOWN;
	  }
	  else
	  {
		  voteState = VoteState.CLEAR;
	  }
  }
  
  public PrideviaAPIRequestInterface getAPICallback() {
	  return APICallback;
  }
  
  public void setAPICallback(PrideviaAPIRequestInterface APICallback){
	  this.APICallback = APICallback;
  }
  
  /**
   * Checking selects UP and clears the down button; unchecking returns to CLEAR. The request is
   * posted in both cases, so un-voting is also sent to the server.
   */
  public void updateVoteUpState(boolean checked){
    Log.v(PrideviaLogger.VOTE_LIST_TAG, "vote up for track " + getTrack().title + " state changed to " + checked);
    //if the button isChecked() the user wants to vote up on this track
    if (checked)
    {
      //update the local state
    	voteState = VoteState.UP;
    	
      //uncheck the other button if it is checked
      voteDownButton.setChecked(false);
    }
    else
    {
    	voteState = VoteState.CLEAR;
    }
    
    //tell the server the user is voting for this track
    getAPICallback().postRequest(
      new SetMyVoteRequest(getTrack().identity, voteState, PrideviaUserProperties.getInstance().getCurrentStationIdentity()));
  }
   
  /**
   * Mirror of updateVoteUpState, with DOWN in place of UP and the up button cleared instead.
   */
  public void updateVoteDownState(boolean checked){
    Log.v(PrideviaLogger.VOTE_LIST_TAG, "vote down for track " + getTrack().title + " state changed to " + checked);
    //if the button isChecked() the user wants to vote down on this track
    if (checked)
    {
      //update the local state
    	voteState = VoteState.DOWN;
      
      //uncheck the other button if it is checked
      voteUpButton.setChecked(false);
    }
    else
    {
    	voteState = VoteState.CLEAR;
    }
    
    //tell the server the user is voting for this track
    getAPICallback().postRequest(
      new SetMyVoteRequest(getTrack().identity, voteState, PrideviaUserProperties.getInstance().getCurrentStationIdentity()));
  }   
   
  public VoteState getLocalVoteState()
  {
	  return voteState;
  }

  /**
   * Only logs; the vote handling happens in onClick, which reads the button state directly.
   */
  @Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
    Log.v(PrideviaLogger.VOTE_LIST_TAG, "onCheckedChanged isChecked: " + isChecked);
	}
   
  /**
   * Non-rocketed tracks get the default background. Rocketed tracks get the selected background
   * when the current user is the rocketer, and the patch background otherwise.
   */
  public int getBackgroundResource(){
	    int retval = R.drawable.track_bg_karen;
	    Log.v(PrideviaLogger.VOTE_LIST_TAG, "getBackground() PrideviaTabWidget.userIdentity: " + PrideviaUserProperties.getInstance().getCurrentUserIdentity() + " getTrack().rocketerIdentity: " + getTrack().rocketerIdentity);
	    if (track.rocketed)
	    {
	      if (PrideviaUserProperties.getInstance().getCurrentUserIdentity() == getTrack().rocketerIdentity)
	      {
	    	  retval = R.drawable.trackcell_background_rocketed_selected;
	      }
	      else
	      {
	    	  retval = R.drawable.trackcell_background_rocketed_patch;
	      }
	    }	    
	    return retval;
	}
	
	/**
	 * Returns a Color int directly rather than a resource id: black for rocketed tracks and white
	 * otherwise.
	 */
	public int getTextColorResource(){
		int retval = Color.WHITE;
		if (track.rocketed){
			retval = Color.BLACK;
		}
		return retval;
	}

  /**
   * A CompoundButton toggles before its click listener runs, so isChecked() already holds the new
   * state the user asked for.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.vote_plus_one)
    {
      Log.v(PrideviaLogger.VOTE_LIST_TAG, "onClick button.isChecked(): " + voteUpButton.isChecked());
      updateVoteUpState(voteUpButton.isChecked());
    }
    else if (v.getId() == R.id.vote_minus_one)
    {
      Log.v(PrideviaLogger.VOTE_LIST_TAG, "onClick button.isChecked(): " + voteDownButton.isChecked());
      updateVoteDownState(voteDownButton.isChecked());
    }
    else 
    {
      // Clicks from any other view leave the vote and the score untouched.
      return;
    }
    
    //update the displayed score
    updateScore();
  }

	/**
	 * The placeholder expanded item and the detached TextView let updateScore and getExpandedItem
	 * work before the real views are set. A null track skips setTrack, so voteState stays CLEAR.
	 */
	public PrideviaCandidateListEntry(Context context, Track theTrack){
		this.expandedItem = new PrideviaCandidateListExpandedItem();
		this.scoreTextView = new TextView(context);
		if (theTrack != null){
			this.setTrack(theTrack);
			this.expandedItem.setLastTimePlayedText(theTrack.lastPlayTime);
			this.expandedItem.setNumPlayedText(Integer.toString(theTrack.totalNumPlays));
		}
	}
}
