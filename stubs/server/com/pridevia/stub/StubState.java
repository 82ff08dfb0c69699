/*
 * Stand-in for the app's backend (API server, asset host and audio stream): the state and the
 * answers of the stand-in server. Users, stations, tracks and the game live in memory, seeded from
 * seed.json; every answer is computed from the request and this state. The on-air track of each
 * station moves on when its seconds are up, the best candidate (rocketed first, then by score)
 * goes on deck, and played tracks go to the history.
 */
package com.pridevia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;

import xmlwise.Plist;

public final class StubState implements ChatUsers {

	static final String COOKIE = "pridevia_auth";
	private static final int ON_DECK = 3;
	private static final int SENSITIVITY = 20;
	private static final long BOMB_MILLIS = 600000L;
	private static final long LISTEN_MILLIS = 30000L;
	private static final long ACTIVITY_MILLIS = 600000L;
	private static final int ACCOUNTS_PER_MACHINE = 5;
	private static final String[] PHOTO_SIZES = {"One", "Two", "Three", "Four", "Five", "Six", "Seven"};
	private static final String[] AUTH_PROPERTIES = {"userName", "displayName", "email", "stationIdentity", "identity",
			"token", "gender", "birthDate", "facebookUid"};
	/** Actions answered without a signed-in user; the others need the cookie. */
	private static final Set<String> PUBLIC = new HashSet<String>(Arrays.asList("authenticateUser2",
			"authenticateUserByFacebookCredentials", "createUserFromFacebook", "createUserAccount2",
			"isUserNameValidAndAvailable", "resendConfirmation2", "sendForgotPasswordEmail2", "androidAppCrash",
			"getStations", "getStationProperties", "getAllOnAirTracks", "getOnAirTrack", "getOnDeckTracks",
			"getCandidateTracks", "getPlayedTracks", "getGameTracks", "searchTracks", "searchArtists", "getArtistTracks",
			"getTracks"));

	private static final class Fail extends RuntimeException {
		final Map<String, String> reasons;

		Fail(Map<String, String> reasons) {
			super(null, null, false, false);
			this.reasons = reasons;
		}
	}

	private static final class User {
		String identity, userName, displayName, email, password, gender, birthDate, aboutMe, facebookUid, facebook, station;
		final String token = UUID.randomUUID().toString();
		boolean confirmed = true, banned, moderator;
		Set<String> clients;
		long created;
		int rockets, bombs, votes, rocketsFired, rocketsPlayed, bombsFired, photoVersion;
		byte[] photo;
		final Set<String> favoriteStations = new LinkedHashSet<String>();
		final Map<String, Long> favoriteTracks = new LinkedHashMap<String, Long>();
		final Map<String, String> chatWarnings = new HashMap<String, String>(), chatBans = new HashMap<String, String>();
	}

	private static final class Track {
		String identity, title, artist, artistUrlName, album, albumUrlName;
		int seconds;
		boolean featured, isNew;
	}

	private record Play(Track track, long time) {}

	private record Rocket(String user, String client, long time) {}

	private static final class Listen {
		String user, station;
		long last;
		boolean stopped;
	}

	private static final class Station {
		String identity, name, type, color, androidAndomediaId, iphoneAndomediaId;
		final List<String> genres = new ArrayList<String>(), broadcasters = new ArrayList<String>();
		final List<Track> catalog = new ArrayList<Track>(), onDeck = new ArrayList<Track>();
		final List<Play> history = new ArrayList<Play>();
		Track onAir;
		long onAirStart;
		int pastPlays;
		Rocket onAirRocket;
		final Map<String, Integer> onAirVotes = new HashMap<String, Integer>();
		final Map<Track, Map<String, Integer>> votes = new HashMap<Track, Map<String, Integer>>();
		final Map<Track, Rocket> rockets = new HashMap<Track, Rocket>();
		final Map<Track, Long> bombed = new HashMap<Track, Long>(), lastPlay = new HashMap<Track, Long>();
		final Map<Track, Integer> plays = new HashMap<Track, Integer>();
		final List<Long> activity = new ArrayList<Long>();
	}

	private final String base, streamBase;
	private final int rocketsLimit, bombsLimit;
	private final Set<String> reservedNames = new HashSet<String>(), broadcasting = new HashSet<String>();
	private final List<Map<String, Object>> genres = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> artists = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
	private final Map<String, Station> stations = new LinkedHashMap<String, Station>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Listen> listens = new HashMap<String, Listen>();
	private final Map<String, Integer> accountsByMachine = new HashMap<String, Integer>();
	public final List<JsonNode> crashReports = Collections.synchronizedList(new ArrayList<JsonNode>());
	private int lastUser, lastListen;

