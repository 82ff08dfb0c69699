/*
 * Runs one chat room connection at a time and serves it to bound clients through LocalBinder. On
 * creation it binds GameService, and API calls wait on gameServiceBound before using it.
 * startStationChat fetches chat properties, joins the room and hands the socket to a RoomReader
 * thread, which posts packets to the caller's Handler. The socket field marks which room is
 * current. A reader reports connectionFailed only if its own socket is still current when it ends,
 * so planned closes stay quiet. Sending needs a joined room, and callers start the ping timer
 * separately.
 */
package com.pridevia.android.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pridevia.android.chat.ChatMessage;
import com.pridevia.android.chat.ChatModeratorMessage;
import com.pridevia.android.chat.ChatPresenceMessage;
import com.pridevia.android.chat.ChatStatus;
import com.pridevia.android.chat.EmoticonsJson;
import com.pridevia.android.core.HttpUtils;
import com.pridevia.android.core.PrideviaApplicationProperties;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.api.AssetRootRequest;
import com.pridevia.android.core.api.GetIsUserBannedOnStation;
import com.pridevia.android.core.api.GetIsUserWarnedOnStation;
import com.pridevia.android.core.api.GetUserChatProperties;
import com.pridevia.android.core.api.PrideviaApiRequest;
import com.pridevia.android.core.api.PrideviaApiResponse;
import com.pridevia.android.core.api.PrideviaTransportCallback;
import com.pridevia.controllers.PrideviaChatController;
import com.pridevia.radio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Keeps the connection to the current station's chat room. The chat server (getChatServer(),
 * "host:port") takes a TCP socket carrying one JSON object per line in UTF-8, each with a "type":
 * join (station, token) answered by joined or refused (reason), message, presence, moderator,
 * ping and pong. Room traffic is read on a thread of its own and handed to the station's
 * ChatServiceCallback through the Handler given to startStationChat. API calls go through
 * GameService, so they share its sign-in.
 */
public final class ChatService extends Service {

	private static final String TAG = ChatService.class.getSimpleName();

	/**
	 * setPackage limits the intent to this app's package, so bindService resolves GameService
	 * within the app.
	 */
	private static final Intent GAME_SERVICE_INTENT = new Intent(GameService.class.getName()).setPackage(R.class.getPackage().getName());
	/**
	 * The emoticon list and its images live here under the asset base URL.
	 */
	private static final String EMOTICON_PATH = "/asset/emoticons/";
	private static final String EMOTICON_LIST = "emoticons.json";
	/**
	 * Milliseconds. Used for the socket connect, the join reply read, the wait for GameService to
	 * bind, and emoticon downloads.
	 */
	private static final int TIMEOUT = 20000;
	/**
	 * Milliseconds before the first ping and between pings.
	 */
	private static final long PING_INTERVAL = 30000L;

	private static final ObjectMapper jackson = new ObjectMapper();

