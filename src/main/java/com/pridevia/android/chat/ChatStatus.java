/*
 * Reads and sets the single-bit flags packed into a user's chat status number.
 */
package com.pridevia.android.chat;

public class ChatStatus {
    private static final int IS_ACTIVE_PARTICIPANT = 1;
    private static final int IS_MALE = 2;
    private static final int IS_BANNED = 4;
    private static final int IS_WARNED = 8;
    private static final int IS_PRIDEVIA_MODERATOR = 16;
    private static final int IS_STATION_MODERATOR = 32;
    private static final int IS_USER_MODERATOR = 64;
    private int _status = 0;
    
    /**
     * The status is unboxed, so a null Integer throws NullPointerException here.
     */
    public ChatStatus(Integer s) {
        _status = s.intValue();
    }
    
    /**
     * Example: status 49 is 1 + 16 + 32, so the user is an active participant, a Pridevia
     * moderator and a station moderator, and every other test is false.
     */
    public boolean isActiveParticipant() { return (_status & IS_ACTIVE_PARTICIPANT) != 0; }
    public boolean isMale() { return (_status & IS_MALE) != 0; }
    public boolean isBanned() { return (_status & IS_BANNED) != 0; }
    public boolean isWarned() { return (_status & IS_WARNED) != 0; }
    public boolean isPrideviaModerator() { return (_status & IS_PRIDEVIA_MODERATOR) != 0; }
    public boolean isStationModerator() { return (_status & IS_STATION_MODERATOR) != 0; }
    public boolean isUserModerator() { return (_status & IS_USER_MODERATOR) != 0; }
    
    /**
     * Each setter ORs its bit in or masks it out and leaves the other bits;
     * setActiveParticipant(false) turns 49 into 48.
     */
    public void setActiveParticipant(boolean b) { _status = b ? _status | IS_ACTIVE_PARTICIPANT : _status & ~IS_ACTIVE_PARTICIPANT; }
    public void setMale(boolean b) { _status = b ? _status | IS_MALE : _status & ~IS_MALE; }
    public void setBanned(boolean b) { _status = b ? _status | IS_BANNED : _status & ~IS_BANNED; }
    public void setWarned(boolean b) { _status = b ? _status | IS_WARNED : _status & ~IS_WARNED; }
    public void setPrideviaModerator(boolean b) { _status = b ? _status | IS_PRIDEVIA_MODERATOR : _status & ~IS_PRIDEVIA_MODERATOR; }
    public void setStationModerator(boolean b) { _status = b ? _status | IS_STATION_MODERATOR : _status & ~IS_STATION_MODERATOR; }
    public void setUserModerator(boolean b) { _status = b ? _status | IS_USER_MODERATOR : _status & ~IS_USER_MODERATOR; }
    
    /**
     * Returns the number with any setter changes applied.
     */
    public int getStatus() { return _status; }
}