	StubState(JsonNode seed, String base, String streamBase) {
		this.base = base;
		this.streamBase = streamBase;
		long now = System.currentTimeMillis();
		rocketsLimit = seed.path("rockets").asInt();
		bombsLimit = seed.path("bombs").asInt();
		for (JsonNode n : seed.path("reservedNames")) {
			reservedNames.add(n.getTextValue());
		}
		for (JsonNode n : seed.path("broadcasting")) {
			broadcasting.add(n.getTextValue());
		}
		for (JsonNode n : seed.path("genres")) {
			genres.add(map("name", text(n, "name"), "urlName", text(n, "urlName")));
		}
		for (JsonNode n : seed.path("artists")) {
			artists.put(text(n, "urlName"), map("name", text(n, "name"), "urlName", text(n, "urlName")));
		}
		Map<String, String> albums = new HashMap<String, String>();
		for (JsonNode n : seed.path("albums")) {
			albums.put(text(n, "urlName"), text(n, "name"));
		}
		for (JsonNode n : seed.path("stations")) {
			Station s = new Station();
			s.identity = text(n, "identity");
			s.name = text(n, "name");
			s.type = text(n, "type");
			s.color = text(n, "color");
			s.androidAndomediaId = text(n, "androidAndomediaId");
			s.iphoneAndomediaId = text(n, "iphoneAndomediaId");
			s.genres.addAll(texts(n.path("genres")));
			s.broadcasters.addAll(texts(n.path("broadcasters")));
			s.pastPlays = n.path("pastPlays").asInt();
			stations.put(s.identity, s);
		}
		for (JsonNode n : seed.path("tracks")) {
			Track t = new Track();
			t.identity = text(n, "identity");
			t.title = text(n, "title");
			t.artistUrlName = text(n, "artist");
			t.artist = (String) artists.get(t.artistUrlName).get("name");
			t.albumUrlName = text(n, "album");
			t.album = albums.get(t.albumUrlName);
			t.seconds = n.path("seconds").asInt();
			t.featured = n.path("featured").asBoolean();
			t.isNew = n.path("new").asBoolean();
			tracks.put(t.identity, t);
			for (String station : texts(n.path("stations"))) {
				stations.get(station).catalog.add(t);
			}
		}
		for (JsonNode n : seed.path("users")) {
			User u = newUser(text(n, "identity"), text(n, "userName"), text(n, "email"), text(n, "gender"), now);
			u.password = text(n, "password");
			u.birthDate = text(n, "birthDate");
			u.aboutMe = text(n, "aboutMe");
			u.confirmed = n.path("confirmed").asBoolean(true);
			u.banned = n.path("banned").asBoolean();
			u.moderator = n.path("moderator").asBoolean();
			u.facebookUid = text(n, "facebookUid");
			u.facebook = text(n, "facebook");
			u.rockets = n.path("rockets").asInt(rocketsLimit);
			u.bombs = n.path("bombs").asInt(bombsLimit);
			if (n.has("clients")) {
				u.clients = new HashSet<String>(texts(n.path("clients")));
			}
			u.favoriteStations.addAll(texts(n.path("favoriteStations")));
			for (String track : texts(n.path("favoriteTracks"))) {
				u.favoriteTracks.put(track, now);
			}
		}
		// Each station starts a few tracks into its day, so it has a history from the start.
		for (Station s : stations.values()) {
			s.onAir = s.catalog.get(0);
			s.onAirStart = now - 90000L;
			s.plays.put(s.onAir, 1);
			s.lastPlay.put(s.onAir, s.onAirStart);
			refill(s, now);
			tick(s, now);
			// Before its day, a station given pastPlays had one play an hour, reaching back past 24 hours.
			for (int i = 1; i <= s.pastPlays; i++) {
				Track t = s.catalog.get(i % s.catalog.size());
				s.history.add(new Play(t, now - 90000L - i * 3600000L));
				s.plays.merge(t, 1, Integer::sum);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// The alpha API, the batch and the renegade API

	synchronized Map<String, Object> alpha(String uri, JsonNode q, HttpExchange x) {
		String action = text(q, "action");
		Map<String, Object> r = map("action", action, "result", true, "reasonMap", new LinkedHashMap<String, String>(),
				"serviceUri", uri);
		long now = System.currentTimeMillis();
		for (Station s : stations.values()) {
			tick(s, now);
		}
		try {
			act(action, q, x, r, now);
			System.out.println("API " + uri + " " + action + " -> ok");
		} catch (Fail f) {
			r.put("result", false);
			r.put("reasonMap", f.reasons);
			System.out.println("API " + uri + " " + action + " -> " + f.reasons);
		}
		return r;
	}

	synchronized Map<String, Object> batch(JsonNode q, HttpExchange x) {
		System.out.println("API /services/batch " + text(q, "action") + " (" + q.path("serviceCalls").size() + " calls)");
		List<Object> responses = new ArrayList<Object>();
		for (JsonNode call : q.path("serviceCalls")) {
			responses.add(alpha(text(call, "serviceUri"), call.path("post"), x));
		}
		return map("action", text(q, "action"), "result", true, "reasonMap", new LinkedHashMap<String, String>(),
				"serviceUri", "/services/batch", "serviceCallResponses", responses);
	}

	synchronized Map<String, Object> renegade(JsonNode q) {
		String operation = text(q, "operation");
		JsonNode p = q.path("parameters");
		Object result = null;
		String error = "unknownOperation";
		if ("get-asset-root".equals(operation)) {
			result = map("base-url", base);
		} else if ("get-broadcast-status".equals(operation)) {
			List<Object> statuses = new ArrayList<Object>();
			for (String affiliate : texts(p.path("affiliate-list"))) {
				statuses.add(map("affiliate-name", affiliate, "is-broadcasting", broadcasting.contains(affiliate)));
			}
			result = statuses;
		} else if ("process-and-hold".equals(operation)) {
			result = map("url", clip(text(p.path("input"), "voice"), text(p.path("input"), "text")));
		} else if ("get-user-authentication".equals(operation)) {
			User u = find(text(p, "login"));
			if (u != null && u.password != null && u.password.equals(text(p, "password"))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, u.identity);
				result = map("auth-token", session);
			}
			error = "badCredentials";
		}
		System.out.println("API /-/api/service " + operation + (result == null ? " -> " + error : " -> ok"));
		return result == null ? map("exception", map("error", error)) : map("result", result);
	}

	private void act(String action, JsonNode q, HttpExchange x, Map<String, Object> r, long now) {
		User u = signedIn(x, action);
		JsonNode props = q.path("propertyList");
		String client = x.getRequestHeaders().getFirst("x-pridevia-client-name");
		switch (String.valueOf(action)) {
		case "authenticateUser2": {
			User a = find(text(q, "userNameEmailOrIdentity"));
			if (a == null || a.password == null || !a.password.equals(text(q, "password"))) {
				fail("badCredentials");
			}
			signIn(a, client, x, r, props, now);
			break;
		}
		case "authenticateUserByFacebookCredentials": {
			User a = byFacebookUid(text(q, "facebookUid"));
			if (a == null || isEmpty(text(q, "facebookAccessToken"))) {
				fail("unknownUser");
			}
			if (!"connected".equals(a.facebook)) {
				r.put("userName", a.userName);
				r.put("email", a.email);
				fail("disconnected".equals(a.facebook) ? "disconnectedUser"
						: a.confirmed ? "unconnectedConfirmedUser" : "unconnectedKnownUser");
			}
			signIn(a, client, x, r, props, now);
			break;
		}
		case "createUserFromFacebook": {
			String uid = text(q, "facebookUid");
			if (isEmpty(uid) || isEmpty(text(q, "facebookAccessToken"))) {
				fail("badCredentials");
			}
			User other = byFacebookUid(uid);
			if (other != null && "connected".equals(other.facebook)) {
				fail("facebookUidTaken");
			}
			if (other != null) {
				other.facebookUid = null;
			}
			String name = "fb" + uid;
			for (int i = 2; find(name) != null; i++) {
				name = "fb" + uid + "_" + i;
			}
			User a = newUser(null, name, null, null, now);
			a.facebookUid = uid;
			a.facebook = "connected";
			signIn(a, client, x, r, props, now);
			break;
		}
		case "connectFacebookAccount": {
			String uid = text(q, "facebookUid");
			User other = byFacebookUid(uid);
			if (isEmpty(uid) || isEmpty(text(q, "facebookAccessToken"))) {
				fail("badCredentials");
			}
			if (other != null && other != u && "connected".equals(other.facebook)) {
				fail("facebookUidTaken");
			}
			if (other != null && other != u) {
				other.facebookUid = null;
			}
			u.facebookUid = uid;
			u.facebook = "connected";
			r.putAll(pick(user(u, true, null, now), props, AUTH_PROPERTIES));
			break;
		}
		case "createUserAccount2": {
			String machine = x.getRequestHeaders().getFirst("x-pridevia-machine-id");
			Map<String, String> reasons = new LinkedHashMap<String, String>();
			if (accountsByMachine.getOrDefault(machine, 0) >= ACCOUNTS_PER_MACHINE) {
				reasons.put("error", "tooManyAccounts");
			}
			putIfNotNull(reasons, "userName", userNameProblem(text(q, "userName")));
			String email = text(q, "email");
			putIfNotNull(reasons, "email", email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "malformed"
					: find(email) != null ? "taken" : null);
			String password = text(q, "password");
			putIfNotNull(reasons, "password", password == null || password.length() < 4 ? "tooShortOrSmall"
					: password.length() > 32 ? "tooLongOrLarge" : !password.equals(text(q, "passwordAgain")) ? "mismatch" : null);
			if (!reasons.isEmpty()) {
				throw new Fail(reasons);
			}
			accountsByMachine.merge(machine, 1, Integer::sum);
			String gender = text(q, "gender");
			User a = newUser(null, text(q, "userName"), email, gender == null ? null : gender.toLowerCase(), now);
			a.password = password;
			System.out.println("MAIL to " + email + ": welcome, " + a.userName);
			signIn(a, client, x, r, props, now);
			break;
		}
		case "isUserNameValidAndAvailable": {
			String problem = userNameProblem(text(q, "userName"));
			if (problem != null) {
				throw new Fail(reasons("userName", problem));
			}
			break;
		}
		case "resendConfirmation2": {
			User a = find(text(q, "userNameEmailOrIdentity"));
			if (a == null) {
				fail("unknownUser");
			}
			// The stand-in for the mail and its link: the account is confirmed at once.
			System.out.println("MAIL to " + a.email + ": confirmation for " + a.userName + " (confirmed)");
			a.confirmed = true;
			break;
		}
		case "sendForgotPasswordEmail2": {
			User a = find(text(q, "userNameEmailOrIdentity"));
			if (a == null) {
				fail("unknownUser");
			}
			System.out.println("MAIL to " + a.email + ": password reminder for " + a.userName);
			break;
		}
		case "getUserProperties": {
			String id = text(q, "userIdentity");
			User t = id == null ? u : users.get(id);
			if (t == null) {
				fail("unknownUser");
			}
			r.putAll(pick(user(t, t == u, stations.get(text(q, "stationIdentity")), now), props, null));
			break;
		}
		case "setUserProperties": {
			if (q.has("stationIdentity")) {
				u.station = station(q, null, true).identity;
			}
			if (q.has("aboutMe")) {
				u.aboutMe = text(q, "aboutMe");
			}
			break;
		}
		case "reportUserAbuse": {
			User t = users.get(text(q, "userIdentity"));
			if (t == null) {
				fail("unknownUser");
			}
			System.out.println("ABUSE " + u.userName + " reports " + t.userName + ": " + text(q, "reportText"));
			break;
		}
		case "isUserChatBannedOnStation": {
			String message = u.chatBans.get(station(q, u, true).identity);
			r.put("isChatBannedOnStation", message != null);
			r.put("lastChatBannedOnStationMessage", message);
			break;
		}
		case "isUserChatWarnedOnStation": {
			String message = u.chatWarnings.get(station(q, u, true).identity);
			r.put("isChatWarnedOnStation", message != null);
			r.put("lastChatWarnedOnStationMessage", message);
			break;
		}
		case "getStations": {
			List<Object> list = new ArrayList<Object>();
			for (Station s : stations.values()) {
				list.add(pick(station(s, u, now), props, null));
			}
			List<Object> stationGenres = new ArrayList<Object>();
			for (Map<String, Object> g : genres) {
				List<String> ids = new ArrayList<String>();
				for (Station s : stations.values()) {
					if (s.genres.contains(g.get("urlName"))) {
						ids.add(s.identity);
					}
				}
				stationGenres.add(map("genre", g, "stationIdentities", ids));
			}
			r.put("stations", list);
			r.put("genres", stationGenres);
			break;
		}
		case "getStationProperties": {
			List<Object> list = new ArrayList<Object>();
			for (String id : texts(q.path("stations"))) {
				if (stations.containsKey(id)) {
					list.add(pick(station(stations.get(id), u, now), props, null));
				}
			}
			r.put("stations", list);
			break;
		}
		case "getAllOnAirTracks": {
			List<Object> list = new ArrayList<Object>();
			for (Station s : stations.values()) {
				list.add(map("stationIdentity", s.identity, "onAirTrack", track(s.onAir, s, u, props, now)));
			}
			r.put("stations", list);
			break;
		}
		case "getOnAirTrack": {
			Station s = station(q, u, true);
			r.put("onAirTrack", track(s.onAir, s, u, props, now));
			break;
		}
		case "getOnDeckTracks": {
			Station s = station(q, u, true);
			r.put("onDeckTracks", tracks(s.onDeck, s, u, props, now));
			break;
		}
		case "getCandidateTracks": {
			Station s = station(q, u, true);
			List<Track> candidates = candidates(s, now);
			r.put("totalNumCandidates", candidates.size());
			r.put("candidateTracks", tracks(page(candidates, q, "pageNum", "pageSize"), s, u, props, now));
			break;
		}
		case "getGameTracks": {
			Station s = station(q, u, true);
			List<Track> candidates = candidates(s, now);
			r.put("onAirTrack", track(s.onAir, s, u, q.path("onAirPropertyList"), now));
			r.put("onDeckTracks", tracks(s.onDeck, s, u, q.path("onDeckPropertyList"), now));
			r.put("candidateTracks", tracks(page(candidates, q, "candidatePageNum", "candidatePageSize"), s, u,
					q.path("candidatePropertyList"), now));
			r.put("candidatePageNum", q.path("candidatePageNum").asInt(1));
			if (q.path("includeTotalNumCandidates").asBoolean()) {
				r.put("totalNumCandidates", candidates.size());
			}
			break;
		}
		case "getPlayedTracks": {
			Station s = station(q, u, true);
			long since = now - q.path("playedSinceInHours").asInt(24) * 3600000L;
			List<Map<String, Object>> played = new ArrayList<Map<String, Object>>();
			if (q.path("includeOnAir").asBoolean()) {
				played.add(track(s.onAir, s, u, props, now));
			}
			for (Play p : s.history) {
				if (p.time() >= since) {
					Map<String, Object> m = track(p.track(), s, u, props, now);
					m.put("lastPlayTime", time(p.time()));
					played.add(m);
				}
			}
			if (q.path("oldestFirst").asBoolean()) {
				Collections.reverse(played);
			}
			r.put("totalNumMatches", played.size());
			r.put("tracks", page(played, q, "pageNum", "pageSize"));
			break;
		}
		case "getTracks": {
			Station s = station(q, u, true);
			List<Track> list = byTitle(s.catalog);
			r.put("totalNumMatches", list.size());
			r.put("tracks", tracks(page(list, q, "pageNum", "pageSize"), s, u, props, now));
			break;
		}
		case "getFavoritedTracks": {
			String id = text(q, "userIdentity");
			User owner = id == null ? u : users.get(id);
			if (owner == null) {
				fail("unknownUser");
			}
			Station s = station(q, u, false);
			boolean stationOnly = q.path("inCurrentCatalogOnly").asBoolean();
			List<Map.Entry<String, Long>> favorites = new ArrayList<Map.Entry<String, Long>>(owner.favoriteTracks.entrySet());
			Collections.reverse(favorites);
			favorites.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
			if (String.valueOf(text(q, "sortBy")).endsWith("Ascending")) {
				Collections.reverse(favorites);
			}
			List<Track> list = new ArrayList<Track>();
			for (Map.Entry<String, Long> e : favorites) {
				Track t = tracks.get(e.getKey());
				if (!stationOnly || (s != null && s.catalog.contains(t))) {
					list.add(t);
				}
			}
			r.put("totalNumMatches", list.size());
			r.put("tracks", tracks(page(list, q, "pageNum", "pageSize"), s, u, props, now));
			break;
		}
		case "searchTracks": {
			String keyword = String.valueOf(text(q, "keyword")).toLowerCase();
			List<Track> list = new ArrayList<Track>();
			for (Track t : byTitle(tracks.values())) {
				if ((t.title + "\n" + t.artist + "\n" + t.album).toLowerCase().contains(keyword)) {
					list.add(t);
				}
			}
			r.put("totalNumMatches", list.size());
			r.put("tracks", tracks(page(list, q, "pageNum", "pageSize"), station(q, u, false), u, props, now));
			break;
		}
		case "searchArtists": {
			String keyword = String.valueOf(text(q, "keyword")).toLowerCase();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : artists.values()) {
				if (((String) a.get("name")).toLowerCase().contains(keyword)) {
					list.add(pick(a, props, null));
				}
			}
			r.put("totalNumMatches", list.size());
			r.put("artists", page(list, q, "pageNum", "pageSize"));
			break;
		}
		case "getArtistTracks": {
			if (!artists.containsKey(text(q, "urlName"))) {
				fail("unknownArtist");
			}
			List<Track> list = new ArrayList<Track>();
			for (Track t : byTitle(tracks.values())) {
				if (t.artistUrlName.equals(text(q, "urlName"))) {
					list.add(t);
				}
			}
			r.put("tracks", tracks(list, station(q, u, false), u, props, now));
			break;
		}
		case "addStationFavorite":
			u.favoriteStations.add(station(q, null, true).identity);
			break;
		case "removeStationFavorite":
			u.favoriteStations.remove(station(q, null, true).identity);
			break;
		case "addTrackFavorite":
			u.favoriteTracks.put(track(q).identity, now);
			break;
		case "removeTrackFavorite":
			u.favoriteTracks.remove(track(q).identity);
			break;
		case "setMyVote": {
			Station s = station(q, u, true);
			Track t = track(q);
			if (!queued(s, t)) {
				fail("trackNotVoteable");
			}
			vote(s.votes.computeIfAbsent(t, k -> new HashMap<String, Integer>()), u, q.path("vote").asInt(), now, s);
			break;
		}
		case "setMyOnAirVote": {
			Station s = station(q, u, true);
			if (track(q) != s.onAir) {
				fail("trackNotOnAir");
			}
			vote(s.onAirVotes, u, q.path("vote").asInt(), now, s);
			break;
		}
		case "votePlusOneForAllFavoritedTracks": {
			Station s = station(q, u, true);
			User owner = users.getOrDefault(text(q, "userIdentity"), u);
			for (String id : owner.favoriteTracks.keySet()) {
				Track t = tracks.get(id);
				if (queued(s, t)) {
					vote(s.votes.computeIfAbsent(t, k -> new HashMap<String, Integer>()), u, 1, now, s);
				}
			}
			break;
		}
		case "applyRocket": {
			Station s = station(q, u, true);
			Track t = track(q);
			if (!queued(s, t)) {
				fail("trackNotRocketable");
			}
			if (u.rockets <= 0) {
				fail("noRocketsRemaining");
			}
			u.rockets--;
			u.rocketsFired++;
			s.rockets.put(t, new Rocket(u.identity, client, now));
			s.activity.add(now);
			// A rocketed track plays next.
			s.onDeck.remove(t);
			s.onDeck.add(0, t);
			while (s.onDeck.size() > ON_DECK) {
				s.onDeck.remove(ON_DECK);
			}
			r.put("numRockets", u.rockets);
			r.put("numBombs", u.bombs);
			break;
		}
		case "applyBomb": {
			Station s = station(q, u, true);
			Track t = track(q);
			if (!queued(s, t)) {
				fail("trackNotBombable");
			}
			if (u.bombs <= 0) {
				fail("noBombsRemaining");
			}
			u.bombs--;
			u.bombsFired++;
			// A bombed track leaves the deck, loses its votes and rocket, and sinks to the bottom.
			s.bombed.put(t, now);
			s.votes.remove(t);
			s.rockets.remove(t);
			s.onDeck.remove(t);
			s.activity.add(now);
			refill(s, now);
			r.put("numRockets", u.rockets);
			r.put("numBombs", u.bombs);
			break;
		}
		case "getNumUnappliedRocketsAndBombs":
			r.put("numRockets", u.rockets);
			r.put("numBombs", u.bombs);
			r.put("numRocketsLimit", rocketsLimit);
			r.put("numBombsLimit", bombsLimit);
			break;
		case "recordStationStartListenEvent": {
			Listen l = new Listen();
			l.user = u.identity;
			l.station = station(q, u, true).identity;
			l.last = now;
			String id = "listen_" + (++lastListen);
			listens.put(id, l);
			r.put("timestamp", time(now));
			r.put("listenEventId", id);
			break;
		}
		case "recordStationListenEvent":
		case "recordStationStopListenEvent": {
			Listen l = listens.get(text(q, "listenEventId"));
			if (l == null || !l.user.equals(u.identity)) {
				fail("unknownListenEvent");
			}
			l.last = now;
			l.stopped = action.equals("recordStationStopListenEvent");
			r.put("timestamp", time(now));
			r.put("listenEventId", text(q, "listenEventId"));
			break;
		}
		case "androidAppCrash": {
			crashReports.add(q);
			for (Iterator<String> i = q.getFieldNames(); i.hasNext(); ) {
				String field = i.next();
				if (!field.equals("action") && !q.path(field).asText().isEmpty()) {
					System.out.println("CRASH " + field + ": " + q.path(field).asText());
				}
			}
			break;
		}
		default:
			fail("unknownAction");
		}
	}

	// ---------------------------------------------------------------------------------------
	// Users, sessions and the chat

	private User signedIn(HttpExchange x, String action) {
		String session = null;
		String header = x.getRequestHeaders().getFirst("Cookie");
		for (String c : header == null ? new String[0] : header.split(";")) {
			if (c.trim().startsWith(COOKIE + "=")) {
				session = c.trim().substring(COOKIE.length() + 1);
			}
		}
		User u = users.get(sessions.get(session));
		if (u == null && !PUBLIC.contains(action)) {
			fail(session == null ? "missingAuthenticationCookie" : "invalidAuthenticationCookie");
		}
		return u;
	}

	private void signIn(User u, String client, HttpExchange x, Map<String, Object> r, JsonNode props, long now) {
		if (u.banned) {
			fail("bannedUser");
		}
		if (!u.confirmed) {
			fail("unconfirmedUser");
		}
		if (u.clients != null && !u.clients.contains(client)) {
			fail("userNotAuthorizedOnClient");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, u.identity);
		x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Max-Age=2592000");
		r.putAll(pick(user(u, true, null, now), props, AUTH_PROPERTIES));
	}

	private User newUser(String identity, String userName, String email, String gender, long now) {
		User u = new User();
		u.identity = identity != null ? identity : "user_" + (lastUser + 1);
		lastUser = Math.max(lastUser, Integer.parseInt(u.identity.substring(5)));
		u.userName = userName;
		u.displayName = userName;
		u.email = email;
		u.gender = gender;
		u.created = now;
		u.rockets = rocketsLimit;
		u.bombs = bombsLimit;
		users.put(u.identity, u);
		return u;
	}

	/** The user with this user name, e-mail or identity. */
	private User find(String key) {
		for (User u : users.values()) {
			if (key != null && (key.equalsIgnoreCase(u.userName) || key.equalsIgnoreCase(u.email) || key.equals(u.identity))) {
				return u;
			}
		}
		return null;
	}

	private User byFacebookUid(String uid) {
		for (User u : users.values()) {
			if (uid != null && uid.equals(u.facebookUid)) {
				return u;
			}
		}
		return null;
	}

	private String userNameProblem(String name) {
		return name == null || name.length() < 3 ? "tooShortOrSmall" : name.length() > 20 ? "tooLongOrLarge"
				: !name.matches("[A-Za-z0-9][A-Za-z0-9_]*") ? "invalidCharacters"
				: reservedNames.contains(name.toLowerCase()) ? "unavailable" : find(name) != null ? "taken" : null;
	}

	/** A user's properties as getUserProperties gives them to the user, for tests to look at. */
	public synchronized Map<String, Object> userProperties(String identity) {
		return user(users.get(identity), true, null, System.currentTimeMillis());
	}

	private Map<String, Object> user(User t, boolean self, Station s, long now) {
		String photo = base + "/photo/" + t.identity + ".jpg?v=" + t.photoVersion;
		Map<String, Object> m = map("identity", t.identity, "userName", t.userName, "displayName", t.displayName,
				"gender", t.gender, "birthDate", t.birthDate, "facebookUid", "connected".equals(t.facebook) ? t.facebookUid : null,
				"stationIdentity", t.station,
				"aboutMe", t.aboutMe, "creationDate", time(t.created), "signatureUrl", clip(voice(t.gender), t.userName),
				"totalNumVotes", t.votes, "totalNumRockets", t.rocketsFired, "totalNumRocketsPlayed", t.rocketsPlayed,
				"totalNumBombs", t.bombsFired, "isConfirmed", t.confirmed, "isOnline", listening(t, now),
				"isPrideviaChatModerator", t.moderator, "isGlobalChatModerator", t.moderator,
				"isChatWarnedOnStation", s != null && t.chatWarnings.containsKey(s.identity),
				"isChatBannedOnStation", s != null && t.chatBans.containsKey(s.identity));
		for (String size : PHOTO_SIZES) {
			m.put("photoSize" + size + "Url", photo);
		}
		if (self) {
			m.put("email", t.email);
			m.put("token", t.token);
		}
		return m;
	}

	private boolean listening(User u, long now) {
		for (Listen l : listens.values()) {
			if (l.user.equals(u.identity) && !l.stopped && now - l.last < LISTEN_MILLIS) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized Map<String, String> userByChatToken(String token) {
		for (User u : users.values()) {
			if (u.token.equals(token)) {
				String photo = base + "/photo/" + u.identity + ".jpg?v=" + u.photoVersion;
				Map<String, String> m = new HashMap<String, String>();
				m.put("identity", u.identity);
				m.put("displayName", u.displayName);
				m.put("userName", u.userName);
				m.put("gender", u.gender);
				m.put("photoSizeOneUrl", photo);
				m.put("photoSizeTwoUrl", photo);
				return m;
			}
		}
		return null;
	}

	@Override
	public synchronized void moderate(String userIdentity, String stationIdentity, boolean ban) {
		User u = users.get(userIdentity);
		Station s = stations.get(stationIdentity);
		if (u != null && s != null) {
			(ban ? u.chatBans : u.chatWarnings).put(s.identity,
					(ban ? "You have been banned from the " : "You have been warned by a moderator in the ") + s.name + " chat");
			System.out.println("MODERATE " + u.userName + " " + (ban ? "banned" : "warned") + " on " + s.identity);
		}
	}

	/** Stores the photo of the multipart upload (part file_upload) for the cookie's user; gives the HTTP status. */
	synchronized int upload(HttpExchange x, byte[] body) {
		User u;
		try {
			u = signedIn(x, "upload");
		} catch (Fail f) {
			System.out.println("API /services/user/upload/photo -> " + f.reasons);
			return 403;
		}
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String boundary = type.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file_upload\"");
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n--" + boundary, start);
		if (part < 0 || start < 4 || end < 0) {
			System.out.println("API /services/user/upload/photo -> no file_upload part");
			return 400;
		}
		u.photo = Arrays.copyOfRange(body, start, end);
		u.photoVersion++;
		System.out.println("API /services/user/upload/photo -> " + u.photo.length + " bytes for " + u.userName);
		return 200;
	}

	synchronized byte[] photo(String identity) {
		User u = users.get(identity);
		return u == null ? null : u.photo;
	}

	// ---------------------------------------------------------------------------------------
	// Stations and the game

	synchronized boolean isStation(String identity) {
		return stations.containsKey(identity);
	}

	/** The station manifest: the stations with their stream on this server. */
	synchronized String plist() {
		List<Object> entries = new ArrayList<Object>();
		for (Station s : stations.values()) {
			entries.add(map("Identity", s.identity, "Version", 1, "Color", s.color, "AudioStream",
					streamBase + "/stream/" + s.identity, "affiliates", s.broadcasters));
		}
		return Plist.toPlist(entries);
	}

	private Station station(JsonNode q, User u, boolean required) {
		String id = text(q, "stationIdentity");
		Station s = stations.get(id == null && u != null ? u.station : id);
		if (s == null && required) {
			fail("unknownStation");
		}
		return s;
	}

	private Track track(JsonNode q) {
		Track t = tracks.get(text(q, "track"));
		if (t == null) {
			fail("unknownTrack");
		}
		return t;
	}

	private Map<String, Object> station(Station s, User u, long now) {
		int listeners = 0;
		Set<String> seen = new HashSet<String>();
		for (Listen l : listens.values()) {
			if (l.station.equals(s.identity) && !l.stopped && now - l.last < LISTEN_MILLIS && seen.add(l.user)) {
				listeners++;
			}
		}
		s.activity.removeIf(t -> now - t > ACTIVITY_MILLIS);
		List<Object> stationGenres = new ArrayList<Object>();
		for (Map<String, Object> g : genres) {
			if (s.genres.contains(g.get("urlName"))) {
				stationGenres.add(g);
			}
		}
		return map("identity", s.identity, "name", s.name, "type", s.type, "radioactivity",
				Math.min(100, 10 * s.activity.size()), "numUsersOnline", listeners, "favorited",
				u != null && u.favoriteStations.contains(s.identity), "broadcasters", s.broadcasters, "genres", stationGenres,
				"androidAndomediaId", s.androidAndomediaId, "iphoneAndomediaId", s.iphoneAndomediaId, "tuneable", true,
				"websiteSkinAssetRoot", base + "/asset/StationAssets/" + s.identity);
	}

	/** Moves the station on while its on-air track's time is up. */
	private void tick(Station s, long now) {
		while (now >= s.onAirStart + s.onAir.seconds * 1000L) {
			s.history.add(0, new Play(s.onAir, s.onAirStart));
			if (s.history.size() > 100) {
				s.history.remove(100);
			}
			s.onAirStart += s.onAir.seconds * 1000L;
			s.onAirVotes.clear();
			s.onAir = s.onDeck.remove(0);
			s.onAirRocket = s.rockets.remove(s.onAir);
			if (s.onAirRocket != null) {
				users.get(s.onAirRocket.user()).rocketsPlayed++;
			}
			s.votes.remove(s.onAir);
			s.plays.merge(s.onAir, 1, Integer::sum);
			s.lastPlay.put(s.onAir, s.onAirStart);
			refill(s, now);
		}
	}

	private void refill(Station s, long now) {
		while (s.onDeck.size() < ON_DECK) {
			s.onDeck.add(candidates(s, now).get(0));
		}
	}

	/** The station's tracks neither on air nor on deck: rocketed first, bombed last, then by score and least recent play. */
	private List<Track> candidates(Station s, long now) {
		List<Track> list = new ArrayList<Track>(s.catalog);
		list.remove(s.onAir);
		list.removeAll(s.onDeck);
		list.sort(Comparator.comparing((Track t) -> !s.rockets.containsKey(t))
				.thenComparing(t -> now - s.bombed.getOrDefault(t, 0L) < BOMB_MILLIS)
				.thenComparing(t -> -score(s, t))
				.thenComparing(t -> s.lastPlay.getOrDefault(t, 0L)));
		return list;
	}

	/** On deck or a candidate: open to votes, rockets and bombs. */
	private static boolean queued(Station s, Track t) {
		return s.catalog.contains(t) && t != s.onAir;
	}

	private static int score(Station s, Track t) {
		int score = 0;
		for (int v : s.votes.getOrDefault(t, Collections.<String, Integer>emptyMap()).values()) {
			score += v;
		}
		return score;
	}

	private void vote(Map<String, Integer> votes, User u, int vote, long now, Station s) {
		if (vote < -1 || vote > 1) {
			fail("badVote");
		}
		if (vote == 0) {
			votes.remove(u.identity);
		} else {
			votes.put(u.identity, vote);
			u.votes++;
			s.activity.add(now);
		}
	}

	private List<Map<String, Object>> tracks(Collection<Track> list, Station s, User u, JsonNode props, long now) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Track t : list) {
			result.add(track(t, s, u, props, now));
		}
		return result;
	}

