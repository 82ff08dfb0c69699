/*
 * Drives the chat page of the station screen end to end. start gets sam a token, signs alex in and
 * launches; openChat tunes the first station and swipes to the chat page. Peer puts sam in the
 * same room over a raw socket that writes JSON lines and keeps every packet the relay sends back.
 * Assertions read the rendered screen, popups and dialogs after host.settle, or ask sam's packets
 * what the relay passed on. A test must call start and then openChat before any helper that uses
 * station or chat.
 */
package com.pridevia.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridevia.AppHost;
import com.pridevia.android.chat.ChatListAdapter;
import com.pridevia.android.chat.ChatMessage;
import com.pridevia.android.chat.ChatMessageListEntry;
import com.pridevia.android.chat.ChatPresenceListAdapter;
import com.pridevia.android.chat.EmoticonsJson;
import com.pridevia.android.core.PrideviaStationActivity;
import com.pridevia.android.core.PrideviaTabWidget;
import com.pridevia.android.core.PrideviaUserProperties;
import com.pridevia.android.core.StationTunerTabActivity;
import com.pridevia.radio.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat page of the station screen against the chat stand-in: alex signs in, tunes the first
 * station and swipes to the chat page; sam is in the room through a plain socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PrideviaChatControllerTest {

	/**
	 * The station the first tuner row must open; openChat asserts it.
	 */
	private static final String STATION = "station_32";
	/**
	 * A single mapper both parses the lines sam receives and builds the messages he sends.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private AppHost host;
	private String samToken;
	private PrideviaStationActivity station;
	private View chat;
	private Peer sam;

	@After
	public void tearDown() {
		// host stays null when a test never calls start.
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void joiningShowsTheRoomsHistoryOnce() throws Exception {
		start();
		sam = new Peer(samToken);
		sam.say("hello from sam");
		sam.say("anyone here?");
		openChat();
		// the page joined on tuning and again when swiped to: the history came twice
		String screen = AppHost.screen(station);
		// count splits the whole screen text on the phrase, so each message must appear exactly
		// once even though the history arrived twice.
		assertEquals(screen, 1, count(screen, "sam: hello from sam"));
		assertEquals(screen, 1, count(screen, "sam: anyone here?"));
		// The room's history also includes at least one track-play row next to the messages.
		assertTrue(screen, trackPlays() > 0);
	}

	@Test
	public void sentAndReceivedMessagesAppear() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		send("hi sam");
		assertTrue(AppHost.screen(station), AppHost.screen(station).contains("alex: hi sam"));
		// last gives the body of the newest message packet, so "u" is the sender name the relay
		// forwarded to sam.
		assertEquals("alex", sam.last("message").path("u").getTextValue());
		sam.say("hi alex");
		assertTrue(AppHost.screen(station).contains("sam: hi alex"));
		// a message too long for the room comes back as the server's message, to alex only
		send(new String(new char[201]).replace('\0', 'x'));
		assertTrue(AppHost.screen(station), AppHost.screen(station).contains("Not sent: a message has at most 200 characters."));
		// sam's newest message is still "hi alex", so the overlong message never reached him.
		assertEquals("hi alex", sam.last("message").path("b").getTextValue());
	}

	@Test
	public void bannerCountsWhoIsChattingAndItsPopupListsThem() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		// The count is alex plus sam.
		assertEquals("Chat room (2 people chatting)", banner());
		chat.findViewById(R.id.chatBanner).performClick();
		host.settle(300);
		ExpandableListView online = (ExpandableListView) popup().findViewById(R.id.onlineUserList);
		// alex's own name starts with an image placeholder character and a no-break space; sam's
		// name has neither.
		assertEquals("\uFFFC\u00A0alex", name(online.getChildAt(0)));
		assertEquals("sam", name(online.getChildAt(1)));
		// the user's own row offers no block or report
		assertEquals(0, online.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, online.getExpandableListAdapter().getChildrenCount(1));
		// sam's row, recycled for alex before sam's photo is known, shows alex's photo
		ChatPresenceListAdapter users = (ChatPresenceListAdapter) online.getExpandableListAdapter();
		// The photo cache is a private static map; dropping user_2 leaves sam's photo unknown
		// while alex's stays cached.
		Map<String, String> photos = ReflectionHelpers.getStaticField(ChatPresenceListAdapter.class, "_userImageUrlCache");
		photos.remove("user_2");
		assertNotNull(photos.get("user_1"));
		// Builds sam's row first, then hands it back as the convertView for group 0, as a list
		// does when it recycles rows.
		View row = users.getGroupView(1, false, null, online);
		users.getGroupView(0, false, row, online);
		host.settle();
		// The recycled image view's loader tag must hold alex's cached URL and must not keep
		// anything from sam's row.
		assertEquals(photos.get("user_1"), row.findViewById(R.id.chatOnlineImage).getTag(R.string.image_loader_tag_dummy));
		// Closing sam's socket makes the relay drop him, and the banner count falls to 1.
		sam.socket.close();
		host.settle();
		assertEquals("Chat room (1 people chatting)", banner());
	}

	@Test
	public void emoticonPickerInsertsAndMessagesShowEmoticons() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		// The trailing space is kept, and typeInto puts the cursor at the end, so the emoticon
		// code lands after it.
		EditText entry = typeInto("so good ");
		chat.findViewById(R.id.chatEmoticons).performClick();
		host.settle(300);
		ViewGroup grid = (ViewGroup) popup().findViewById(R.id.emoticonGrid);
		// a blank cell of the page, recycled for an emoticon, shows it
		View blank = ((GridView) grid).getAdapter().getView(19, null, grid);
		assertNotNull(((GridView) grid).getAdapter().getView(0, blank, grid).findViewById(R.id.emoticonImage));
		// the first of the list sorted by group, then image: Faces, laugh.png
		grid.getChildAt(0).performClick();
		// The picker inserts laugh.png's text code, :D, at the cursor.
		assertEquals("so good :D", entry.getText().toString());
		chat.findViewById(R.id.chatSend).performClick();
		host.settle();
		assertEquals("so good :D", sam.last("message").path("b").getTextValue());
		// Both directions render codes as image spans: alex's :D shows as laugh.png and sam's (*)
		// shows as star.png.
		sam.say("look (*) here");
		assertEquals("[laugh.png]", images("alex: so good"));
		assertEquals("[star.png]", images("sam: look"));
	}

	@Test
	public void anEmoticonWithoutAGroupSortsBeforeTheGroupedOnes() {
		// With its group left null, plain sorts first even though star.png comes after smile.png
		// by name.
		EmoticonsJson.EmoticonsArrayEntry faces = new EmoticonsJson.EmoticonsArrayEntry();
		faces.group = "Faces";
		faces.img = "smile.png";
		EmoticonsJson.EmoticonsArrayEntry plain = new EmoticonsJson.EmoticonsArrayEntry();
		plain.img = "star.png";
		// faces starts first in the list, so the sort itself must move plain ahead.
		List<EmoticonsJson.EmoticonsArrayEntry> list = new ArrayList<EmoticonsJson.EmoticonsArrayEntry>(Arrays.asList(faces, plain));
		Collections.sort(list);
		assertSame(plain, list.get(0));
	}

	@Test
	public void blockingHidesTheUserUntilUnblockedAndIsKept() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		sam.say("first");
		// The popup this returns is used again after each dialog, which shows that it updates in
		// place.
		View userPopup = tapRow("sam: first");
		assertEquals("sam", name(userPopup));
		userPopup.findViewById(R.id.userPopupBlockButton).performClick();
		// Blocking goes through a confirmation dialog whose title names the user.
		answerDialog("Block sam?", AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, userPopup.findViewById(R.id.chatBlocked).getVisibility());
		assertEquals("Unblock", ((TextView) userPopup.findViewById(R.id.userPopupBlockButton)).getText().toString());
		// storedBlockedUsers reloads the properties, so this checks what was stored and not only
		// the in-memory set.
		assertTrue(storedBlockedUsers().contains("user_2"));
		// Sent while sam is blocked; it must stay hidden even after the unblock.
		sam.say("second");
		userPopup.findViewById(R.id.userPopupBlockButton).performClick();
		answerDialog("Unblock sam?", AlertDialog.BUTTON_POSITIVE);
		assertFalse(storedBlockedUsers().contains("user_2"));
		sam.say("third");
		String screen = AppHost.screen(station);
		// first stays on screen, second, sent while blocked, never appears, and third, sent after
		// the unblock, does.
		assertTrue(screen, screen.contains("sam: first") && !screen.contains("sam: second") && screen.contains("sam: third"));
	}

	@Test
	public void reportAbuseSendsTheReport() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		sam.say("buy followers now");
		// The report dialog's message names the reported user, and its view is the EditText that
		// takes the reason.
		tapRow("sam: buy followers").findViewById(R.id.userPopupReportButton).performClick();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Report abuse by sam", shadowOf(report).getMessage().toString());
		((EditText) shadowOf(report).getView()).setText("spamming the room");
		// The report shows up as a line on standard output, so System.out is captured around the
		// send and restored in finally, even if the dialog fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			answerDialog("Report Abuse", AlertDialog.BUTTON_POSITIVE);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("ABUSE alex reports sam: spamming the room"));
		// A second dialog confirms that the report was sent.
		assertEquals("Abuse report sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void moderatorWarningAndBanShowTheirDialogsAndTheBannedNotice() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		// false gives the warning dialog and true gives the ban, as the messages checked next
		// show.
		host.server.chat().moderate("user_1", STATION, false);
		host.settle();
		assertEquals("You have been warned by a moderator in the Spectrum Pop chat", dialogMessage());
		host.server.chat().moderate("user_1", STATION, true);
		host.settle();
		assertEquals("You have been banned from the Spectrum Pop chat", dialogMessage());
		assertTrue(AppHost.screen(station).contains("You have been banned from this chat room."));
		// The relay's newest presence packet for alex now shows him out of the room.
		assertFalse(sam.inRoom("user_1"));
		// coming back to the page: the room refuses the banned user
		swipe(1);
		swipe(-1);
		assertTrue(AppHost.screen(station).contains("You have been banned from this chat room."));
		assertFalse(sam.inRoom("user_1"));
	}

	@Test
	public void droppedConnectionShowsRetryAndRetryReconnects() throws Exception {
		start();
		openChat();
		// Stopping the chat server drops alex's connection, and the page swaps the message list
		// for the error view.
		host.server.chat().stop();
		host.settle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.connectionErrorView).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.chatList).getVisibility());
		// Restarted on the same port so that the retry can reach it.
		host.server.chat().start(host.server.chatPort());
		chat.findViewById(R.id.chatRetry).performClick();
		host.settle();
		assertEquals(View.GONE, chat.findViewById(R.id.connectionErrorView).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chatList).getVisibility());
		// sam joins only after the reconnect, so his presence packets must show alex already in
		// the room.
		sam = new Peer(samToken);
		host.settle();
		assertTrue(sam.inRoom("user_1"));
		assertEquals("Chat room (2 people chatting)", banner());
	}

	@Test
	public void leavingTheStationLeavesTheRoom() throws Exception {
		start();
		sam = new Peer(samToken);
		openChat();
		assertTrue(sam.inRoom("user_1"));
		PrideviaTabWidget tabs = host.launcher.get();
		tabs.findViewById(R.id.menuButton).performClick();
		popup().findViewById(R.id.tunerItem).performClick();
		host.settle();
		// Leaving the station for the tuner through the menu popup must also take alex out of the
		// room as sam sees it.
		assertTrue(tabs.getCurrentActivity() instanceof StationTunerTabActivity);
		assertFalse(sam.inRoom("user_1"));
	}

	@Test
	public void listKeepsEachHistoryPacketOnceAndThreeTrackPlaysInARow() throws Exception {
		start();
		openChat();
		// the room's own traffic stops, so the list holds just what is added here
		host.chatService.disconnectFromStation();
		ChatListAdapter list = (ChatListAdapter) ((ListView) chat.findViewById(R.id.chatList)).getAdapter();
		// Cleared after the disconnect so that the rows from the join are gone before the
		// hand-made packets go in.
		list.clear();
		// Fields shared by kim's three text messages, all of them with packetId p1.
		String kim = "\"s\":1,\"n\":\"kim\",\"userIdentity\":\"user_9\",\"packetId\":\"p1\",";
		// <b> stays as literal text, both free-standing :) become smile.png images, and x:) is
		// left as text.
		list.addMessage(message("{" + kim + "\"b\":\"<b>hi</b> :) x:) :)\",\"isHistory\":true}"), false);
		list.addMessage(message("{" + kim + "\"b\":\"again\",\"isHistory\":true}"), false);
		// The same packetId for the third time: the second history copy was dropped, while this
		// live one is kept.
		list.addMessage(message("{" + kim + "\"b\":\"live\",\"isHistory\":false}"), false);
		// Four track plays in a row, of which only the last three, B to D, stay in the list.
		for (String title : new String[] {"A", "B", "C", "D"}) {
			list.addMessage(message("{\"title\":\"" + title + "\",\"artist\":\"X\",\"packetId\":\"t" + title + "\"}"), false);
		}
		host.settle(300);
		List<ChatMessageListEntry> rows = rows(chat);
		StringBuilder shown = new StringBuilder();
		for (ChatMessageListEntry row : rows) {
			shown.append(row.getDisplayText()).append('|');
		}
		assertEquals("kim: <b>hi</b> \uFFFC x:) \uFFFC|kim: live|X - B|X - C|X - D|", shown.toString());
		assertEquals("[smile.png, smile.png]", images("kim: <b>"));
		// Expected backgrounds row by row: light then dark for kim's two messages, then dark,
		// light and dark for tracks B, C and D.
		int[] backgrounds = {R.drawable.chat_light_text, R.drawable.chat_dark_text, R.drawable.chat_dark_track,
				R.drawable.chat_light_track, R.drawable.chat_dark_track};
		for (int i = 0; i < backgrounds.length; i++) {
			assertEquals("row " + i, backgrounds[i], rows.get(i).getBackgroundColor());
		}
	}

	// ---------------------------------------------------------------------------------------

	/** sam's chat token, then alex signed in and the launcher started on the tuner. */
	private void start() throws Exception {
		// sam signs in first only to get a token; alex signs in last, so he is the app's user when
		// it launches.
		host = new AppHost();
		samToken = host.signIn("sam", "rainbow2").token;
		host.signIn("alex", "rainbow1");
		host.launch();
	}

	/** Tunes the first station of the tuner, then swipes from On Air to the chat page. */
	private void openChat() throws Exception {
		// Clicks row 0 of the tuner's station list; the activity that follows must be station_32's
		// screen.
		ExpandableListView stations = (ExpandableListView) host.launcher.get().getCurrentActivity().findViewById(R.id.allStationsList);
		stations.performItemClick(stations.getChildAt(0), 0, 0);
		host.settle();
		station = (PrideviaStationActivity) host.launcher.get().getCurrentActivity();
		assertEquals(STATION, PrideviaUserProperties.getInstance().getCurrentStationIdentity());
		station.findViewById(R.id.fteButton).performClick();
		chat = station.findViewById(R.id.chatLayout);
		// -1 moves the pager back one page, from On Air to the chat page.
		swipe(-1);
	}

	/** Swipes the station's pages by one to the right (-1) or left (1). */
	private void swipe(int by) throws InterruptedException {
		ViewPager pager = (ViewPager) station.findViewById(R.id.viewPager);
		pager.setCurrentItem(pager.getCurrentItem() + by);
		host.settle();
	}

	private EditText typeInto(String text) {
		EditText entry = (EditText) chat.findViewById(R.id.chatEntry);
		// A touch-down at (1,1) reaches the entry before its text is set, as a real tap would.
		entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		entry.setText(text);
		// The cursor goes to the end, so an inserted emoticon follows the typed text.
		entry.setSelection(text.length());
		return entry;
	}

	private void send(String text) throws InterruptedException {
		typeInto(text);
		chat.findViewById(R.id.chatSend).performClick();
		host.settle();
	}

	private String banner() {
		return ((TextView) chat.findViewById(R.id.chatBannerText)).getText().toString();
	}

	private View popup() {
		// The shadow app records the latest popup shown, which must still be showing.
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** Taps the chat row that starts with the text; gives the user popup it opens. */
	private View tapRow(String text) throws InterruptedException {
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		for (int i = 0; i < list.getCount(); i++) {
			if (rows(chat).get(i).getDisplayText().toString().startsWith(text)) {
				// getChildAt counts only the visible children, so the list index is offset by the
				// first visible position.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				host.settle(300);
				return popup();
			}
		}
		// Fails with the whole screen text so that the rows actually present can be seen.
		throw new AssertionError(text + " not in " + AppHost.screen(station));
	}

	private void answerDialog(String title, int button) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		host.settle();
	}

	private static String name(View user) {
		return ((TextView) user.findViewById(R.id.chatOnlineName)).getText().toString();
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Set<String> storedBlockedUsers() {
		// Reloads the properties from the app, so the result reflects what was stored.
		PrideviaUserProperties.getInstance().load(host.app);
		return PrideviaUserProperties.getInstance().getBlockedChatUsers();
	}

	private static List<ChatMessageListEntry> rows(View chat) {
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		List<ChatMessageListEntry> rows = new ArrayList<ChatMessageListEntry>();
		for (int i = 0; i < list.getCount(); i++) {
			// getItemAtPosition reads from the adapter, so the rows include those scrolled off
			// screen.
			rows.add((ChatMessageListEntry) list.getItemAtPosition(i));
		}
		return rows;
	}

	private int trackPlays() {
		int n = 0;
		for (ChatMessageListEntry row : rows(chat)) {
			n += row.isTrackPlay() ? 1 : 0;
		}
		return n;
	}

	/** The emoticon images in the chat row that starts with the text. */
	private String images(String text) {
		for (ChatMessageListEntry row : rows(chat)) {
			Spanned shown = row.getDisplayText();
			// A leading image placeholder and no-break space, as on the user's own rows, are
			// stripped so that the text prefix can match.
			if (shown.toString().replaceFirst("^\uFFFC\u00A0", "").startsWith(text)) {
				List<String> images = new ArrayList<String>();
				for (ImageSpan image : shown.getSpans(0, shown.length(), ImageSpan.class)) {
					// Spans whose source starts with MOD_IMG_ are left out, so only emoticon
					// images are listed.
					if (!image.getSource().startsWith("MOD_IMG_")) {
						images.add(image.getSource());
					}
				}
				// List.toString gives the "[a, b]" form that the tests compare against.
				return images.toString();
			}
		}
		throw new AssertionError(text + " not in " + AppHost.screen(station));
	}

	private static ChatMessage message(String json) {
		return ChatMessage.fromJsonString(json);
	}

	private static int count(String s, String part) {
		// Limit -1 keeps trailing empty parts, so the count is right even at the ends: "a x a"
		// split on "a" gives "", " x ", "" and so 3 - 1 = 2. Quoting makes the phrase match
		// literally.
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/** sam in the room: a plain socket speaking the chat protocol, keeping what the relay sends. */
	private final class Peer {
		/**
		 * Left visible so a test can close it and make sam leave the room.
		 */
		final Socket socket;
		private final Writer out;
		/**
		 * The reader thread appends while the test thread reads; CopyOnWriteArrayList lets last
		 * and inRoom iterate while new packets arrive.
		 */
		private final List<JsonNode> got = new CopyOnWriteArrayList<JsonNode>();

		Peer(String token) throws Exception {
			socket = new Socket("localhost", host.server.chatPort());
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// The join line goes out before the reader starts; the replies wait in the socket
			// until the reader reads them.
			send("{\"type\":\"join\",\"station\":\"" + STATION + "\",\"token\":\"" + token + "\"}");
			// Parses one JSON packet per line until the socket closes; an IOException ends the
			// loop silently as well.
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						got.add(JSON.readTree(line));
					}
				} catch (IOException e) {
				}
			});
			// A daemon thread, so a reader left blocked on an open socket does not keep the JVM
			// running.
			reader.setDaemon(true);
			reader.start();
		}

		/**
		 * Sends {type: message, message: {c: test, b: text}}, then waits 500 ms so the relay has
		 * passed the message on before the test reads the screen.
		 */
		void say(String text) throws Exception {
			ObjectNode message = JSON.createObjectNode();
			message.put("type", "message");
			ObjectNode body = message.putObject("message");
			body.put("c", "test");
			body.put("b", text);
			send(message.toString());
			host.settle(500);
		}

		private void send(String line) throws IOException {
			out.write(line + "\n");
			out.flush();
		}

		/**
		 * Returns the payload under the type's own key from the newest packet of that type, or
		 * null when none has come.
		 */
		JsonNode last(String type) {
			JsonNode last = null;
			for (JsonNode packet : got) {
				last = type.equals(packet.path("type").getTextValue()) ? packet.path(type) : last;
			}
			return last;
		}

		/** Whether the relay last told sam that the user is in the room. */
		boolean inRoom(String user) {
			// Only the newest presence packet for the user counts, and the lowest bit of its
			// status set means in the room.
			boolean in = false;
			for (JsonNode packet : got) {
				if (user.equals(packet.path("presence").path("userIdentity").getTextValue())) {
					in = (packet.path("presence").path("status").getIntValue() & 1) != 0;
				}
			}
			return in;
		}
	}
}
