/*
 * Stand-in for the chat server, for runs and tests on this machine. It relays per-station chat
 * rooms over TCP, one JSON object per line (UTF-8), as ChatService speaks it:
 *   client: {"type":"join","station":S,"token":T}, {"type":"message","message":{ChatMessage}},
 *           {"type":"presence","presence":{ChatPresenceMessage}}, {"type":"ping"}
 *   server: {"type":"joined"} or {"type":"refused","reason":"badToken"|"banned"}, then the room
 *           history (isHistory true) and one presence per occupant; {"type":"message",...},
 *           {"type":"presence",...}, {"type":"moderator","moderator":{"a":"warn"|"ban","s":S}},
 *           {"type":"pong"}
 * The server fills the sender fields (u, n, i, i2, s, userIdentity, packetId) from the user of the
 * join token. Presence status bit 1 = in the room, 2 = male, 8 = warned, 16 = moderator. Each new
 * track on the station's air is told to its room as a track play message (title, artist, artwork),
 * and a message over MAX_MESSAGE characters is answered, to its sender only, with a server message
 * (errType, b, userIdentity) instead of being relayed.
 */
package com.pridevia.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class ChatRelay {

	private static final int HISTORY_SIZE = 50;
	private static final int MAX_MESSAGE = 200;

	private final ObjectMapper jackson = new ObjectMapper();
	private final ChatUsers users;
	private final Map<String, Room> rooms = new HashMap<String, Room>();
	/** "station/user" keys of the bans and warnings given here */
	private final Set<String> banned = new HashSet<String>();
	private final Set<String> warned = new HashSet<String>();
	private final String packetPrefix = Long.toString(System.currentTimeMillis(), 36) + "-";
	private long packetCount = 0;
	private ServerSocket server;
	private Timer tracks;

	private static class Room {
		final List<Client> clients = new ArrayList<Client>();
		final LinkedList<ObjectNode> history = new LinkedList<ObjectNode>();
		String track;
	}

	public ChatRelay(ChatUsers users) {
		this.users = users;
	}

	public void start(int port) throws IOException {
		server = new ServerSocket(port);
		Thread accept = new Thread("chat-relay-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						new Client(server.accept()).start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		tracks = new Timer("chat-relay-tracks", true);
		tracks.schedule(new TimerTask() {
			@Override
			public void run() {
				announceTracks();
			}
		}, 1000, 1000);
	}

	public int port() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		tracks.cancel();
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Room room : rooms.values()) {
			for (Client client : new ArrayList<Client>(room.clients)) {
				client.close();
			}
		}
	}

	/**
	 * Records the warning or ban and tells the user in that room; a banned user is put out of it.
	 */
	public synchronized void moderate(String userIdentity, String stationIdentity, boolean ban) {
		users.moderate(userIdentity, stationIdentity, ban);
		(ban ? banned : warned).add(stationIdentity + "/" + userIdentity);
		Room room = rooms.get(stationIdentity);
		if (room != null) {
			ObjectNode moderator = jackson.createObjectNode();
			moderator.put("a", ban ? "ban" : "warn");
			moderator.put("s", stationIdentity);
			for (Client client : new ArrayList<Client>(room.clients)) {
				if (userIdentity.equals(client.user.get("identity"))) {
					client.send(packet("moderator", moderator));
					if (ban) {
						client.close();
					}
				}
			}
		}
	}

	private ObjectNode packet(String type, JsonNode payload) {
		ObjectNode packet = jackson.createObjectNode();
		packet.put("type", type);
		if (payload != null) {
			packet.put(type, payload);
		}
		return packet;
	}

	private int status(Map<String, String> user, String station, boolean inRoom) {
		return (inRoom ? 1 : 0) | ("male".equals(user.get("gender")) ? 2 : 0)
				| (warned.contains(station + "/" + user.get("identity")) ? 8 : 0)
				| ("true".equals(user.get("moderator")) ? 16 : 0);
	}

	private ObjectNode presence(Map<String, String> user, String station, boolean inRoom) {
		ObjectNode presence = jackson.createObjectNode();
		presence.put("userIdentity", user.get("identity"));
		presence.put("image2", user.get("photoSizeTwoUrl"));
		presence.put("status", status(user, station, inRoom));
		presence.put("userName", user.get("userName"));
		presence.put("displayName", user.get("displayName"));
		return packet("presence", presence);
	}

	private void broadcast(Room room, JsonNode packet) {
		for (Client client : room.clients) {
			client.send(packet);
		}
	}

	/**
	 * @return why the join is refused, or null when the client is now in the room
	 */
	private synchronized String enter(Client client, String station) {
		if (client.user == null || station == null) {
			return "badToken";
		}
		if (banned.contains(station + "/" + client.user.get("identity"))) {
			return "banned";
		}
		Room room = rooms.get(station);
		if (room == null) {
			room = new Room();
			rooms.put(station, room);
		}
		client.station = station;
		trackPlay(room, station);
		client.send(packet("joined", null));
		for (ObjectNode message : room.history) {
			ObjectNode copy = jackson.createObjectNode();
			copy.putAll(message);
			copy.put("isHistory", true);
			client.send(packet("message", copy));
		}
		Set<String> present = new HashSet<String>();
		for (Client other : room.clients) {
			if (present.add(other.user.get("identity"))) {
				client.send(presence(other.user, station, true));
			}
		}
		room.clients.add(client);
		broadcast(room, presence(client.user, station, true));
		return null;
	}

	private synchronized void leave(Client client) {
		Room room = rooms.get(client.station);
		if (room != null && room.clients.remove(client)) {
			for (Client other : room.clients) {
				if (other.user.get("identity").equals(client.user.get("identity"))) {
					return;
				}
			}
			broadcast(room, presence(client.user, client.station, false));
		}
	}

	private synchronized void message(Client client, JsonNode in) {
		if (banned.contains(client.station + "/" + client.user.get("identity"))) {
			return;
		}
		Map<String, String> user = client.user;
		ObjectNode message = jackson.createObjectNode();
		String text = in.path("b").asText();
		if (text.length() > MAX_MESSAGE) {
			message.put("errType", "messageTooLong");
			message.put("b", "Not sent: a message has at most " + MAX_MESSAGE + " characters.");
			message.put("userIdentity", user.get("identity"));
			message.put("isHistory", false);
			message.put("packetId", packetPrefix + (++packetCount));
			client.send(packet("message", message));
			return;
		}
		message.put("c", in.path("c").getTextValue());
		message.put("b", text);
		message.put("i", user.get("photoSizeOneUrl"));
		message.put("i2", user.get("photoSizeTwoUrl"));
		message.put("s", status(user, client.station, true));
		message.put("u", user.get("userName"));
		message.put("n", user.get("displayName"));
		message.put("userIdentity", user.get("identity"));
		message.put("isHistory", false);
		message.put("packetId", packetPrefix + (++packetCount));
		tell(rooms.get(client.station), message);
	}

	/** Adds the message to the room's history and sends it to everyone in the room. */
	private void tell(Room room, ObjectNode message) {
		room.history.add(message);
		if (room.history.size() > HISTORY_SIZE) {
			room.history.removeFirst();
		}
		broadcast(room, packet("message", message));
	}

	/** Tells the room of the station's track on the air, if it has not been told of it yet. */
	private void trackPlay(Room room, String station) {
		Map<String, String> track = users.onAirTrack(station);
		if (track != null && !track.get("identity").equals(room.track)) {
			room.track = track.get("identity");
			ObjectNode message = jackson.createObjectNode();
			message.put("title", track.get("title"));
			message.put("artist", track.get("artist"));
			message.put("artwork", track.get("artwork"));
			message.put("isHistory", false);
			message.put("packetId", packetPrefix + (++packetCount));
			tell(room, message);
		}
	}

	private synchronized void announceTracks() {
		for (Map.Entry<String, Room> room : rooms.entrySet()) {
			if (!room.getValue().clients.isEmpty()) {
				trackPlay(room.getValue(), room.getKey());
			}
		}
	}

	private synchronized void presence(Client client) {
		broadcast(rooms.get(client.station), presence(client.user, client.station, true));
	}

	/**
	 * One connection: a join first, then messages, presence and pings until it closes.
	 */
	private class Client extends Thread {
		private final Socket socket;
		private Writer out;
		Map<String, String> user;
		String station;

		Client(Socket socket) {
			super("chat-relay-client");
			setDaemon(true);
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				JsonNode request = jackson.readTree(String.valueOf(in.readLine()));
				user = users.userByChatToken(request.path("token").getTextValue());
				String refusal = enter(this, request.path("station").getTextValue());
				if (refusal != null) {
					ObjectNode refused = packet("refused", null);
					refused.put("reason", refusal);
					send(refused);
					return;
				}
				String line;
				while ((line = in.readLine()) != null) {
					JsonNode packet = jackson.readTree(line);
					String type = packet.path("type").getTextValue();
					if ("message".equals(type)) {
						message(this, packet.path("message"));
					} else if ("presence".equals(type)) {
						presence(this);
					} else if ("ping".equals(type)) {
						send(packet("pong", null));
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				if (station != null) {
					leave(this);
				}
				close();
			}
		}

		synchronized void send(JsonNode packet) {
			try {
				out.write(packet.toString() + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