	/** A track as the user sees it at the station (s may be null), with only the asked properties. */
	private Map<String, Object> track(Track t, Station s, User u, JsonNode props, long now) {
		String art = base + "/asset/art/" + t.albumUrlName + ".png";
		Map<String, Object> m = map("identity", t.identity, "title", t.title, "artist", t.artist, "artistUrlName",
				t.artistUrlName, "album", t.album, "featured", t.featured, "isNewInCatalog", t.isNew, "mediaType", "track",
				"playDuration", t.seconds, "favoriteable", true, "favorited", u != null && u.favoriteTracks.containsKey(t.identity),
				"dedicatable", false, "dedicated", false, "dedicatedFromMe", false, "blocked", false);
		for (String size : PHOTO_SIZES) {
			m.put("imageSize" + size + "Url", art);
		}
		if (s != null) {
			Map<String, Integer> votes = s.votes.getOrDefault(t, Collections.<String, Integer>emptyMap());
			m.put("stationIdentity", s.identity);
			m.put("inCurrentCatalog", s.catalog.contains(t));
			m.put("score", score(s, t));
			m.put("vote", u == null ? 0 : votes.getOrDefault(u.identity, 0));
			m.put("totalNumPlays", s.plays.getOrDefault(t, 0));
			m.put("lastPlayTime", s.lastPlay.containsKey(t) ? time(s.lastPlay.get(t)) : null);
			m.put("rocketable", queued(s, t));
			m.put("bombable", queued(s, t));
			Rocket rocket = s.rockets.get(t);
			m.put("rocketed", rocket != null);
			if (rocket != null) {
				int deck = s.onDeck.indexOf(t);
				long airs = s.onAirStart + s.onAir.seconds * 1000L;
				for (int i = 0; i < deck; i++) {
					airs += s.onDeck.get(i).seconds * 1000L;
				}
				m.put("rocketerIdentity", rocket.user());
				m.put("rocketerClient", rocket.client());
				m.put("userGender", users.get(rocket.user()).gender);
				m.put("rocketAgeInSeconds", (int) ((now - rocket.time()) / 1000));
				m.put("rocketLifeRemainingSeconds", deck < 0 ? 0 : (int) ((airs - now) / 1000));
			}
			if (t == s.onAir) {
				int popularity = 0;
				for (int v : s.onAirVotes.values()) {
					popularity += v * SENSITIVITY;
				}
				m.put("onAirVote", u == null ? 0 : s.onAirVotes.getOrDefault(u.identity, 0));
				m.put("onAirPopularity", Math.max(-100, Math.min(100, popularity)));
				m.put("onAirPopularitySensitivityForPositivePopularity", SENSITIVITY);
				m.put("onAirPopularitySensitivityForNegativePopularity", SENSITIVITY);
				m.put("onAirVoteable", true);
				m.put("onAirRemainingSeconds", (int) ((s.onAirStart + t.seconds * 1000L - now + 999) / 1000));
				m.put("numRocketsForRocketPlay", 1);
				m.put("numRocketsForRocketFullRocks", 1);
				User rocketer = s.onAirRocket == null ? null : users.get(s.onAirRocket.user());
				m.put("onAirRocketed", rocketer != null);
				if (rocketer != null) {
					String photo = base + "/photo/" + rocketer.identity + ".jpg?v=" + rocketer.photoVersion;
					m.put("onAirRocketerIdentity", rocketer.identity);
					m.put("onAirRocketerUserName", rocketer.userName);
					m.put("onAirRocketerDisplayName", rocketer.displayName);
					m.put("onAirRocketerPhotoSizeTwoUrl", photo);
					m.put("onAirRocketerPhotoSizeFourUrl", photo);
					m.put("onAirRocketerGender", rocketer.gender);
					m.put("onAirRocketerClient", s.onAirRocket.client());
				}
			}
		}
		return pick(m, props, null);
	}

