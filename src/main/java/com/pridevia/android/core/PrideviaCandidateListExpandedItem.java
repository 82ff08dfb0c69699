/*
 * Holds the text shown in a row's expanded section: the play count and the last play time. Both
 * start as empty strings rather than null.
 */
package com.pridevia.android.core;

public class PrideviaCandidateListExpandedItem {
  private String numPlayedText;

	public String getNumPlayedText() {
	    return numPlayedText;
	}

	public void setNumPlayedText(String numPlayedText) {
	    this.numPlayedText = numPlayedText;
	}
	
	public void setLastTimePlayedText(String lastTimePlayedText){
		this.lastTimePlayedText = lastTimePlayedText;
	}
	
	public String getLastTimePlayedText(){
		return this.lastTimePlayedText;
	}
	  
  private String lastTimePlayedText;

	
  public PrideviaCandidateListExpandedItem(){
    numPlayedText = new String();
    lastTimePlayedText = new String();
  }
}