	static {
		// Unknown JSON properties are ignored when mapping to classes such as EmoticonsJson, so
		// extra fields do not fail the parse.
		jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Receives one station's chat traffic, always on the Handler passed to startStationChat.
	 */
	public abstract class ChatServiceCallback {
		protected abstract void messageReceived(ChatMessage chatMessage, boolean isMale);

		protected abstract void moderatorMessageReceived(ChatModeratorMessage moderatorMessage);

		protected abstract void presenceReceived(ChatPresenceMessage chatPresenceMessage);

		/**
		 * The room's connection broke; not called after disconnectFromStation or a ban.
		 */
		protected abstract void connectionFailed();
	}

	public class LocalBinder extends Binder {
		public ChatService getService() {
			return ChatService.this;
		}
	}

	private final LocalBinder mBinder = new LocalBinder();

	private GameService gameService = null;
	/**
	 * Counted down once, when GameService first connects. doRequest waits on it, so a request made
	 * before the bind completes waits up to TIMEOUT instead of failing at once.
	 */
	private final CountDownLatch gameServiceBound = new CountDownLatch(1);

	/**
	 * startStationChat, disconnectFromStation and disconnectChat run one at a time on it. The
	 * socket, writer and ping timer are guarded by this service's own lock.
	 */
	private final Object stationLock = new Object();
	/**
	 * socket and writer are set and cleared together, so writer is non-null only while a room is
	 * joined.
	 */
	private Socket socket = null;
	private Writer writer = null;
	private Timer pingTimer = null;
	/**
	 * The send methods read it without a lock. It is set once GetUserChatProperties succeeds with
	 * no ban.
	 */
	private volatile GetUserChatProperties.Response chatProperties = null;
	/**
	 * Written by startStationChat and by a reader thread on a ban, and read from any thread
	 * through isBanned.
	 */
	private volatile boolean banned = false;

	private File emoticonDir;
	/**
	 * Both stay null until the first full emoticon load succeeds. A failed load leaves them null,
	 * so the next startStationChat tries again.
	 */
	private volatile List<EmoticonsJson.EmoticonsArrayEntry> emoticonsList = null;
	private volatile Map<String, EmoticonsJson.EmoticonsArrayEntry> emoticons = null;

	private final ServiceConnection gameServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "game service connected");
			gameService = ((GameService.LocalBinder) service).getService();
			// Releases every doRequest that is waiting for the bind.
			gameServiceBound.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "game service disconnected");
		}
	};

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		// getDir creates the private directory if needed. Images are saved there under their img
		// names.
		emoticonDir = getDir("emoticons", Context.MODE_PRIVATE);
		// Bound and unbound through the application context, because unbindService needs the same
		// context that made the binding.
		getApplicationContext().bindService(GAME_SERVICE_INTENT, gameServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Log.i(TAG, "binding for " + intent);
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		stopPingTimer();
		closeConnection();
		getApplicationContext().unbindService(gameServiceConnection);
		super.onDestroy();
	}

	/**
	 * Blocking: leaves any room, loads the emoticons if they are not yet loaded, gets the user's
	 * chat properties for the station and joins its room.
	 *
	 * @return whether the room was joined; when not, isBanned() tells whether a ban is the cause
	 */
	public boolean startStationChat(String stationIdentity, ChatServiceCallback callback, Handler handler) {
		// stationLock is held for the whole join, network waits included, so concurrent joins and
		// disconnects wait until this join ends.
		synchronized (stationLock) {
			stopPingTimer();
			// Clearing the old socket first means the old room's reader finds itself no longer
			// current and ends without calling connectionFailed.
			closeConnection();
			if (emoticons == null) {
				// Emoticons load on the first join that finds them unloaded. A load failure is
				// only logged, and the join goes on.
				loadEmoticons();
			}
			try {
				GetUserChatProperties.Response properties = doRequest(new GetUserChatProperties(stationIdentity));
				// banned is set before the result check, so isBanned reflects this station even
				// when the join stops here. If the request itself fails, doRequest throws and
				// banned keeps its earlier value.
				banned = properties.isChatBannedOnStation;
				if (!properties.result || banned) {
					Log.i(TAG, "no chat on " + stationIdentity + " banned " + banned + " " + properties.reasonMap);
					return false;
				}
				chatProperties = properties;

				// The configured value is host:port; for host:4000, server[0] is host and
				// server[1] parses to 4000. A value without a colon throws, and the join returns
				// false.
				String[] server = PrideviaSystemConfiguration.get(this).getChatServer().split(":");
				Socket roomSocket = new Socket();
				roomSocket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])), TIMEOUT);
				BufferedReader reader = new BufferedReader(new InputStreamReader(roomSocket.getInputStream(), "UTF-8"));
				Writer roomWriter = new OutputStreamWriter(roomSocket.getOutputStream(), "UTF-8");

				ObjectNode join = jackson.createObjectNode();
				join.put("type", "join");
				join.put("station", stationIdentity);
				join.put("token", properties.token);
				// The join is one JSON line carrying the station and the token from the chat
				// properties. flush sends it at once instead of when the buffer fills.
				roomWriter.write(join.toString() + "\n");
				roomWriter.flush();

				// This read timeout covers only the join reply. If no reply comes within 20 s, the
				// read throws and the catch below treats it as a failed join.
				roomSocket.setSoTimeout(TIMEOUT);
				String line = reader.readLine();
				// A null line means the server closed the connection. Parsing {} then gives no
				// type, so it counts as a refusal.
				JsonNode reply = jackson.readTree(line == null ? "{}" : line);
				if (!"joined".equals(reply.path("type").getTextValue())) {
					Log.i(TAG, "chat server refused " + stationIdentity + ": " + line);
					// Only a refusal whose reason is banned sets banned. Other refusals clear it.
					banned = "banned".equals(reply.path("reason").getTextValue());
					roomSocket.close();
					return false;
				}
				// A timeout of 0 lets the reader wait without limit between packets.
				roomSocket.setSoTimeout(0);
				// Published under this service's lock, which send, isCurrent and closeConnection
				// also take.
				synchronized (this) {
					socket = roomSocket;
					writer = roomWriter;
				}
				// The reader starts only after the socket is published, so its first isCurrent
				// check sees its own socket.
				new RoomReader(roomSocket, reader, callback, handler).start();
				Log.i(TAG, "joined chat on " + stationIdentity);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "unable to join chat on " + stationIdentity, e);
				return false;
			}
		}
	}

	/**
	 * Repeated calls keep the one timer, which runs on a daemon thread. Each tick calls send,
	 * which does nothing while no room is joined.
	 */
	public synchronized void startPingTimer() {
		if (pingTimer == null) {
			pingTimer = new Timer("pridevia-chat-ping", true);
			pingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					send("{\"type\":\"ping\"}");
				}
			}, PING_INTERVAL, PING_INTERVAL);
		}
	}

	public synchronized void stopPingTimer() {
		if (pingTimer != null) {
			// A cancelled Timer cannot be reused, so it is dropped and startPingTimer builds a new
			// one.
			pingTimer.cancel();
			pingTimer = null;
		}
	}

	public boolean isBanned() {
		return banned;
	}

	/**
	 * The room's reader then sees its socket is no longer current and ends without reporting a
	 * failure.
	 */
	public void disconnectFromStation() {
		synchronized (stationLock) {
			stopPingTimer();
			closeConnection();
		}
	}

	/**
	 * Leaves the room and forgets the user's chat properties.
	 */
	public void disconnectChat() {
		synchronized (stationLock) {
			// Java monitors are reentrant, so the same thread takes stationLock again inside
			// disconnectFromStation.
			disconnectFromStation();
			chatProperties = null;
		}
	}

	public void sendChatMessage(String message) {
		// Copied to a local so the properties cannot change between the null check and their use.
		// With no properties, or no joined room, the message is dropped.
		GetUserChatProperties.Response p = chatProperties;
		if (p != null) {
			ChatMessage chatMessage = new ChatMessage(PrideviaSystemConfiguration.get(this).getClientName(), message,
					p.photoSizeOneUrl, p.photoSizeTwoUrl, chatStatus(p), p.userName, p.displayName);
			chatMessage.userIdentity = p.identity;
			// The message's JSON is nested under a message key, which is where RoomReader looks
			// for it.
			send("{\"type\":\"message\",\"message\":" + chatMessage.toJson() + "}");
		}
	}

	public void sendPresenceMessage() {
		GetUserChatProperties.Response p = chatProperties;
		if (p != null) {
			ChatPresenceMessage presence = new ChatPresenceMessage(p.identity, p.photoSizeTwoUrl, chatStatus(p), p.userName, p.displayName);
			send("{\"type\":\"presence\",\"presence\":" + presence.toJson() + "}");
		}
	}

	/**
	 * Sorted by group, then image name; null until loaded.
	 */
	public List<EmoticonsJson.EmoticonsArrayEntry> getEmoticonsList() {
		return emoticonsList;
	}

	/**
	 * Keyed by image file name; null until loaded.
	 */
	public Map<String, EmoticonsJson.EmoticonsArrayEntry> getEmoticons() {
		return emoticons;
	}

	/**
	 * Holds the emoticon images under their img names.
	 */
	public File getEmoticonDir() {
		return emoticonDir;
	}

	public boolean isUserBlocked(String userIdentity) {
		// A null stored set counts as nobody blocked.
		Set<String> blocked = PrideviaUserProperties.getInstance().getBlockedChatUsers();
		return blocked != null && blocked.contains(userIdentity);
	}

	public void blockUser(String userIdentity) {
		Set<String> blocked = PrideviaUserProperties.getInstance().getBlockedChatUsers();
		// The set is copied before the change, so the stored instance is never changed in place
		// and the setter always gets a new set. Adding an id that is already there changes
		// nothing.
		blocked = blocked == null ? new HashSet<String>() : new HashSet<String>(blocked);
		blocked.add(userIdentity);
		PrideviaUserProperties.getInstance().setBlockedChatUsers(blocked);
	}

	public void unblockUser(String userIdentity) {
		Set<String> blocked = PrideviaUserProperties.getInstance().getBlockedChatUsers();
		// With no stored set there is nothing to remove, and nothing is written.
		if (blocked != null) {
			blocked = new HashSet<String>(blocked);
			blocked.remove(userIdentity);
			PrideviaUserProperties.getInstance().setBlockedChatUsers(blocked);
		}
	}

	/**
	 * Shows the banned notice in the chat list, then a dialog with the moderator's ban message.
	 */
	public void showBanMessage(String stationIdentity, final Handler handler, final PrideviaChatController controller) {
		// The banned notice shows at once. The dialog follows only after the request returns.
		controller.showBanned();
		controller.getGameService().startRequest(new GetIsUserBannedOnStation(stationIdentity),
				new PrideviaTransportCallback<GetIsUserBannedOnStation, GetIsUserBannedOnStation.Response>() {
					@Override
					public void onTransportSuccess(GetIsUserBannedOnStation request, GetIsUserBannedOnStation.Response response) {
						showDialog(handler, controller, "Banned from chat", response.lastChatBannedOnStationMessage,
								"You have been banned from this chat room.");
					}

					@Override
					public void onTransportFailure(GetIsUserBannedOnStation request) {
						showDialog(handler, controller, "Banned from chat", null, "You have been banned from this chat room.");
					}
				});
	}

	/**
	 * Shows a dialog with the moderator's warning message.
	 */
	public void showWarnMessage(String stationIdentity, final Handler handler, final PrideviaChatController controller) {
		controller.getGameService().startRequest(new GetIsUserWarnedOnStation(stationIdentity),
				new PrideviaTransportCallback<GetIsUserWarnedOnStation, GetIsUserWarnedOnStation.Response>() {
					@Override
					public void onTransportSuccess(GetIsUserWarnedOnStation request, GetIsUserWarnedOnStation.Response response) {
						showDialog(handler, controller, "Warning", response.lastChatWarnedOnStationMessage,
								"A moderator has warned you about your behavior in this chat room.");
					}

					@Override
					public void onTransportFailure(GetIsUserWarnedOnStation request) {
						showDialog(handler, controller, "Warning", null, "A moderator has warned you about your behavior in this chat room.");
					}
				});
	}

	private void showDialog(Handler handler, final PrideviaChatController controller, final String title, final String message,
			final String defaultMessage) {
		// Posted to the caller's handler, so the dialog is built on that handler's thread
		// whichever thread the transport callback came on.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty or missing moderator message, or a failed request, falls back to the
				// default text.
				new AlertDialog.Builder(controller.getContext()).setTitle(title)
						.setMessage(message == null || message.length() == 0 ? defaultMessage : message).setNeutralButton("OK", null).show();
			}
		});
	}

	/**
	 * The user's status bits as ChatStatus packs them.
	 */
	private static int chatStatus(GetUserChatProperties.Response p) {
		// Starts with no bits set. Every sender is marked an active participant, and the gender
		// bit is set only for the exact string male.
		ChatStatus status = new ChatStatus(0);
		status.setActiveParticipant(true);
		status.setMale("male".equals(p.gender));
		status.setWarned(p.isChatWarnedOnStation);
		status.setPrideviaModerator(p.isPrideviaChatModerator);
		status.setStationModerator(p.isStationChatModeratorOnStation);
		status.setUserModerator(p.isUserChatModeratorOnStation);
		return status.getStatus();
	}

	/**
	 * A failed write closes the socket, so the room's reader reports the broken connection.
	 */
	private synchronized void send(String line) {
		// With no joined room, writer is null and the line is dropped without error.
		if (writer != null) {
			try {
				writer.write(line + "\n");
				writer.flush();
			} catch (IOException e) {
				Log.w(TAG, "chat write failed", e);
				try {
					// socket is non-null here, because it is set and cleared together with writer
					// under this same lock.
					socket.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	/**
	 * Clearing the socket first tells its reader that the close is meant.
	 */
	private synchronized void closeConnection() {
		if (socket != null) {
			try {
				// Closing makes the reader's blocked readLine throw. The reader's
				// closeConnection(Socket) then waits for this lock and finds socket null.
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
			writer = null;
		}
	}

	private synchronized boolean isCurrent(Socket roomSocket) {
		// Compared by identity, so the reader of an older room sees false once another room is
		// joined or the room is left.
		return socket == roomSocket;
	}

	/**
	 * Closes the room's socket if it is still the current one.
	 *
	 * @return whether it was
	 */
	private synchronized boolean closeConnection(Socket roomSocket) {
		if (socket != roomSocket) {
			return false;
		}
		// A room that has ended takes its ping timer with it.
		stopPingTimer();
		closeConnection();
		return true;
	}

	/**
	 * Runs the request through GameService and waits for its answer.
	 */
	private <T extends PrideviaApiRequest<B>, B extends PrideviaApiResponse> B doRequest(T request) throws Exception {
		// Throws an IOException if GameService has not connected within 20 s.
		if (!gameServiceBound.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
			throw new IOException("game service not bound");
		}
		// A one-element list carries the answer out of the callback. The latch's countDown and
		// await make that write visible to this thread.
		final List<B> response = new ArrayList<B>(1);
		final CountDownLatch done = new CountDownLatch(1);
		gameService.startRequest(request, new PrideviaTransportCallback<T, B>() {
			@Override
			public void onTransportSuccess(T request, B r) {
				response.add(r);
				done.countDown();
			}

			@Override
			public void onTransportFailure(T request) {
				done.countDown();
			}
		});
		// Waits with no time limit for the transport to answer either way.
		done.await();
		if (response.isEmpty()) {
			// A transport failure leaves the list empty and becomes an IOException, which callers
			// catch as a failed join or load.
			throw new IOException("transport failure for " + request.toJson());
		}
		return response.get(0);
	}

	/**
	 * Gets the emoticon list from the asset server and its images into getEmoticonDir(). Images are
	 * fetched again when the list's URL differs from the one stored last time, or when missing.
	 */
	private void loadEmoticons() {
		try {
			AssetRootRequest.Response root = doRequest(new AssetRootRequest("iphone"));
			// The images and the list share one URL: baseUrl followed by the emoticon path, with
			// emoticons.json appended for the list.
			String url = root.result.baseUrl + EMOTICON_PATH;
			EmoticonsJson json = jackson.readValue(HttpUtils.getUrl(url + EMOTICON_LIST), EmoticonsJson.class);
			PrideviaApplicationProperties appProperties = PrideviaApplicationProperties.getInstance();
			// If the asset URL has changed since the last successful load, every image is
			// downloaded again and replaces the older file.
			boolean sameUrl = url.equals(appProperties.getCurrentEmoticonUrl());

			Map<String, EmoticonsJson.EmoticonsArrayEntry> map = new HashMap<String, EmoticonsJson.EmoticonsArrayEntry>();
			for (EmoticonsJson.EmoticonsArrayEntry emoticon : json.icons) {
				// Each entry is prepared by its own methods before its url is read for the
				// download.
				emoticon.compile();
				emoticon.completeImgUrl(url);
				File file = new File(emoticonDir, emoticon.img);
				// Example: with the same URL as last time and the file present, the download is
				// skipped; a changed URL or a missing file downloads it.
				if (!sameUrl || !file.exists()) {
					// One failed download throws out of the loop. Nothing is published and the URL
					// is not stored, so the next join runs the whole load again.
					download(emoticon.url, file);
				}
				// Entries with the same img name collapse to the last one read.
				map.put(emoticon.img, emoticon);
			}
			// Stored only after every image is on disk.
			appProperties.setCurrentEmoticonUrl(url);

			List<EmoticonsJson.EmoticonsArrayEntry> list = new ArrayList<EmoticonsJson.EmoticonsArrayEntry>(map.values());
			Collections.sort(list);
			// The list is published before the map, and callers test the map, so a non-null map
			// means the list is set too.
			emoticonsList = list;
			emoticons = map;
			Log.i(TAG, "loaded " + list.size() + " emoticons from " + url);
		} catch (Exception e) {
			Log.e(TAG, "unable to load emoticons", e);
		}
	}

	private static void download(String url, File file) throws Exception {
		InputStream in = HttpUtils.getUrlInputStream(url, TIMEOUT);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				// read returns -1 at the end of the stream, which ends the copy.
				while ((len = in.read(buffer)) >= 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				// The output is closed inside the input's try, so both streams close even if the
				// copy or a close throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads one room's traffic and posts each packet to the callback on the handler.
	 */
	private final class RoomReader extends Thread {
		/**
		 * The socket this reader serves. It is compared with the service's current socket to learn
		 * whether this room is still the live one.
		 */
		private final Socket roomSocket;
		private final BufferedReader reader;
		private final ChatServiceCallback callback;
		private final Handler handler;

		RoomReader(Socket roomSocket, BufferedReader reader, ChatServiceCallback callback, Handler handler) {
			super("pridevia-chat-reader");
			this.roomSocket = roomSocket;
			this.reader = reader;
			this.callback = callback;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				String line;
				// The loop ends at end of stream, on a read error, or once the room is no longer
				// current. A line read after leaving is not handled.
				while ((line = reader.readLine()) != null && isCurrent(roomSocket)) {
					received(jackson.readTree(line));
				}
			} catch (Exception e) {
				// A socket closed by a disconnect or a failed write ends up here as an exception,
				// which ends the loop.
				Log.i(TAG, "chat connection closed: " + e);
			}
			// connectionFailed is posted only if this socket was still current, meaning the server
			// closed it or a write failed. After a disconnect, a newer join or a ban, this returns
			// false.
			if (closeConnection(roomSocket)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.connectionFailed();
					}
				});
			}
		}

		private void received(JsonNode packet) {
			// A missing type gives null. Packets of any type other than the three below, pong
			// included, are ignored.
			String type = packet.path("type").getTextValue();
			if ("message".equals(type)) {
				final ChatMessage message = ChatMessage.fromJsonString(packet.get("message").toString());
				// Messages from users on the local block list are dropped before they reach the
				// callback.
				if (!isUserBlocked(message.userIdentity)) {
					// A message with no status value counts as not male.
					final boolean isMale = message.s != null && new ChatStatus(message.s).isMale();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.messageReceived(message, isMale);
						}
					});
				}
			} else if ("presence".equals(type)) {
				final ChatPresenceMessage presence = ChatPresenceMessage.fromJsonString(packet.get("presence").toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.presenceReceived(presence);
					}
				});
			} else if ("moderator".equals(type)) {
				final ChatModeratorMessage moderatorMessage = ChatModeratorMessage.fromJsonString(packet.get("moderator").toString());
				// Here closeConnection returns true and clears the socket. The loop's isCurrent
				// check then ends the reader, and its final closeConnection returns false.
				if (!"warn".equals(moderatorMessage.a)) {
					// a ban ends this room for the user without a connection failure
					banned = true;
					closeConnection(roomSocket);
				}
				// The moderator packet is delivered for warnings and bans alike, after any close.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.moderatorMessageReceived(moderatorMessage);
					}
				});
			}
		}
	}
}