	// ---------------------------------------------------------------------------------------
	// Helpers

	/** m with only the keys in props (if any, else in defaults, if any), always with its identity. */
	private static Map<String, Object> pick(Map<String, Object> m, JsonNode props, String[] defaults) {
		List<String> keep = props.isArray() ? texts(props) : defaults == null ? null : Arrays.asList(defaults);
		if (keep != null) {
			m.keySet().removeIf(k -> !k.equals("identity") && !keep.contains(k));
		}
		return m;
	}

	private static <T> List<T> page(List<T> list, JsonNode q, String pageNumField, String pageSizeField) {
		int size = q.path(pageSizeField).asInt(15);
		int from = Math.max(0, (q.path(pageNumField).asInt(1) - 1) * size);
		return new ArrayList<T>(list.subList(Math.min(from, list.size()), Math.min(from + Math.max(size, 0), list.size())));
	}

	private static List<Track> byTitle(Collection<Track> list) {
		List<Track> sorted = new ArrayList<Track>(list);
		sorted.sort(Comparator.comparing((Track t) -> t.title.toLowerCase()));
		return sorted;
	}

	private String clip(String voice, String text) {
		try {
			return base + "/tts/" + voice + "/" + URLEncoder.encode(String.valueOf(text), "UTF-8") + ".mp3";
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String voice(String gender) {
		return "male".equals(gender) ? "t-bone" : "t-joan";
	}

	private static String time(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private static String text(JsonNode n, String field) {
		return n.path(field).getTextValue();
	}

	private static List<String> texts(JsonNode array) {
		List<String> list = new ArrayList<String>();
		for (JsonNode n : array) {
			list.add(n.getTextValue());
		}
		return list;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Map<String, String> reasons(String key, String value) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put(key, value);
		return m;
	}

	private static void putIfNotNull(Map<String, String> m, String key, String value) {
		if (value != null) {
			m.put(key, value);
		}
	}

	private static void fail(String error) {
		throw new Fail(reasons("error", error));
	}
}
