package com.pridevia.android.core;

/**
 * Lets callers trigger a candidate refresh without knowing the implementing class.
 */
public interface UpdateCandidateList {
	//Updates the list of candidates
	void updateCandidateList();
}
