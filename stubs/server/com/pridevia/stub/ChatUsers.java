package com.pridevia.stub;

import java.util.Map;

/**
 * What the chat relay of the stand-in server asks of the API stand-in's user state.
 */
public interface ChatUsers {
	/**
	 * The user holding this chat token (the "token" of getUserProperties / sign-in), as a map with
	 * identity, displayName, userName, gender, photoSizeOneUrl, photoSizeTwoUrl, moderator ("true" or
	 * "false"); null if none.
	 */
	Map<String, String> userByChatToken(String token);

	/**
	 * The track on the air at the station now, as a map with identity, title, artist, artwork (the
	 * album art URL); null for an unknown station.
	 */
	Map<String, String> onAirTrack(String stationIdentity);

	/**
	 * Records a moderator's warning or ban of a user in a station's room, so that
	 * isChatWarnedOnStation / isChatBannedOnStation answer it.
	 */
	void moderate(String userIdentity, String stationIdentity, boolean ban);
}
