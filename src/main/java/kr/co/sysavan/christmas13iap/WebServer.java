/*
 * Streams entries out of zip archives to local clients over HTTP/1.1, one request per connection.
 * The constructor binds to loopback and starts a daemon accept thread. Each accepted socket gets
 * its own daemon thread running serve, which parses the request, maps the path to an archive under
 * base and an entry in it, and sends the requested byte span. stop closes the server socket, which
 * ends the accept loop; connections already being served run on until done.
 */
package kr.co.sysavan.christmas13iap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.co.sysavan.sspatcher.Logger;

/**
 * Small HTTP server on 127.0.0.1 that serves the entries of the package zips under base:
 * "GET /<key>@<name>" answers entry <name> of the file base/<key>, with Range support so a player
 * can seek. One thread accepts, one thread serves each connection.
 */
public class WebServer {

    public interface RequestHandler {
        /** Called once, on the server's thread, when the server is listening. */
        void onReady();
    }

    private static final String TAG = "WebServer";

    /**
     * Shared by the accept thread, getPort and stop; closing it is the only way the accept loop
     * ends.
     */
    private final ServerSocket serverSocket;
    private final File base;

    /** Binds at once, so a port in use throws here. */
    public WebServer(int port, File base, final RequestHandler handler) throws IOException {
        this.base = base;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            // Closed here because the constructor throws, so no caller ever gets a reference with
            // which to close it.
            serverSocket.close();
            throw e;
        }
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // onReady comes before the first accept, but the socket is already bound, so
                // clients that connect now wait in the backlog.
                if (handler != null) handler.onReady();
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "WebServer-conn");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "WebServer-" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    private void serve(Socket socket) {
        ZipFile zip = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            // String.valueOf turns a null first line (the client closed at once) into the text
            // "null", so request[0] is never null and the request ends in 404.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            // Headers end at the blank line; only Range is kept, and a repeated Range header
            // leaves the last one.
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) range = line.substring(6).trim();
            }
            // every method is answered as GET, except that HEAD gets no body
            boolean head = request[0].equals("HEAD");
            String path = request.length > 1 ? request[1] : "/";
            if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
            // Drops the leading slash before decoding, e.g. "/pack.zip@img/a%20b.jpg" becomes
            // "pack.zip@img/a b.jpg".
            path = URLDecoder.decode(path.substring(1), "UTF-8");
            // Splitting at the last '@' lets the key contain '@' but not the entry name; at must
            // be above 0, so a path with no '@' or one starting with it never opens a zip and ends
            // in 404.
            int at = path.lastIndexOf('@');
            File file = new File(base, at > 0 ? path.substring(0, at) : path);
            ZipEntry entry = null;
            if (at > 0 && file.isFile()) {
                zip = new ZipFile(file);
                entry = zip.getEntry(path.substring(at + 1));
            }
            // A missing entry, or one whose size is unknown (-1), gets 404, since both
            // Content-Length and ranges need the size.
            if (entry == null || entry.getSize() < 0) {
                answer(out, "404 Not Found", null);
                return;
            }
            long length = entry.getSize();
            long start = 0, end = length - 1;
            String status = "200 OK";
            StringBuilder headers = new StringBuilder();
            // Only a single range is honoured; a list with commas gets the whole entry and 200.
            // For a 1000-byte entry, "bytes=100-" gives start 100 and end 999; "bytes=100-5000"
            // clamps end to 999; "bytes=-200" gives start 800.
            if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
                String[] r = range.substring(6).trim().split("-", -1);
                try {
                    if (r[0].length() == 0) { // suffix: the last r[1] bytes
                        start = Math.max(0, length - Long.parseLong(r[1]));
                    } else {
                        start = Long.parseLong(r[0]);
                        if (r[1].length() > 0) end = Math.min(end, Long.parseLong(r[1]));
                    }
                } catch (RuntimeException e) { // malformed: the whole entry
                    start = 0;
                    end = length - 1;
                }
                // For example, "bytes=1000-" on a 1000-byte entry, or "bytes=500-400", gets 416
                // with the total size.
                if (start >= length || start > end) {
                    answer(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
                    return;
                }
                status = "206 Partial Content";
                headers.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            String name = entry.getName().toLowerCase(Locale.US);
            String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                    : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            headers.append("Content-Type: ").append(type).append("\r\nAccept-Ranges: bytes\r\n");
            headers.append("Content-Length: ").append(end - start + 1).append("\r\n");
            out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
            if (!head) {
                InputStream data = zip.getInputStream(entry);
                try {
                    // An entry stream may skip less than asked, so skipping repeats; a zero return
                    // means the entry is shorter than its declared size.
                    for (long skipped = 0; skipped < start; ) {
                        long n = data.skip(start - skipped);
                        if (n <= 0) throw new IOException("short entry");
                        skipped += n;
                    }
                    byte[] buf = new byte[16384];
                    long left = end - start + 1;
                    while (left > 0) {
                        // Reads at most what is left, so nothing past end is sent even when the
                        // buffer is larger.
                        int n = data.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        left -= n;
                    }
                } finally {
                    data.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away, as a player does when it seeks
            Logger.debug(TAG, "connection ended: " + e);
        } finally {
            // Runs on every path, including the early 404 and 416 returns, so each connection is
            // closed after exactly one response.
            try {
                if (zip != null) zip.close();
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static void answer(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + (headers != null ? headers : "")
                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }
}
