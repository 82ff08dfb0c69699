/*
 * Checks the channel's HTTP/1.0 handshake against a one-shot local server. The server reads the
 * request, then writes each piece 50 ms apart so the response arrives split. The tests read the
 * body through read with a timeout. They check header skipping, a timeout, end of stream, and the
 * error text for a bad status and an unknown host.
 */
package com.pridevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream's HTTP/1.0 exchange, against a server that answers with the given pieces, 50 ms
 * apart, then keeps the connection open for 500 ms and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class IcecastHTTPChannelTest {

	/**
	 * The ServerSocket is bound on a free port before the thread starts, so the client's connect
	 * cannot arrive before the port is listening.
	 */
	private static IcecastHTTPChannel connect(String... pieces) throws Exception {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Try-with-resources closes both sockets after the final 500 ms hold, which the client
			// sees as end of stream; any exception in this thread is dropped, so a server problem
			// shows only as a failed client assertion.
			try (server; Socket s = server.accept()) {
				// Reads one chunk of the request and ignores its content; its arrival only gates
				// the reply.
				s.getInputStream().read(new byte[1024]);
				OutputStream out = s.getOutputStream();
				for (String piece : pieces) {
					out.write(piece.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					Thread.sleep(50);
				}
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}).start();
		IcecastHTTPChannel channel = new IcecastHTTPChannel(new URI("http://localhost:" + server.getLocalPort() + "/stream/station_31"));
		channel.connect(2000);
		return channel;
	}

	/**
	 * Returns one read as ISO-8859-1 text, or "eof" when read reports a negative count; the 50 ms
	 * gaps between pieces keep each piece in a read of its own.
	 */
	private static String read(IcecastHTTPChannel channel, int timeout) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		int n = channel.read(buffer, timeout);
		return n < 0 ? "eof" : new String(buffer.array(), 0, n, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void skipsTheHeadersAndHandsOnTheBody() throws Exception {
		// headers longer than the header buffer, their blank line split across two packets
		IcecastHTTPChannel channel = connect("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-notice1: " + "x".repeat(1500) + "\r\n\r",
				"\nID3", "MP3");
		// The blank line's final "\n" opens the second piece, so the first body bytes handed on
		// are "ID3" from that same piece.
		assertEquals("ID3", read(channel, 1000));
		assertEquals("MP3", read(channel, 1000));
		// After MP3 the server sends nothing for 500 ms, so a 100 ms read fails with a message
		// starting "timeout" instead of returning zero bytes.
		try {
			read(channel, 100);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("timeout"));
		}
		// A 2000 ms read outlasts the rest of the 500 ms hold and sees the server close the
		// connection.
		assertEquals("eof", read(channel, 2000));
		channel.close();

		// bare newlines end the headers too
		assertEquals("MP3", read(connect("HTTP/1.0 200 OK\nContent-Type: audio/mpeg\n\nMP3"), 1000));
	}

	@Test
	public void failsOnErrorsAndUnknownHosts() throws Exception {
		try {
			// The 404 status fails inside connect itself, before any body is read.
			connect("HTTP/1.0 404 Not Found\r\n\r\n");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("HTTP Error: 404"));
		}
		try {
			// The .example domain is reserved and does not resolve, so connect fails at the name
			// lookup.
			new IcecastHTTPChannel(new URI("http://nowhere.example/stream/station_31")).connect(1000);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("could not resolve host: nowhere.example"));
		}
	}
}
