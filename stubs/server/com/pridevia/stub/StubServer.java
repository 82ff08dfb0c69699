/*
 * Stand-in for the app's backend (API server, asset host and audio stream) and, through ChatRelay,
 * its chat server, for runs and tests on this machine. One program:
 *   apiPort    HTTP: POST /services/... (alpha API and batch), /-/api/service (renegade API),
 *              /services/user/upload/photo (multipart), /stub/moderate?user=&station=&ban=true|false
 *              (a moderator's chat warning or ban); GET /asset/stations.plist (made from the state),
 *              /photo/<user>.jpg, /tts/<voice>/<text>.mp3 and the files under stubs/server/www.
 *   chatPort   the chat relay (ChatRelay).
 *   streamPort GET /stream/<station> HTTP/1.0: an endless MP3 stream, www/tone.mp3 looped at its bitrate.
 * Run from the project root: StubServer [apiPort chatPort streamPort] (default 8080 8081 8082).
 * Every call is logged to stdout in one line.
 */
package com.pridevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

public final class StubServer {

	private static final File DIR = new File("stubs/server");
	private static final File WWW = new File(DIR, "www");
	/** Kilobits per second by the bitrate index of an MPEG-1 Layer III frame header. */
	private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	private final ObjectMapper jackson = new ObjectMapper();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final ServerSocket stream;
	private final Set<Socket> listeners = Collections.synchronizedSet(new HashSet<Socket>());
	private final StubState state;
	private final ChatRelay chat;
	private final byte[] mp3;
	private final int firstFrame;
	private final int bytesPerSecond;

	private StubServer(int apiPort, int chatPort, int streamPort) throws IOException {
		mp3 = Files.readAllBytes(new File(WWW, "tone.mp3").toPath());
		int i = 0;
		while ((mp3[i] & 0xFF) != 0xFF || (mp3[i + 1] & 0xE0) != 0xE0) {
			i++;
		}
		firstFrame = i;
		bytesPerSecond = KBPS[(mp3[i + 2] >> 4) & 15] * 1000 / 8;
		http = HttpServer.create(new InetSocketAddress(apiPort), 0);
		stream = new ServerSocket(streamPort);
		state = new StubState(jackson.readTree(new File(DIR, "seed.json")), "http://localhost:" + http.getAddress().getPort(),
				"http://localhost:" + stream.getLocalPort());
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		acceptStreams(stream);
		chat = new ChatRelay(state);
		chat.start(chatPort);
	}

	public static StubServer start(int apiPort, int chatPort, int streamPort) throws IOException {
		return new StubServer(apiPort, chatPort, streamPort);
	}

	public int apiPort() {
		return http.getAddress().getPort();
	}

	public int chatPort() {
		return chat.port();
	}

	public ChatRelay chat() {
		return chat;
	}

	public int streamPort() {
		return stream.getLocalPort();
	}

	/** The state behind the answers, for tests to look at. */
	public StubState state() {
		return state;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		try {
			stream.close();
		} catch (IOException e) {
		}
		chat.stop();
		dropStreams();
	}

	/** Closes the streams being played, as a server going down does; listeners may connect again. */
	public void dropStreams() {
		synchronized (listeners) {
			for (Socket s : listeners) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 8081, args.length > 2 ? Integer.parseInt(args[2]) : 8082);
		System.out.println("stand-in server: api " + server.apiPort() + ", chat " + server.chatPort() + ", stream "
				+ server.streamPort());
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		try {
			if ("POST".equals(x.getRequestMethod())) {
				post(x, path, x.getRequestBody().readAllBytes());
			} else {
				get(x, path);
			}
		} catch (Exception e) {
			System.out.println("ERROR " + x.getRequestMethod() + " " + path + ": " + e);
			e.printStackTrace(System.out);
			reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void post(HttpExchange x, String path, byte[] body) throws IOException {
		// The app sends its JSON as text in the charset that its Content-Type names (ISO-8859-1,
		// HTTP's default, when it names none).
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		int charset = type.indexOf("charset=");
		String text = new String(body, charset < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(charset + 8)));
		if (path.equals("/services/user/upload/photo")) {
			reply(x, state.upload(x, body), "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/services/batch")) {
			json(x, state.batch(jackson.readTree(text), x));
		} else if (path.startsWith("/services/")) {
			json(x, state.alpha(path, jackson.readTree(text), x));
		} else if (path.equals("/-/api/service")) {
			json(x, state.renegade(jackson.readTree(text)));
		} else if (path.equals("/stub/moderate")) {
			Map<String, String> q = query(x);
			System.out.println("POST /stub/moderate " + q);
			chat.moderate(q.get("user"), q.get("station"), Boolean.parseBoolean(q.get("ban")));
			reply(x, 200, "text/plain", "ok\n".getBytes(StandardCharsets.UTF_8));
		} else {
			System.out.println("POST " + path + " -> 404");
			reply(x, 404, "text/plain", new byte[0]);
		}
	}

	private void get(HttpExchange x, String path) throws IOException {
		byte[] data = null;
		String type = "application/octet-stream";
		if (path.equals("/asset/stations.plist")) {
			data = state.plist().getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
		} else if (path.startsWith("/tts/")) {
			data = mp3;
			type = "audio/mpeg";
		} else if (path.startsWith("/photo/") && path.endsWith(".jpg")) {
			data = state.photo(path.substring(7, path.length() - 4));
			type = "image/jpeg";
		}
		if (data == null) {
			File f = new File(WWW, path.startsWith("/photo/") ? "photo.png" : path).getCanonicalFile();
			if (f.getPath().startsWith(WWW.getCanonicalPath() + File.separator) && f.isFile()) {
				data = Files.readAllBytes(f.toPath());
				String name = f.getName();
				type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg"
						: name.endsWith(".json") ? "application/json" : name.endsWith(".gif") ? "image/gif" : type;
			}
		}
		System.out.println("GET " + x.getRequestURI() + " -> " + (data == null ? "404" : data.length + " bytes"));
		reply(x, data == null ? 404 : 200, type, data == null ? new byte[0] : data);
	}

	private void json(HttpExchange x, Object reply) throws IOException {
		reply(x, 200, "application/json; charset=UTF-8", jackson.writeValueAsBytes(reply));
	}

	private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private void acceptStreams(ServerSocket server) {
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Thread t = new Thread(() -> serveStream(s), "stub-stream");
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "stub-stream-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * One listener: the headers, then the MP3 looped for as long as the connection lasts, the first
	 * 64 KB at once (an Icecast server's burst on connect, which fills the player's buffer on a fast
	 * network) and the rest paced at the bitrate.
	 */
	private void serveStream(Socket s) {
		listeners.add(s);
		String path = "";
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			path = request.length > 1 ? request[1] : "";
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			}
			OutputStream out = s.getOutputStream();
			if (!path.startsWith("/stream/") || !state.isStation(path.substring(8))) {
				System.out.println("STREAM " + path + " -> 404");
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			System.out.println("STREAM " + path + " -> playing");
			out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			long start = System.currentTimeMillis();
			long sent = 0;
			int pos = firstFrame;
			while (true) {
				int n = Math.min(bytesPerSecond / 10, mp3.length - pos);
				out.write(mp3, pos, n);
				out.flush();
				sent += n;
				pos = pos + n == mp3.length ? firstFrame : pos + n;
				long wait = start + (sent - 65536) * 1000 / bytesPerSecond - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("STREAM " + path + " -> closed");
		} finally {
			listeners.remove(s);
		}
	}
}
