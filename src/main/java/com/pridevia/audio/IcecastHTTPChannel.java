/*
 * Sends a plain HTTP/1.0 GET to an http: URI over a SocketChannel, checks for a 2xx status, skips
 * the response headers and then hands out the body bytes. connect must run first. It reads in
 * blocking mode and keeps any body bytes read past the headers in data. It then switches the
 * channel to non-blocking and registers it with a selector. read first drains those leftover bytes
 * and afterwards waits on the selector. A separate timer thread closes the socket if connect has
 * not finished in time.
 */
package com.pridevia.audio;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;

public class IcecastHTTPChannel {
    protected final URI uri;
    protected Selector selector;
    protected SocketChannel socket;
    protected ByteBuffer data; //body bytes read along with the headers, ready for reading
    
    static {
        // prefer IPv4 on old platform versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("java.net.preferIPv4Stack" , "true");
            System.setProperty("java.net.preferIPv6Addresses" , "false");
        }
    }
    
    /**
     * Closes on a new thread so the caller never waits on it, and any exception is dropped.
     */
    public void safeAsyncClose() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    close();
                } catch (Exception e) {}
            }
        }).start();
    }
    
    private volatile boolean isConnectFinished;
    private void startConnectTimeout(final int timeout) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(timeout);
                    // The flag is volatile because the connecting thread writes it and this thread
                    // reads it. Closing the channel makes a connect or read blocked in another
                    // thread fail with an exception, which ends connect.
                    if(!isConnectFinished) {
                        SocketChannel s = socket;
                        if(s!=null) s.close();
                    }
                } catch (Exception e) {}
            }
        }).start();
    }
    
    public IcecastHTTPChannel(URI uri) throws IOException {
        this.uri = uri;
        isConnectFinished = false;
    }

    public void connect(int timeout) throws IOException {
        // The timer runs even if connect throws before setting isConnectFinished, in which case it
        // later closes the socket.
        startConnectTimeout(timeout);
        
        /* parse URI and give sensible errors if it seems invalid */
        String scheme = uri.getScheme();

        if (scheme == null || !scheme.equals("http")) {
            throw new IllegalArgumentException("Must use 'http:' protocol");
        }

        String hostname = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 80;
        }

        // Build the beginning part of request.
        String path = uri.getRawPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        String query = uri.getRawQuery();
        if (query == null) {
            query = "";
        } else {
            // The query keeps its raw encoding and gets a leading '?', so a=1 becomes ?a=1.
            query = '?' + query;
        }

        /* perform the connection */
        try { 
            SocketAddress serverAddress = new InetSocketAddress(hostname, port);
            socket = SocketChannel.open();
            socket.connect(serverAddress); 
        } catch (UnresolvedAddressException e) {
            throw new IOException("could not resolve host: " + hostname + " (" + e.getMessage() + ")");
        }

        // Create an HTTP request.
        CharBuffer requestChars = CharBuffer.wrap("GET " + path + query + " HTTP/1.0\r\n" + "Host: " + hostname + "\r\n"
                + "Connection: close\r\n" + "User-Agent: " + HttpGet.class.getName() + "\r\n" + "\r\n");

        // Encode the characters and send
        ByteBuffer requestBytes = Charset.forName("ISO-8859-1").encode(requestChars);
        socket.write(requestBytes);

        data = ByteBuffer.allocateDirect(1024);
        /*
         * Read and skip headers. We read byte-by-byte and look for \r\n\r\n
         * (in hex 0D 0A 0D 0A) or \n\n at the end of the headers. We may read
         * into the body before finishing the headers.
         */
        boolean skippedHeaders = false;
        int responseCode = -1;
        while (!skippedHeaders && socket.read(data) != -1) {
            ((Buffer) data).flip(); // limit=position, position=0, mark discarded
            // Parse the response line if we've not parsed it yet.
            if (responseCode == -1) {
                ((Buffer) data).position(9);
                // The status line starts with nine characters such as HTTP/1.0 followed by a
                // space, so positions 9 to 11 hold the code. For 200 this gives 2*100 + 0*10 + 0 =
                // 200.
                responseCode = (data.get() - (byte) '0') * 100 + (data.get() - (byte) '0') * 10 + (data.get() - (byte) '0') * 1;
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("HTTP Error: " + responseCode + " for URL: " + uri);
                }
                
            }
            // Read and skip up to the end of the head.
            int fourBytes = 0x0000;
            while (!skippedHeaders && data.position() < data.limit()) {
                // Shifting drops the oldest of the last four bytes and the new byte enters at the
                // low end, so the terminator check needs only this one int.
                fourBytes = (fourBytes << 8) & 0xFFFFFF00;
                fourBytes |= data.get() & 0xFF;
                if (fourBytes == 0x0D0A0D0A || ((0xffff & fourBytes) == 0x0A0A)) {
                    skippedHeaders = true;
                } else {
                    skippedHeaders = false;
                }
            }
            if (!skippedHeaders) {
                // we've come to end of buffer, compact it, and read some more.
                ((Buffer) data).position(data.position() - 3); // we could be missing
                                                    // parts of the CRLF,
                                                    // remember to back up by
                                                    // 3
                data.compact();
            }
        }
        
        // Set only after the headers are skipped, so the timeout covers the lookup, the connect
        // and the header reading.
        isConnectFinished = true;
        
        // From here reads go through the selector, which lets read() apply its own per-call
        // timeout.
        socket.configureBlocking(false);
        selector = socket.provider().openSelector();
        socket.register(selector, SelectionKey.OP_READ);
    }

    public void close() throws IOException {
        try {
            SocketChannel s = socket;
            if(s!=null) s.close();
        } catch (Exception e) {}
        try {
            Selector s = selector;
            if(s!=null) s.close();
        } catch (Exception e) {}
    }

    public int read(ByteBuffer buffer, int timeout) throws IOException {
        int bytesRead = 0;
        // Leftover body bytes from connect are returned first. The caller's buffer must have room
        // for all of them, since put throws BufferOverflowException otherwise.
        if (data.hasRemaining()) {
            bytesRead = data.remaining();
            buffer.put(data);
        } else {
            final SocketChannel socketCopy = socket;
            // Local copies keep the null checks and the later use consistent even if close runs on
            // another thread meanwhile.
            final Selector selectorCopy = selector;
            
            if(selectorCopy==null || socketCopy==null || !socketCopy.isConnected()) throw new IOException("attempt to read from closed socket");
            
            boolean timeoutOccured;
            Iterator<SelectionKey> i;
            try {
                // A timeout below zero waits without limit, zero polls once, and a positive value
                // waits that many milliseconds. Only the blocking forms can report a timeout.
                if (timeout < 0) {
                    // no timeout - block indefinitely
                    timeoutOccured = (selectorCopy.select() == 0);
                }
                else if (timeout == 0) {
                    // don't block
                    selectorCopy.selectNow();
                    timeoutOccured = false;
                }
                else {
                    timeoutOccured = (selectorCopy.select(timeout) == 0);
                }
                if (timeoutOccured) {
                    throw new IOException("timeout while read after " + timeout + " milli seconds");
                }
                i = selectorCopy.selectedKeys().iterator();
            } 
            catch(ClosedSelectorException e) {
                throw new IOException(e.toString());
            }

            while (i.hasNext()) {
                SelectionKey key = i.next();
                // Selected keys must be removed by hand, or the selector would report the same key
                // again on the next select.
                i.remove();

                // Get the socket channel for this key
                if (!key.isValid() || !key.isReadable()) {
                    continue;
                } else {
                    SocketChannel c = (SocketChannel) key.channel();
                    // Only this channel is registered, so at most one key is readable. The result
                    // can be -1 at end of stream.
                    bytesRead = c.read(buffer);
                }
            }
        }
        return bytesRead;
    }
    
}
